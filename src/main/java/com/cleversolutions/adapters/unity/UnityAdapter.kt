/*
 * Connects Unity Ads to the mediation framework. It resolves the game ID, starts SDK
 * initialization on the main thread, and turns the SDK's asynchronous init, load and show
 * callbacks into the framework's agent events. Banners go through a nested agent that owns one
 * BannerView, creates it and destroys it on the main thread. Interstitial and rewarded placements
 * share a single fullscreen agent that loads and shows by placement ID. Initialization must
 * succeed before the SDK loads placements, and onInitialized is reported from the SDK listener
 * rather than right after the initialize call.
 */
package com.cleversolutions.adapters.unity

import android.graphics.Point

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties

/**
 * Implementing Function0 lets the adapter itself be posted to CASHandler.main. The handler then
 * calls invoke, which runs initUnityAds.
 */
internal class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener, Function0<Unit> {

    override fun getVersionAndVerify(): String = SdkProperties.getVersionName()

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // A game ID that is already set is kept. The placeholder "YOUR_GAME_ID" is only the lookup
        // default.
        if (appID.isEmpty())
            appID = info.getString("GameID", "YOUR_GAME_ID", "")
    }

    /**
     * Checks run in order: a missing ID, an unsupported device, or an SDK that is already
     * initialized each report right away. Only a fresh start is deferred to the main thread.
     */
    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "Game ID Not Found")
        } else if (!UnityAds.isSupported()) {
            onInitialized(false, "Not supported for API")
        } else if (UnityAds.isInitialized()) {
            onInitialized(true, "")
        } else {
            // Initialize on the main thread
            CASHandler.main(0, this)
        }
    }

    override fun invoke() {
        initUnityAds()
    }

    fun initUnityAds() {
        val context = contextService.application
        log("Initialize Unity Ads")
        onDebugModeChanged(settings.debugMode)

        // Collect Meta information
        val mediationMetaData = MediationMetaData(context)
        mediationMetaData.setName("CAS")
        mediationMetaData.setVersion(CAS.getSDKVersion())
        mediationMetaData.commit()

        // Start initialize
        UnityAds.initialize(context, appID, isDemoAdMode, true, this)

        // Set Privacy information
        val metaData = MetaData(context)
        val gdprMeta = getMetaData("U_gdpr")
        // A metadata value of "1" grants GDPR consent. Without metadata, userConsent 1 grants,
        // other nonzero values deny, and 0 sets nothing.
        if (gdprMeta != null) metaData.set("gdpr.consent", gdprMeta == "1")
        else if (settings.userConsent != 0)
            metaData.set("gdpr.consent", settings.userConsent == 1)

        val ccpaMeta = getMetaData("U_ccpa")
        // privacy.consent is true unless the metadata is "0". Without metadata, ccpaStatus 2 sets
        // false, any other nonzero value sets true, and 0 sets nothing.
        if (ccpaMeta != null) metaData.set("privacy.consent", ccpaMeta != "0")
        else if (settings.ccpaStatus != 0)
            metaData.set("privacy.consent", settings.ccpaStatus != 2)

        metaData.commit()
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        UnityAds.setDebugMode(enabled)
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
        onInitialized(false, message ?: "Unknown")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }

    override fun getRequiredVersion() = "3.7.1"

    /**
     * Holds at most one BannerView and reuses it across requests until disposeAd clears it.
     */
    private class UnityBannerAgent(
            private val placementId: String
    ) : MediationBannerAgent(), BannerView.IListener {

        private var bannerView: BannerView? = null

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun getView(): BannerView? = bannerView
        fun setBannerView(banner: BannerView?) {
            bannerView = banner
        }

        override fun onBannerLoaded(banner: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(banner: BannerView?) {
            onAdClicked()
        }

        override fun onBannerFailedToLoad(banner: BannerView?, errorInfo: BannerErrorInfo?) {
            // A null error reports "Unknown error" and NO_FILL reports "No Fill". Other codes
            // report name and message with the extra 120f argument.
            if (errorInfo == null)
                onAdFailedToLoad("Unknown error")
            else if (errorInfo.errorCode === BannerErrorCode.NO_FILL)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(errorInfo.errorCode.name + ": " + errorInfo.errorMessage, 120f)
        }

        override fun onBannerLeftApplication(banner: BannerView?) {}

        /**
         * The size is re-matched against 320x50 and 728x90 only when the requested size changed or
         * none was chosen yet. When neither fits, the request is dropped without any callback.
         */
        override fun requestAd() {
            if ((loadedSize != size || loadedSizeIndex < 0)
                    && findClosestSize(arrayOf(Point(320, 50), Point(728, 90))) < 0)
                return
            // An already-ready banner reports loaded again instead of loading twice.
            if (isAdReady) {
                onAdLoaded()
            } else {
                requestMainThread()
                super.requestAd()
            }
        }

        /**
         * Reuses the current view, or builds a new one sized from the matched loadedSize. Either
         * way it reattaches this agent as listener before loading.
         */
        override fun onRequestMainThread() {
            (view ?: BannerView(findActivity(), placementId, UnityBannerSize(loadedSize.width, loadedSize.height))
                    .also { setBannerView(it) })
                    .run {
                        setListener(this@UnityBannerAgent)
                        load()
                    }
        }

        /**
         * The view is destroyed on the main thread and the reference cleared, so the next request
         * builds a fresh BannerView.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(getView())
            setBannerView(null)
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? BannerView)?.destroy()
        }
    }

    // region ===== Interstitial and Rewarded =====
    private class UnityFullscreenAgent(
            private val placementId: String
    ) : MediationAgent(), IUnityAdsLoadListener, IUnityAdsShowListener {

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        /**
         * SDK load calls are made from the main thread. When the placement is already ready there,
         * it reports loaded without calling UnityAds.load.
         */
        override fun requestAd() {
            requestMainThread()
        }

        override fun onRequestMainThread() {
            if (isAdReadyMainThread) onAdLoaded()
            else
                UnityAds.load(placementId, this)
        }

        override fun onUnityAdsAdLoaded(placementId: String?) {
            onAdLoaded()
        }

        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            // NO_FILL maps to "No Fill". Other errors pass the SDK message through, which may be
            // null.
            if (error === UnityAds.UnityAdsLoadError.NO_FILL)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(message)
        }

        override fun onUnityAdsShowClick(placementId: String?) {
            onAdClicked()
        }

        override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
            // onAdClosed always fires, but onAdCompleted fires only for COMPLETED. For example, a
            // skipped rewarded video closes without a completion event.
            if (state === UnityAds.UnityAdsShowCompletionState.COMPLETED)
                onAdCompleted()
            onAdClosed()
        }

        override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
            showFailed(message ?: "Unknown", 0L)
        }

        override fun onUnityAdsShowStart(placementId: String?) {
            onAdShown()
        }

        override fun showAd() {
            // Inside run, this is the activity. The agent is passed explicitly as show listener,
            // and a finishing activity raises an exception instead of showing.
            findActivity().run {
                if (isFinishing) throw Exception("Target activity is finishing")
                UnityAds.show(this, placementId, this@UnityFullscreenAgent)
            }
        }
    }
    // endregion
}
