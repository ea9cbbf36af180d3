// Stand-in for the Google Mobile Ads SDK's rewarded ad. No ad server is reached: a show reports
// shown, the reward, then dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val type: String, val amount: Int)

class RewardedAd private constructor(adUnitId: String, request: AdRequest) : FullScreenAd(adUnitId, request) {

    /**
     * Ignores the activity and pays a fixed reward, while the SDK's reward comes with the served
     * ad.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present(RewardItem("reward", 1), listener)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            AdRequest.load(adUnitId) { error ->
                if (error == null) callback.onAdLoaded(RewardedAd(adUnitId, request))
                else callback.onAdFailedToLoad(error)
            }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
