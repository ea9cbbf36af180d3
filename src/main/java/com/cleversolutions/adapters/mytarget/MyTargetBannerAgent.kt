/*
 * Adapts a myTarget banner view to the mediation banner agent. A request first disposes of the
 * previous view and records the size the manager asks for. It then builds a new view on the main
 * looper, choosing its slot and ad size from that recorded size. The view's listener callbacks
 * become the agent's load, failure and click reports, and disposal detaches and destroys the view
 * on the main looper.
 */
package com.cleversolutions.adapters.mytarget

import android.graphics.Point
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetVersion

internal class MyTargetBannerAgent(
    private val slotId: Int,
    private val leaderboardId: Int,
    private val mrecId: Int,
    private val adaptiveId: Int
) : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    private var bannerView: MyTargetView? = null

    override fun disposeAd() {
        super.disposeAd()
        // The view is read before the field is cleared, so the destruction posted to the main
        // looper still reaches it.
        destroyMainThread(getView())
        bannerView = null
    }

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun getView() = bannerView

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? MyTargetView)?.let {
            it.setListener(null)
            it.destroy()
        }
    }

    override fun onRequestMainThread() {
        // The view is built with the current activity when the context service holds one,
        // otherwise with the application.
        val banner = MyTargetView(contextService.context)
        bannerView = banner
        // Adaptive sizes use adaptiveId and set no fixed ad size on the view.
        if (loadedSize.isAdaptive) {
            banner.setSlotId(adaptiveId)
        } else {
            // The slot and size follow the largest of 320x50, 728x90 and 300x250 that fits.
            val index = findClosestSize(arrayOf(Point(320, 50), Point(728, 90), Point(300, 250)))
            if (index < 0) {
                onAdFailedToLoad("Not supported size")
                return
            }
            // The index from findClosestSize selects from the slot array and the size array, which
            // share one order. For example, a 400x300 request fits 320x50 (area 16000) and 300x250
            // (area 75000) but not 728x90, so index 2 selects mrecId with 300x250.
            banner.setSlotId(arrayOf(slotId, leaderboardId, mrecId)[index])
            banner.setAdSize(
                arrayOf(MyTargetView.AdSize.ADSIZE_320x50, MyTargetView.AdSize.ADSIZE_728x90,
                    MyTargetView.AdSize.ADSIZE_300x250)[index]
            )
        }
        banner.setListener(this)
        banner.load()
    }

    override fun requestAd() {
        // A ready ad is reported loaded again without a new request. Otherwise the old view is
        // disposed of, and the size is captured before the posted main-looper request reads it as
        // loadedSize.
        if (isAdReady()) {
            onAdLoaded()
        } else {
            disposeAd()
            loadedSize = getSize()
            requestMainThread()
            // The base call marks the status Loading.
            super.requestAd()
        }
    }

    override fun onLoad(view: MyTargetView) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, view: MyTargetView) {
        // The network's "No ad" reason is reported as "No Fill"; any other reason passes through
        // unchanged.
        onAdFailedToLoad(if (reason == "No ad") "No Fill" else reason)
    }

    override fun onShow(view: MyTargetView) {
    }

    override fun onClick(view: MyTargetView) {
        onAdClicked()
    }
}
