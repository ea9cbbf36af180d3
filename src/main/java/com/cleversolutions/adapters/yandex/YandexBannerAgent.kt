/*
 * Shows one BannerAdView at a time and forwards its SDK events to the mediation base class.
 * requestAd either re-reports an ad that is already ready, or disposes the old view, records the
 * target size and schedules onRequestMainThread, which builds and loads the new view. Views are
 * torn down in onDestroyMainThread. The refresh timer is paused while the user is away after a
 * click.
 */
package com.cleversolutions.adapters.yandex

import android.graphics.Point
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.yandex.mobile.ads.banner.AdSize
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds

internal class YandexBannerAgent(private val placement: String) : MediationBannerAgent(),
    BannerAdEventListener {

    private var bannerAd: BannerAdView? = null

    override fun disposeAd() {
        super.disposeAd()
        // This runs before bannerAd is cleared, so getView still returns the old view to destroy.
        destroyMainThread(getView())
        bannerAd = null
    }

    override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

    override fun getView() = bannerAd

    override fun onAdFailedToLoad(error: AdRequestError) {
        if (error.code == AdRequestError.NO_FILL) onAdFailedToLoad("No Fill")
        else onAdFailedToLoad(error.description)
    }

    override fun onAdLoaded() {
        // The ad's first direct WebView child loses its CENTER_IN_PARENT rule. Its params are
        // reassigned so the change takes effect. Nothing happens if there is no such child or if
        // its params are not RelativeLayout params.
        getView()?.findWebView()?.let { webView ->
            (webView.layoutParams as? RelativeLayout.LayoutParams)?.let {
                it.removeRule(RelativeLayout.CENTER_IN_PARENT)
                webView.layoutParams = it
            }
        }
        super.onAdLoaded()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? BannerAdView)?.let {
            // The listener is detached before destroy, so the destroyed view can no longer call
            // back into this agent.
            it.setBannerAdEventListener(null)
            it.destroy()
        }
    }

    override fun onLeftApplication() {
        onAdClicked()
        setRefreshTimerPause(true)
    }

    override fun onRequestMainThread() {
        val banner = BannerAdView(contextService.context)
        bannerAd = banner
        banner.setBlockId(getBlockId())
        // Adaptive sizes use AdSize.flexibleSize, and all other sizes use a fixed AdSize with the
        // same width and height.
        if(loadedSize.isAdaptive)
            banner.setAdSize(AdSize.flexibleSize(loadedSize.width, loadedSize.height))
        else
            banner.setAdSize(AdSize(loadedSize.width, loadedSize.height))
        banner.setBannerAdEventListener(this)

        val adRequest = AdRequest.Builder()
        CAS.targetingOptions.apply {
            // Age is sent only when positive. A gender other than 1 or 2 sends nothing, and
            // location is sent only when non-null.
            if (age > 0) adRequest.setAge(age.toString())
            // 1 = male, 2 = female
            if (gender == 1) adRequest.setGender("male")
            else if (gender == 2) adRequest.setGender("female")
            location?.let(adRequest::setLocation)
        }
        banner.loadAd(adRequest.build())
    }

    override fun onReturnedToApplication() {
        setRefreshTimerPause(false)
    }

    override fun requestAd() {
        if (isAdReady()) {
            onAdLoaded()
        } else {
            disposeAd()
            // loadedSize must be set before requestMainThread, because onRequestMainThread reads
            // it to size the view.
            loadedSize = getSize()
            requestMainThread()
            super.requestAd()
        }
    }

    private fun getBlockId(): String {
        if (!isDemo) {
            return placement
        }
        // The index from findClosestSize selects the demo id. For example, 1 gives
        // "R-M-DEMO-728x90", 2 gives the 300x250 id, and 0 or any other value gives the 320x50 id.
        return when(findClosestSize(arrayOf(Point(320, 50), Point(728, 90), Point(300, 250)))) {
            1 -> "R-M-DEMO-728x90"
            2 -> "R-M-DEMO-300x250"
            else -> "R-M-DEMO-320x50"
        }
    }

    // Returns the first direct child that is a WebView
    private fun ViewGroup.findWebView(): WebView? {
        // Only direct children are checked, so a WebView nested deeper is not found.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is WebView) return child
        }
        return null
    }
}
