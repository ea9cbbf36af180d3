// Stand-in for the Google Mobile Ads SDK's app open ad. No ad server is reached.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor(adUnitId: String, request: AdRequest, val orientation: Int) :
    FullScreenAd(adUnitId, request) {
    var immersive = false
        private set

    /**
     * Only records the flag here, whereas the real SDK applies it when showing the ad.
     */
    fun setImmersiveMode(enabled: Boolean) {
        immersive = enabled
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(error: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1
        const val APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, callback: AppOpenAdLoadCallback) =
            AdRequest.load(adUnitId) { error ->
                if (error == null) callback.onAdLoaded(AppOpenAd(adUnitId, request, orientation))
                else callback.onAdFailedToLoad(error)
            }
    }
}
