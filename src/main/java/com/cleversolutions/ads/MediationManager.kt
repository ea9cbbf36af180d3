/*
 * Declares what an app does with a manager: set the banner size, load an ad type, check that it is
 * ready and show it with callbacks.
 */
package com.cleversolutions.ads

import android.app.Activity

/**
 * The app's handle on the ads of one manager, returned by `CAS.initialize`.
 */
interface MediationManager {
    var bannerSize: AdSize
    fun loadAd(type: AdType, callback: LoadAdCallback?)
    fun isAdReady(type: AdType): Boolean
    fun showAd(activity: Activity, type: AdType, callback: AdCallback?)
}
