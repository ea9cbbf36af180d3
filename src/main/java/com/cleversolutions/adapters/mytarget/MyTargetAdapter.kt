/*
 * Connects the myTarget SDK to the mediation framework. It reports the SDK version through
 * reflection, passes debug and privacy settings to the SDK, initializes it, and builds banner,
 * interstitial and rewarded agents from slot IDs. initMain pushes the consent flags before it
 * calls initSdk. It then reports success at once, without waiting for any SDK callback.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

internal class MyTargetAdapter : MediationAdapter("myTarget") {

    init {
        MyTargetManager()
    }

    override fun getVersionAndVerify(): String {
        // Class.forName throws when the SDK class is absent, so this call fails instead of
        // returning a version string.
        return Class.forName("com.my.target.common.MyTargetVersion").getField("VERSION").get(null) as String
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        val ccpaMeta = getMetaData("MT_ccpa")
        // Manifest metadata takes precedence over settings. An MT_ccpa value of "0" grants CCPA
        // consent and any other value denies it. With no metadata, ccpaStatus 2 grants, any other
        // nonzero value denies, and 0 leaves the SDK untouched.
        if (ccpaMeta != null) MyTargetPrivacy.setCcpaUserConsent(ccpaMeta == "0")
        else if (settings.ccpaStatus != 0)
            MyTargetPrivacy.setCcpaUserConsent(settings.ccpaStatus == 2)

        val gdprMeta = getMetaData("MT_gdpr")
        // GDPR uses the same precedence, but the metadata must be "1" to grant. userConsent 1
        // grants, any other nonzero value denies, and 0 sets nothing.
        if (gdprMeta != null) MyTargetPrivacy.setUserConsent(gdprMeta == "1")
        else if (settings.userConsent != 0)
            MyTargetPrivacy.setUserConsent(settings.userConsent == 1)

        if (settings.taggedAudience != 0)
            MyTargetPrivacy.setUserAgeRestricted(settings.taggedAudience == 1)

        MyTargetManager.initSdk(contextService.context)
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        MyTargetManager.setDebugMode(enabled)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Demo mode uses fixed slot IDs. Otherwise any key missing from the read settings becomes
        // slot 0.
        return if (info.isDemo) MyTargetBannerAgent(7250, 81624, 64525, 794557)
        else {
            val settings = info.readSettings()
            MyTargetBannerAgent(
                    settings.optInt("banner_SlotID", 0),
                    settings.optInt("banner_LeadID", 0),
                    settings.optInt("banner_MrecID", 0),
                    settings.optInt("banner_AdaptID", 0)
            )
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return MyTargetInterstitialAgent(info.getInt("inter_SlotID", 10138, null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return MyTargetRewardedAgent(info.getInt("reward_SlotID", 45101, null))
    }

    override fun getRequiredVersion() = "5.12.2"
}
