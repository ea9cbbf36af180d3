// Stand-in for the myTarget SDK's banner view. No ad server is reached: a load succeeds on the
// main looper when the slot id is above 0 and fails naming the slot otherwise.
package com.my.target.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** A click reports a click. */
class MyTargetView(context: Context) : FrameLayout(context) {
    private var slotId = 0
    private var size = AdSize.ADSIZE_320x50
    private var listener: MyTargetViewListener? = null

    class AdSize(val width: Int, val height: Int) {
        companion object {
            @JvmField
            val ADSIZE_320x50 = AdSize(320, 50)

            @JvmField
            val ADSIZE_728x90 = AdSize(728, 90)

            @JvmField
            val ADSIZE_300x250 = AdSize(300, 250)
        }
    }

    interface MyTargetViewListener {
        fun onLoad(view: MyTargetView)
        fun onNoAd(reason: String, view: MyTargetView)
        fun onShow(view: MyTargetView)
        fun onClick(view: MyTargetView)
    }

    fun getSlotId() = slotId

    fun setSlotId(id: Int) {
        slotId = id
    }

    fun getAdSize() = size

    fun setAdSize(size: AdSize) {
        this.size = size
    }

    fun setListener(listener: MyTargetViewListener?) {
        this.listener = listener
    }

    /**
     * Renders nothing, and onShow follows onLoad at once; the SDK reports the show when the banner
     * is displayed.
     */
    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (slotId > 0) {
                listener?.onLoad(this)
                listener?.onShow(this)
            } else listener?.onNoAd("Invalid slot id $slotId", this)
        }
    }

    fun destroy() {
        listener = null
    }

    override fun performClick(): Boolean {
        listener?.onClick(this)
        return super.performClick()
    }
}
