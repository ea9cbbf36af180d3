// Stand-in for the Google Mobile Ads SDK's interstitial ad. No ad server is reached.
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError

/**
 * A concrete class here, whereas in the real SDK InterstitialAd is abstract.
 */
class InterstitialAd private constructor(adUnitId: String, request: AdRequest) : FullScreenAd(adUnitId, request) {
    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            AdRequest.load(adUnitId) { error ->
                if (error == null) callback.onAdLoaded(InterstitialAd(adUnitId, request))
                else callback.onAdFailedToLoad(error)
            }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
