// Stand-in for the Unity Ads SDK's banner view. No ad server is reached: a load succeeds on the
// main looper when the placement id is set and fails with a native error when it is empty.
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class UnityBannerSize(val width: Int, val height: Int)

enum class BannerErrorCode { UNKNOWN, NATIVE_ERROR, WEBVIEW_ERROR, NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

/** A click reports a click. */
class BannerView(activity: Activity, val placementId: String, val size: UnityBannerSize) : FrameLayout(activity) {
    private var listener: IListener? = null

    interface IListener {
        fun onBannerLoaded(banner: BannerView?)
        fun onBannerClick(banner: BannerView?)
        fun onBannerFailedToLoad(banner: BannerView?, errorInfo: BannerErrorInfo?)
        fun onBannerLeftApplication(banner: BannerView?)
    }

    fun setListener(listener: IListener?) {
        this.listener = listener
    }

    /**
     * Renders nothing and fails only on an empty placement, with NATIVE_ERROR; the SDK fills the
     * banner from its server and can report NO_FILL.
     */
    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (placementId.isEmpty()) listener?.onBannerFailedToLoad(
                this, BannerErrorInfo("Invalid placement '$placementId'", BannerErrorCode.NATIVE_ERROR)
            ) else listener?.onBannerLoaded(this)
        }
    }

    fun destroy() {
        listener = null
    }

    override fun performClick(): Boolean {
        listener?.onBannerClick(this)
        return super.performClick()
    }
}
