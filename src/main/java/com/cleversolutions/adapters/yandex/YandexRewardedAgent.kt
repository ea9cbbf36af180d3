/*
 * Keeps one RewardedAd per agent, with the same flow as the interstitial agent. requestAd
 * schedules onRequestMainThread, which builds the ad, applies targeting, starts loading and stores
 * it. Readiness needs the base check, a network connection and a loaded ad. Beyond the close and
 * click mappings, the SDK's reward callback is reported as ad completion.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexRewardedAgent(private val placement: String) : MediationAgent(),
    RewardedAdEventListener {

    private var rewardedAd: RewardedAd? = null

    override fun disposeAd() {
        super.disposeAd()
        // onDestroyMainThread destroys the target only when it is a RewardedAd.
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

    /**
     * Being cached also requires a stored ad, on top of the base-class state.
     */
    override fun isAdCached() = super.isAdCached() && rewardedAd != null

    /**
     * The network check and main-thread isLoaded check run only after the base check passes.
     */
    override fun isAdReady() =
        super.isAdReady() && CASHandler.isNetworkConnected() && checkAdReadyMainThread()

    override fun isAdReadyMainThread() = rewardedAd?.isLoaded == true

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        // NO_FILL becomes the text "No Fill", and any other error uses the SDK description.
        if (error.code == AdRequestError.NO_FILL) onAdFailedToLoad("No Fill")
        else onAdFailedToLoad(error.description)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? RewardedAd)?.destroy()
    }

    override fun onLeftApplication() {
        onAdClicked()
    }

    override fun onRequestMainThread() {
        val ad = RewardedAd(contextService.context)
        ad.setBlockId(placement)
        ad.setRewardedAdEventListener(this)
        val adRequest = AdRequest.Builder()
        CAS.targetingOptions.apply {
            if (age > 0) adRequest.setAge(age.toString())
            // 1 = male, 2 = female
            if (gender == 1) adRequest.setGender("male")
            else if (gender == 2) adRequest.setGender("female")
            // The location is forwarded only when CAS has one. Age is skipped unless positive, and
            // gender is skipped unless it is 1 or 2.
            location?.let(adRequest::setLocation)
        }
        ad.loadAd(adRequest.build())
        // The ad is stored after loadAd, so isAdCached stays false until this line runs.
        rewardedAd = ad
    }

    override fun onReturnedToApplication() {
    }

    override fun onRewarded(reward: Reward) {
        // This is the only place the agent reports onAdCompleted.
        onAdCompleted()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // This throws NullPointerException if called with no stored ad, for example after
        // disposeAd.
        rewardedAd!!.show()
    }
}
