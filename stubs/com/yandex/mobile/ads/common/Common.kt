// Stand-in for the Yandex Mobile Ads SDK: initialization, requests, errors and what the
// interstitial and rewarded ads share. No ad server is reached: a load succeeds on the main looper
// when its block id is set and fails with an invalid-request error when it is empty.
package com.yandex.mobile.ads.common

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

object MobileAds {
    var consent: Boolean? = null
        private set
    var logging = false
        private set

    @JvmStatic
    fun getLibraryVersion() = "4.5.0"

    @JvmStatic
    fun setUserConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun enableLogging(enabled: Boolean) {
        logging = enabled
    }

    @JvmStatic
    fun initialize(context: Context, listener: InitializationListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationCompleted() }
    }
}

fun interface InitializationListener {
    fun onInitializationCompleted()
}

class AdRequest private constructor(val age: String?, val gender: String?, val location: Location?) {

    class Builder {
        private var years: String? = null
        private var sex: String? = null
        private var where: Location? = null

        fun setAge(age: String) = apply { years = age }

        fun setGender(gender: String) = apply { sex = gender }

        fun setLocation(location: Location) = apply { where = location }

        fun build() = AdRequest(years, sex, where)
    }

    internal companion object {
        fun load(blockId: String, done: (AdRequestError?) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                done(if (blockId.isEmpty()) AdRequestError(AdRequestError.INVALID_REQUEST, "Invalid block id '$blockId'") else null)
            }
        }
    }
}

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val INVALID_REQUEST = 1
        const val NO_FILL = 4
    }
}

interface AdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdShown()
    fun onAdDismissed()
    fun onLeftApplication()
    fun onReturnedToApplication()
}

/** The interstitial or rewarded ad: a show reports shown, [onShown], then dismissed. */
abstract class FullScreenAd internal constructor() {
    internal var listener: AdEventListener? = null
    private var blockId = ""
    var request: AdRequest? = null
        private set
    var isLoaded = false
        private set

    fun getBlockId() = blockId

    fun setBlockId(id: String) {
        blockId = id
    }

    /**
     * Fails only on an empty block id, never for lack of an ad as the SDK can.
     */
    fun loadAd(request: AdRequest) {
        this.request = request
        AdRequest.load(blockId) { error ->
            isLoaded = error == null
            if (error == null) listener?.onAdLoaded() else listener?.onAdFailedToLoad(error)
        }
    }

    /**
     * Plays with no click, so onLeftApplication and onReturnedToApplication are never called here,
     * while the SDK calls them when a click takes the user out of the app.
     */
    fun show() {
        isLoaded = false
        Handler(Looper.getMainLooper()).post {
            listener?.onAdShown()
            onShown()
            listener?.onAdDismissed()
        }
    }

    internal open fun onShown() {}

    fun destroy() {
        listener = null
    }
}
