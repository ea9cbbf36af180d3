/*
 * Adapts a myTarget rewarded ad to a mediation agent. requestAd posts the creation and loading of
 * the ad to the main looper. The ad's listener callbacks map onto the agent's loaded, failed,
 * shown, clicked, completed and closed reports, with the reward callback standing for completion.
 * The ad object is kept until disposeAd, which destroys it on the main looper.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.MyTargetVersion

internal class MyTargetRewardedAgent(private val slotId: Int) : MediationAgent(),
    RewardedAd.RewardedAdListener {

    private var rewardedAd: RewardedAd? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    /**
     * Being cached needs both a Loaded status and an existing ad object, so an agent whose ad was
     * disposed of is not cached even if a late load report sets Loaded.
     */
    override fun isAdCached() = super.isAdCached() && rewardedAd != null

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? RewardedAd)?.destroy()
    }

    override fun onRequestMainThread() {
        // The ad is built with the activity when the context service holds one, otherwise with the
        // application.
        val ad = RewardedAd(slotId, contextService.context)
        ad.setListener(this)
        ad.load()
        rewardedAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a prior request; with no ad created, this call throws.
        rewardedAd!!.show()
    }

    override fun onLoad(ad: RewardedAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        // The network's "No ad" reason becomes "No Fill"; other reasons pass through unchanged.
        onAdFailedToLoad(if (reason == "No ad") "No Fill" else reason)
    }

    override fun onClick(ad: RewardedAd) {
        onAdClicked()
    }

    override fun onDisplay(ad: RewardedAd) {
        onAdShown()
    }

    override fun onDismiss(ad: RewardedAd) {
        onAdClosed()
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        // Receiving any reward marks the ad as completed.
        onAdCompleted()
    }
}
