/*
 * Connects the Google Mobile Ads SDK to the mediation framework. The adapter builds one agent per
 * format (banner, interstitial, rewarded, app open). Each agent loads through the SDK and relays
 * the SDK's events to its own callbacks. Banner, interstitial and rewarded requests share
 * buildRequest, which adds privacy extras taken from per-agent metadata or from the settings.
 * Startup runs through initMain: it configures the request settings, writes privacy preferences,
 * locks the "IronSource" network and calls MobileAds.initialize. The completion is then posted
 * back through CASHandler, which unlocks that network and reports success.
 */
package com.cleversolutions.adapters.admob

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Implementing () -> Unit lets the adapter itself be posted to CASHandler as a task; invoke then
 * leads to finishInitialize.
 */
class AdMobNetworkAdapter : MediationAdapter("AdMob"),
    OnInitializationCompleteListener, () -> Unit {

    companion object {
        /**
         * Metadata overrides settings when present. For AM_gdpr: "0" adds npa=1; absent with
         * userConsent 2 adds npa=1; any other value adds nothing. For AM_ccpa: "0" adds nothing;
         * absent with ccpaStatus 1 adds rdp=1; any other value, such as "1", adds rdp=1. So an
         * unrecognised GDPR value leaves npa off, but an unrecognised CCPA value turns rdp on.
         */
        fun buildRequest(agent: MediationAgent): AdRequest {
            val builder = AdRequest.Builder()
            val extras = Bundle()

            // Apply GDPR (Europe)
            when (agent.getMetaData("AM_gdpr")) {
                "0" -> extras.putString("npa", "1")
                null -> {
                    if (agent.adSettings.userConsent == 2) {
                        extras.putString("npa", "1")
                    }
                }
            }

            // Apply CCPA (California, US)
            when (agent.getMetaData("AM_ccpa")) {
                "0" -> {
                }
                null -> {
                    if (agent.adSettings.ccpaStatus == 1) {
                        extras.putInt("rdp", 1)
                    }
                }
                else -> extras.putInt("rdp", 1)
            }
            // The extras bundle is registered under the AdMobAdapter class even when empty, so a
            // request with no privacy flags still carries the bundle.
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            // A location is attached only when the targeting options hold one.
            CAS.targetingOptions.location?.let { builder.setLocation(it) }
            return builder.build()
        }

        /**
         * Order matters: the adaptive check comes before LEADERBOARD and MEDIUM_RECTANGLE. An
         * adaptive size becomes an anchored adaptive banner of its width for the current
         * orientation. Any size not matched falls back to BANNER.
         */
        fun buildAdSize(size: com.cleversolutions.ads.AdSize, contextService: ContextService): AdSize {
            return when {
                size == com.cleversolutions.ads.AdSize.BANNER -> AdSize.BANNER
                size.isAdaptive -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    contextService.context, size.width
                )
                size == com.cleversolutions.ads.AdSize.LEADERBOARD -> AdSize.LEADERBOARD
                size == com.cleversolutions.ads.AdSize.MEDIUM_RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                else -> AdSize.BANNER
            }
        }
    }

    /**
     * One AdView is kept and reused for as long as the requested size equals loadedSize.
     */
    private class AdMobBannerAgent(private val adUnit: String) : MediationBannerAgent(false, 3) {
        private var adView: AdView? = null
        private val listener = AdMobBannerListener(this)

        override fun getVersionInfo() = "19.8.0"

        override fun getView() = adView

        override fun requestAd() {
            // A new view is built when none exists or the size changed, and the old one is
            // disposed first. If the same view is already ready, it reports loaded at once without
            // a new network request.
            if (adView == null || size != loadedSize) {
                disposeAd()
                loadedSize = size
                adView = AdView(contextService.context).apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    adSize = buildAdSize(size, contextService)
                    adUnitId = adUnit
                }
            } else if (isAdReady()) {
                onAdLoaded()
                return
            }
            // Refreshable when the agent is overpriced or the refresh interval is anything other
            // than 30; for example, 45 makes it refreshable.
            setRefreshable(isOverpriced || adSettings.bannerRefreshInterval != 30)
            super.requestAd()
            // The SDK load itself runs later on the main thread in onRequestMainThread.
            requestMainThread()
        }

        override fun onRequestMainThread() {
            // The !! relies on requestAd having created adView before this runs. The listener is
            // set before loadAd so the first callbacks reach this agent. The view stays paused
            // until showAd resumes it.
            getView()!!.apply {
                pause()
                adListener = listener
                loadAd(buildRequest(this@AdMobBannerAgent))
            }
        }

        override fun onDestroyMainThread(target: Any) {
            // Only AdView targets are destroyed; other objects go only to the base class.
            super.onDestroyMainThread(target)
            if (target is AdView) {
                target.destroy()
            }
        }

        override fun showAd() {
            // Refreshability is recomputed here because the settings may have changed since the
            // request.
            setRefreshable(isOverpriced || adSettings.bannerRefreshInterval != 30)
            super.showAd()
            // Resumes the view that was paused when it was requested; it requires a view to exist.
            getView()!!.resume()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The old view is handed off for destruction on the main thread before the field is
            // cleared, so the next requestAd builds a fresh one.
            destroyMainThread(adView)
            adView = null
        }

        override fun hideAd() {
            // Uses ?. so a disposed agent with no view only updates the base state.
            getView()?.pause()
            super.hideAd()
        }
    }

    /**
     * A load success stores the ad and attaches the shared full-screen callback before reporting
     * loaded. A failure clears the ad, maps NO_FILL to "No Fill" and passes any other SDK message
     * through.
     */
    private class AdMobInterstitialAgent(private val adUnit: String) : MediationAgent() {
        private val callback = AdMobFullScreenCallback(this)
        private var interstitialAd: InterstitialAd? = null

        override fun getVersionInfo() = "19.8.0"

        /**
         * InterstitialAd.load is given the application context from contextService, while show
         * needs an Activity from findActivity.
         */
        override fun onRequestMainThread() {
            InterstitialAd.load(
                contextService.context, adUnit, buildRequest(this),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        ad.fullScreenContentCallback = callback
                        onAdLoaded()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        interstitialAd = null
                        if (error.code == AdRequest.ERROR_CODE_NO_FILL) {
                            onAdFailedToLoad("No Fill")
                        } else {
                            onAdFailedToLoad(error.message)
                        }
                    }
                })
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun showAd() {
            // Throws if no ad is stored; isAdCached, which also requires a non-null ad, is what
            // guards this call.
            interstitialAd!!.show(findActivity())
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && interstitialAd != null
        }

        override fun disposeAd() {
            // Detaching the callback before dropping the reference stops a retained ad object from
            // reporting to this agent.
            interstitialAd?.fullScreenContentCallback = null
            interstitialAd = null
            super.disposeAd()
        }
    }

    /**
     * Follows the same load and dispose flow as the interstitial agent. The agent is also the
     * reward listener passed to show, so reward completion arrives separately from closing, which
     * comes through the shared callback.
     */
    class AdMobRewardedAgent(private val adUnit: String) : MediationAgent(),
        OnUserEarnedRewardListener {
        private val callback = AdMobFullScreenCallback(this)
        private var rewardedAd: RewardedAd? = null

        override fun getVersionInfo() = ""

        override fun onRequestMainThread() {
            RewardedAd.load(
                contextService.context, adUnit, buildRequest(this),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        ad.fullScreenContentCallback = callback
                        onAdLoaded()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        rewardedAd = null
                        if (error.code == AdRequest.ERROR_CODE_NO_FILL) {
                            onAdFailedToLoad("No Fill")
                        } else {
                            onAdFailedToLoad(error.message)
                        }
                    }
                })
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun showAd() {
            rewardedAd!!.show(findActivity(), this)
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            // The RewardItem's type and amount are not forwarded; earning any reward counts as
            // completion.
            onAdCompleted()
        }

        override fun isAdCached(): Boolean {
            return super.isAdCached() && rewardedAd != null
        }

        override fun disposeAd() {
            rewardedAd?.fullScreenContentCallback = null
            rewardedAd = null
            super.disposeAd()
        }
    }

    /**
     * Relays banner AdListener events one to one, except that onAdOpened is reported as shown. A
     * null load error is reported as "Unknown error".
     */
    private class AdMobBannerListener(private val agent: MediationAgent) : AdListener() {

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError?) {
            if (error == null) {
                agent.onAdFailedToLoad("Unknown error")
            } else if (error.code == AdRequest.ERROR_CODE_NO_FILL) {
                agent.onAdFailedToLoad("No Fill")
            } else {
                agent.onAdFailedToLoad(error.message)
            }
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }
    }

    private class AdMobFullScreenCallback(private val agent: MediationAgent) :
        FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            agent.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError?) {
            // A show failure is reported with the SDK message, or "Unknown" when there is none,
            // and a delay of 0L.
            agent.showFailed(error?.message ?: "Unknown", 0L)
        }

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdShowedFullScreenContent() {
            agent.onAdShown()
        }
    }

    /**
     * Acts as its own SDK load callback and is not a MediationAgent. loadCallback is held only for
     * the pending load and cleared after either outcome.
     */
    private class AdMobAppOpenAgent(private val adUnit: String, manager: CASAppOpen) :
        AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {
        private var appOpenAd: AppOpenAd? = null
        private var loadCallback: LoadAdCallback? = null

        override fun isAdAvailable() = appOpenAd != null

        override fun isAdCached() = appOpenAd != null

        override fun getAdType() = AdType.None

        /**
         * The request is built from the global CAS.settings instead of buildRequest, so the
         * AM_gdpr and AM_ccpa metadata has no effect on app open ads. An orientation of true
         * requests landscape and false requests portrait.
         */
        override fun loadAd(context: Context, orientation: Boolean, callback: LoadAdCallback?) {
            loadCallback = callback
            val builder = AdRequest.Builder()
            val extras = Bundle()
            if (CAS.settings.userConsent == 2) {
                extras.putString("npa", "1")
            }
            if (CAS.settings.ccpaStatus == 1) {
                extras.putInt("rdp", 1)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            CAS.targetingOptions.location?.let { builder.setLocation(it) }
            AppOpenAd.load(
                context, adUnit,
                builder.build(),
                if (orientation) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                this
            )
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            appOpenAd = ad
            // Exceptions from the caller's callback are caught and logged, so the stored ad is
            // kept and loadCallback is still cleared.
            try {
                loadCallback?.onAdLoaded()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            loadCallback = null
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            appOpenAd = null
            // loadCallback receives the SDK's error code and message as a CAS AdError.
            try {
                loadCallback?.onAdFailedToLoad(
                    com.cleversolutions.ads.AdError(error.code, error.message)
                )
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            loadCallback = null
        }

        override fun show(activity: Activity, callback: AdCallback?, immediate: Boolean) {
            val ad = appOpenAd
            if (ad == null) {
                callback?.onShowFailed("Not ready")
                return
            }
            // The ad is consumed before showing, so it is shown at most once; a second show
            // without a new load gets "Not ready".
            appOpenAd = null
            // When no callback is given, no content callback is attached and show events go
            // unreported.
            callback?.let {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        it.onClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
                        it.onShowFailed(error?.message ?: "Unknown")
                    }

                    override fun onAdShowedFullScreenContent() {
                        it.onShown(this@AdMobAppOpenAgent)
                    }
                }
            }
            if (immediate) ad.setImmersiveMode(true)
            ad.show(activity)
        }

        override fun getError() = ""

        override fun getVersionInfo() = ""

        override fun getIdentifier() = ""

        override fun getStatus() = ""

        override fun toggleIgnoreMode() {
        }
    }

    override fun getRequiredVersion() = ""

    override fun getVersionAndVerify() = "19.8.0"

    override fun isEarlyInit() = true

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(3)
    }

    /**
     * Each format's ad unit is read from info under its own key, with a literal as the second
     * argument.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdMobBannerAgent(
            info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111", null)
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdMobInterstitialAgent(
            info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/8691691433", null)
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdMobRewardedAgent(
            info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917", null)
        )
    }

    /**
     * The settings string is used directly as the ad unit id.
     */
    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return AdMobAppOpenAgent(settings, manager)
    }

    /**
     * A taggedAudience of 1 sets both child-directed and under-age tags to TRUE, 2 sets both to
     * FALSE, and any other value leaves both UNSPECIFIED.
     */
    private fun applyTaggedAudience(builder: RequestConfiguration.Builder) {
        if (settings.taggedAudience == 1) {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else if (settings.taggedAudience == 2) {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
        } else {
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }
    }

    override fun initMain() {
        val context = contextService.context
        // The memory check runs only on Android 8.0 and 8.1.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            // Android 8 devices with less than 1500 MB of memory are not supported
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memory)
            // Integer division by 1048576 turns bytes into MB. For example, a totalMem of
            // 1,400,000,000 gives 1335, which is below 1500, so initialisation fails and nothing
            // below runs.
            if (memory.totalMem / 1048576 < 1500) {
                onInitialized(false, "Not supported Android 8")
                return
            }
        }

        // Starts from the current SDK configuration so settings not touched here are kept. Test
        // device IDs are set only when the list is non-empty.
        val configuration = MobileAds.getRequestConfiguration().toBuilder()
        applyTaggedAudience(configuration)
        if (settings.testDeviceIDs.isNotEmpty()) {
            configuration.setTestDeviceIds(settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(configuration.build())
        // Called before initialize, which is where it must come to take effect.
        MobileAds.disableMediationAdapterInitialization(context)
        val ccpaState = getMetaData("AM_ccpa")
        // They go to the app's default preferences, where the ad SDK reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().let { edit ->
            if (ccpaState == null) {
                // With no AM_ccpa metadata, ccpaStatus decides: 1 stores gad_rdp and one privacy
                // string, 2 removes gad_rdp and stores another string, and any other value removes
                // both keys.
                when (settings.ccpaStatus) {
                    1 -> {
                        edit.putInt("gad_rdp", 1)
                        edit.putString("IABUSPrivacy_String", "1NY-")
                    }
                    2 -> {
                        edit.remove("gad_rdp")
                        edit.putString("IABUSPrivacy_String", "1NN-")
                    }
                    else -> {
                        edit.remove("gad_rdp")
                        edit.remove("IABUSPrivacy_String")
                    }
                }
            } else if (ccpaState == "1") {
                // With metadata, "1" sets gad_rdp and any other value removes it;
                // IABUSPrivacy_String is left as it was in either case.
                edit.putInt("gad_rdp", 1)
            } else {
                edit.remove("gad_rdp")
            }
            // apply writes the preferences asynchronously before the SDK is initialised.
            edit.apply()
        }

        // The lock is taken before the SDK starts and is released only in finishInitialize.
        lockInitializeNetwork("IronSource")
        MobileAds.initialize(context, this)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
    }

    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        // Passes this adapter as the task, so invoke and then finishInitialize run through
        // CASHandler with no delay.
        CASHandler.post(0L, this)
    }

    fun finishInitialize() {
        unlockInitializeNetwork("IronSource")
        onInitialized(true, "")
    }

    override fun invoke() {
        finishInitialize()
    }

    override fun onMuteAdSoundsChanged(value: Boolean) {
        // Muting applies to the whole SDK; initMain calls this once with the current setting.
        MobileAds.setAppMuted(value)
    }
}
