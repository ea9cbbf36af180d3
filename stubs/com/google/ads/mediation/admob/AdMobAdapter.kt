// Stand-in for the Google Mobile Ads SDK's AdMob adapter class, the key of a request's extras
// bundle. No ad server is reached.
package com.google.ads.mediation.admob

class AdMobAdapter
