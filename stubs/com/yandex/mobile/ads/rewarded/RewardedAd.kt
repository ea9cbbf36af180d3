// Stand-in for the Yandex Mobile Ads SDK's rewarded ad. No ad server is reached: a show reports
// shown, the reward, then dismissed.
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.FullScreenAd

class Reward(val amount: Int, val type: String)

interface RewardedAdEventListener : AdEventListener {
    fun onRewarded(reward: Reward)
}

class RewardedAd(context: Context) : FullScreenAd() {
    fun setRewardedAdEventListener(listener: RewardedAdEventListener?) {
        this.listener = listener
    }

    /**
     * The reward is fixed here, while the SDK's reward comes with the served ad.
     */
    override fun onShown() {
        (listener as? RewardedAdEventListener)?.onRewarded(Reward(1, "reward"))
    }
}
