// Stand-in for the Yandex Mobile Ads SDK's banner view. No ad server is reached.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.widget.RelativeLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError

class AdSize(val width: Int, val height: Int, val isFlexible: Boolean = false) {
    companion object {
        @JvmStatic
        fun flexibleSize(width: Int, height: Int) = AdSize(width, height, true)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onLeftApplication()
    fun onReturnedToApplication()
}

/** A click leaves the app for the ad's page and comes back. */
class BannerAdView(context: Context) : RelativeLayout(context) {
    private var blockId = ""
    private var size: AdSize? = null
    private var listener: BannerAdEventListener? = null
    var request: AdRequest? = null
        private set

    fun getBlockId() = blockId

    fun setBlockId(id: String) {
        blockId = id
    }

    fun getAdSize() = size

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /**
     * Renders nothing and fails only on an empty block id; the SDK also reports a failure when its
     * server has no ad to fill the banner.
     */
    fun loadAd(request: AdRequest) {
        this.request = request
        AdRequest.load(blockId) { error ->
            if (error == null) listener?.onAdLoaded() else listener?.onAdFailedToLoad(error)
        }
    }

    fun destroy() {
        listener = null
    }

    override fun performClick(): Boolean {
        listener?.onLeftApplication()
        listener?.onReturnedToApplication()
        return super.performClick()
    }
}
