// Stand-in for the Yandex Mobile Ads SDK's interstitial ad. No ad server is reached.
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.FullScreenAd

interface InterstitialAdEventListener : AdEventListener

class InterstitialAd(context: Context) : FullScreenAd() {
    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener?) {
        this.listener = listener
    }
}
