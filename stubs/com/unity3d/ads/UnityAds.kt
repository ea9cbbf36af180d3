// Stand-in for the Unity Ads SDK: initialization, loads and shows of full-screen placements. No ad
// server is reached: a load succeeds on the main looper when its placement id is set and fails
// with an invalid-argument error when it is empty; a show of a loaded placement starts and
// completes it.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UnityAds {
    private var ready = false
    private val loaded = HashSet<String>()
    var gameId: String? = null
        private set
    var testMode = false
        private set
    var debug = false
        private set

    enum class UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT }
    enum class UnityAdsLoadError { INVALID_ARGUMENT, NO_FILL }
    enum class UnityAdsShowError { NOT_READY }
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    @JvmStatic
    fun isSupported() = true

    @JvmStatic
    fun isInitialized() = ready

    /**
     * The context and per-placement flag are ignored, and onInitializationFailed is never called,
     * though the SDK calls it when initialization fails.
     */
    @JvmStatic
    fun initialize(
        context: Context, gameId: String, testMode: Boolean, enablePerPlacementLoad: Boolean,
        listener: IUnityAdsInitializationListener?
    ) {
        this.gameId = gameId
        this.testMode = testMode
        main {
            ready = true
            listener?.onInitializationComplete()
        }
    }

    @JvmStatic
    fun setDebugMode(enabled: Boolean) {
        debug = enabled
    }

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener?) = main {
        if (placementId.isEmpty()) listener?.onUnityAdsFailedToLoad(
            placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Invalid placement '$placementId'"
        ) else {
            loaded += placementId
            listener?.onUnityAdsAdLoaded(placementId)
        }
    }

    /**
     * Ignores the activity, never reports a click and always reports COMPLETED, while the SDK
     * reports clicks and reports SKIPPED when the user skips.
     */
    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener?) = main {
        if (!loaded.remove(placementId)) listener?.onUnityAdsShowFailure(
            placementId, UnityAdsShowError.NOT_READY, "Placement '$placementId' is not ready"
        ) else {
            listener?.onUnityAdsShowStart(placementId)
            listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
        }
    }

    private fun main(task: () -> Unit) {
        Handler(Looper.getMainLooper()).post(task)
    }
}

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String?)
    fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowClick(placementId: String?)
    fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?)
    fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?)
    fun onUnityAdsShowStart(placementId: String?)
}
