/*
 * Adapts a myTarget interstitial to a mediation agent. requestAd posts the creation and loading of
 * the ad to the main looper. The ad's listener callbacks map onto the agent's loaded, failed,
 * shown, clicked, completed and closed reports. The ad object is kept until disposeAd, which
 * destroys it on the main looper and clears the field.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd
import com.my.target.common.MyTargetVersion

internal class MyTargetInterstitialAgent(private val slotId: Int) : MediationAgent(),
    InterstitialAd.InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    /**
     * Being cached needs both a Loaded status and an existing ad object, so an agent whose ad was
     * disposed of is not cached even if a late load report sets Loaded.
     */
    override fun isAdCached() = super.isAdCached() && interstitialAd != null

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? InterstitialAd)?.destroy()
    }

    override fun onRequestMainThread() {
        // The ad is built with the activity when the context service holds one, otherwise with the
        // application.
        val ad = InterstitialAd(slotId, contextService.context)
        ad.setListener(this)
        ad.load()
        interstitialAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Requires a prior request; with no ad created, this call throws.
        interstitialAd!!.show()
    }

    override fun onLoad(ad: InterstitialAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        // The network's "No ad" reason becomes "No Fill"; other reasons pass through unchanged.
        onAdFailedToLoad(if (reason == "No ad") "No Fill" else reason)
    }

    override fun onClick(ad: InterstitialAd) {
        onAdClicked()
    }

    override fun onDisplay(ad: InterstitialAd) {
        onAdShown()
    }

    override fun onDismiss(ad: InterstitialAd) {
        onAdClosed()
    }

    override fun onVideoCompleted(ad: InterstitialAd) {
        onAdCompleted()
    }
}
