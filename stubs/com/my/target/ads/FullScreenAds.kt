// Stand-in for the myTarget SDK's interstitial and rewarded ads. No ad server is reached: a load
// succeeds on the main looper when the slot id is above 0 and fails naming the slot otherwise; a
// show reports displayed, the completed video or the reward, then dismissed.
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

class Reward(val type: String)

class InterstitialAd(val slotId: Int, context: Context) {
    private var listener: InterstitialAdListener? = null

    interface InterstitialAdListener {
        fun onLoad(ad: InterstitialAd)
        fun onNoAd(reason: String, ad: InterstitialAd)
        fun onClick(ad: InterstitialAd)
        fun onDisplay(ad: InterstitialAd)
        fun onDismiss(ad: InterstitialAd)
        fun onVideoCompleted(ad: InterstitialAd)
    }

    fun setListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    fun load() = main {
        if (slotId > 0) listener?.onLoad(this) else listener?.onNoAd("Invalid slot id $slotId", this)
    }

    /**
     * Plays whether or not a load succeeded, and never reports onClick, which the SDK calls when
     * the user taps the ad.
     */
    fun show() = main {
        listener?.onDisplay(this)
        listener?.onVideoCompleted(this)
        listener?.onDismiss(this)
    }

    fun destroy() {
        listener = null
    }
}

class RewardedAd(val slotId: Int, context: Context) {
    private var listener: RewardedAdListener? = null

    interface RewardedAdListener {
        fun onLoad(ad: RewardedAd)
        fun onNoAd(reason: String, ad: RewardedAd)
        fun onClick(ad: RewardedAd)
        fun onDisplay(ad: RewardedAd)
        fun onDismiss(ad: RewardedAd)
        fun onReward(reward: Reward, ad: RewardedAd)
    }

    fun setListener(listener: RewardedAdListener?) {
        this.listener = listener
    }

    fun load() = main {
        if (slotId > 0) listener?.onLoad(this) else listener?.onNoAd("Invalid slot id $slotId", this)
    }

    /**
     * Same fixed run with a fixed reward; a click is never reported here, unlike in the SDK.
     */
    fun show() = main {
        listener?.onDisplay(this)
        listener?.onReward(Reward("default"), this)
        listener?.onDismiss(this)
    }

    fun destroy() {
        listener = null
    }
}

private fun main(task: () -> Unit) {
    Handler(Looper.getMainLooper()).post(task)
}
