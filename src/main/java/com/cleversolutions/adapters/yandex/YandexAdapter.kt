/*
 * Connects the Yandex Mobile Ads SDK to the mediation framework. It builds banner, interstitial
 * and rewarded agents from each MediationInfo, and sets logging and user consent on MobileAds
 * before it starts the SDK. The adapter is also the SDK's InitializationListener, so completion
 * comes back through onInitializationCompleted into onInitialized.
 */
package com.cleversolutions.adapters.yandex

import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds

internal class YandexAdapter : MediationAdapter("Yandex"), InitializationListener {

    init {
        Log.v("CAS", "Yandex Ads SDK version ${MobileAds.getLibraryVersion()}")
    }

    override fun getVersionAndVerify(): String = MobileAds.getLibraryVersion()

    override fun getRequiredVersion() = "4.0.0"

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return YandexBannerAgent(info.getString("banner_id", "R-M-DEMO-320x50-app_install", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // In demo mode interstitials always use a fixed demo block id. Otherwise the id comes from
        // "inter_id", with an empty default. Banners and rewarded ads instead pass their demo id
        // as the default argument to getString.
        val placementId = if (info.isDemo) {
            "R-M-DEMO-320x480"
        } else {
            info.getString("inter_id", "", null)
        }
        return YandexInterstitialAgent(placementId)
    }

    override fun initMain() {
        if (settings.debugMode)
            onDebugModeChanged(true)

        // The "Ya_gdpr" metadata wins over settings when it is present: only "1" grants consent,
        // and any other value sets it to false. Without the metadata, a userConsent of 0 leaves
        // the SDK untouched, 1 grants consent, and any other non-zero value, such as 2, denies it.
        getMetaData("Ya_gdpr")?.let {
            MobileAds.setUserConsent(it == "1")
        } ?: run {
            // 0 = consent not set, 1 = consent given
            if (settings.userConsent != 0) {
                MobileAds.setUserConsent(settings.userConsent == 1)
            }
        }

        // Consent and logging are applied before this call. Passing this as the listener is what
        // leads to onInitialized(true, "").
        MobileAds.initialize(contextService.context, this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return YandexRewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb", null))
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        MobileAds.enableLogging(enabled)
    }

    override fun onInitSecondProcess() {
        // The empty listener means that a second-process initialization never reports through
        // onInitialized.
        MobileAds.initialize(contextService.context) { }
    }

    override fun onInitializationCompleted() {
        onInitialized(true, "")
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }
}
