// Stand-in for the Google Mobile Ads SDK: requests, sizes, errors, the banner view, full-screen ads
// and the global settings. No ad server is reached: a load succeeds on the main looper when its ad
// unit is set and fails with an invalid-request error when it is empty.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>, val location: Location?) {

    fun getNetworkExtrasBundle(adapter: Class<*>) = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()
        private var where: Location? = null

        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }

        fun setLocation(location: Location) = apply { where = location }

        fun build() = AdRequest(extras, where)
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val ERROR_CODE_NO_FILL = 3

        internal fun load(adUnitId: String, done: (LoadAdError?) -> Unit) {
            Handler(Looper.getMainLooper()).post {
                done(if (adUnitId.isEmpty()) LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID '$adUnitId'") else null)
            }
        }
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /** A sixth of the width high, from 50 to 90. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width / 6).coerceIn(50, 90))
    }
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(error: LoadAdError?) {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

/** A click leaves the app for the ad's page; coming back closes it. */
class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId = ""
    var adListener: AdListener? = null
    var request: AdRequest? = null
        private set
    var paused = false
        private set

    /**
     * Sends no request and checks neither the ad size nor the ad unit ID. The real AdView throws
     * IllegalStateException when either is not set.
     */
    fun loadAd(request: AdRequest) {
        this.request = request
        AdRequest.load(adUnitId) { error ->
            if (error == null) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(error)
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /**
     * Only drops the listener, unlike the real destroy(), which releases the ad.
     */
    fun destroy() {
        adListener = null
    }

    override fun performClick(): Boolean {
        adListener?.onAdClicked()
        adListener?.onAdClosed()
        return super.performClick()
    }
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError?) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

/** The loaded interstitial, rewarded or app open ad: a show reports shown, an impression, then dismissed. */
abstract class FullScreenAd internal constructor(val adUnitId: String, val request: AdRequest) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Ignores the activity and draws nothing, unlike the real SDK, which opens the ad over that
     * activity.
     */
    fun show(activity: Activity) = present(null)

    internal fun present(reward: RewardItem?, listener: OnUserEarnedRewardListener? = null) {
        Handler(Looper.getMainLooper()).post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            fullScreenContentCallback?.onAdImpression()
            if (reward != null) listener?.onUserEarnedReward(reward)
            fullScreenContentCallback?.onAdDismissedFullScreenContent()
        }
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RequestConfiguration(
    val tagForChildDirectedTreatment: Int,
    val tagForUnderAgeOfConsent: Int,
    val testDeviceIds: List<String>
) {
    fun toBuilder() = Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent).setTestDeviceIds(testDeviceIds)

    class Builder {
        private var child = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
        private var underAge = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
        private var devices = emptyList<String>()

        fun setTagForChildDirectedTreatment(tag: Int) = apply { child = tag }

        fun setTagForUnderAgeOfConsent(tag: Int) = apply { underAge = tag }

        fun setTestDeviceIds(ids: List<String>) = apply { devices = ids }

        fun build() = RequestConfiguration(child, underAge, devices)
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1
    }
}

object MobileAds {
    private var configuration = RequestConfiguration.Builder().build()
    var muted = false
        private set

    @JvmStatic
    fun getRequestConfiguration() = configuration

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    /**
     * Does nothing here, whereas the real SDK stops mediation adapters from initializing.
     */
    @JvmStatic
    fun disableMediationAdapterInitialization(context: Context) {}

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // Reports completion with an empty status on the next main-looper turn, whereas the real
        // status carries each adapter's state.
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }

    @JvmStatic
    fun setAppMuted(muted: Boolean) {
        this.muted = muted
    }
}
