/*
 * Drives the whole SDK against the AdMob, myTarget, Unity and Yandex stubs and checks the callback
 * log that the base class keeps. The tests cover initialization, the full-screen waterfall, banner
 * placement and refresh, app open ads, privacy and targeting settings reaching each network, and
 * the integration report. Most tests make a later network serve by emptying the unit IDs of
 * earlier networks through mediation extras.
 */
package com.cleversolutions

import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationManagerImpl
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.RequestConfiguration
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy
import com.unity3d.ads.UnityAds
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import com.google.android.gms.ads.MobileAds as GoogleAds
import com.yandex.mobile.ads.common.MobileAds as YandexAds

class JobsTest : AdsTestBase() {
    private val banner get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun initializationReportsEveryNetwork() {
        var result: String? = null
        // Calls CAS.initialize with its own listener instead of manager(), so the events log plays
        // no part. It then reads the four adapters from CAS.manager.
        CAS.initialize(activity, "demo", demoAdMode = true, onInitializationListener = object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) {
                result = "$success $error"
            }
        })
        waitFor { result != null }
        assertEquals("true null", result)
        assertEquals(listOf(true, true, true, true), (CAS.manager as MediationManagerImpl).adapters.map { it.initialized })
    }

    @Test
    fun fullScreenAdsShowThroughEachNetworkInTurn() {
        // Each map breaks one network for interstitial and rewarded ads. For network i, the first
        // i maps are merged, so every earlier network fails and network i should serve. For Unity,
        // i is 2: the AdMob and myTarget maps are merged, and the test expects "shown Unity".
        val failing = listOf(
            mapOf("inter_AdUnit" to "", "reward_AdUnit" to ""),
            mapOf("inter_SlotID" to "0", "reward_SlotID" to "0"),
            mapOf("inter_PlacementID" to "", "reward_PlacementID" to "")
        )
        listOf("AdMob", "myTarget", "Unity", "Yandex").forEachIndexed { i, network ->
            val manager = manager(extras = failing.take(i).fold(emptyMap()) { all, it -> all + it })
            for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
                load(manager, type)
                show(manager, type)
                // show() returns at the first "shown" entry, so this line waits for the ad to
                // finish.
                waitFor { events.last() == "closed" }
                assertEquals("$type", listOf("loaded", "shown $network"), events.take(2))
                assertEquals("closed", events.last())
                assertFalse("$type", events.contains("clicked"))
                if (type == AdType.Rewarded) assertTrue(events.contains("completed"))
                assertEquals(false, manager.isAdReady(type))
                // Cleared so the next show() doesn't stop on this "shown" entry.
                events.clear()
            }
        }
    }

    @Test
    fun bannerIsAttachedAndReloadedByItsRefresh() {
        // The empty AdMob banner unit fails to load, so myTarget is expected to serve the banner.
        val manager = manager(extras = mapOf("banner_AdUnit" to ""))
        manager.bannerSize = AdSize.MEDIUM_RECTANGLE
        load(manager, AdType.Banner)
        show(manager, AdType.Banner)
        val first = banner.getChildAt(0) as MyTargetView
        assertEquals(64525, first.getSlotId())
        assertEquals(MyTargetView.AdSize.ADSIZE_300x250, first.getAdSize())
        assertEquals(listOf("loaded", "shown myTarget"), events)

        // Idling 31 seconds passes the 30-second refresh set in start(). The refresh should add
        // exactly one "shown" entry and replace the view rather than add a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor { events.size == 3 }
        assertEquals(1, banner.childCount)
        assertNotSame(first, banner.getChildAt(0))
        // The click lands on the new view, so "clicked" follows the refresh's "shown myTarget".
        banner.getChildAt(0).performClick()
        waitFor { events.size == 4 }
        assertEquals(listOf("shown myTarget", "clicked"), events.drop(2))
    }

    @Test
    fun appOpenAdShowsOnce() {
        manager()
        val appOpen = CASAppOpen("ca-app-pub-3940256099942544/3419835294")
        appOpen.loadAd(activity, false, this)
        waitFor { events.isNotEmpty() }
        appOpen.show(activity, this)
        waitFor { events.contains("closed") }
        appOpen.show(activity, this)
        // The app open ad reports an empty identifier. The second show() is checked without
        // waitFor, so "show failed Not ready" must be logged before show() returns.
        assertEquals(listOf("loaded", "shown ", "closed", "show failed Not ready"), events)
    }

    @Test
    fun privacySettingsReachTheNetworks() {
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putInt("MT_gdpr", 1) }
        CAS.settings.apply {
            userConsent = 2
            ccpaStatus = 1
            taggedAudience = 1
            testDeviceIDs = mutableSetOf("device")
        }
        val manager = manager()
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, GoogleAds.getRequestConfiguration().tagForChildDirectedTreatment)
        assertEquals(listOf("device"), GoogleAds.getRequestConfiguration().testDeviceIds)
        assertEquals(false, YandexAds.consent)
        assertEquals(true, MyTargetPrivacy.consent)
        assertEquals(false, MyTargetPrivacy.ccpaConsent)
        assertEquals(true, MyTargetPrivacy.ageRestricted)

        load(manager, AdType.Banner)
        show(manager, AdType.Banner)
        // There are no extras this time, so AdMob serves. The stub AdView keeps its last request,
        // and the extras are read back under the AdMobAdapter class key.
        val extras = (banner.getChildAt(0) as AdView).request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!
        assertEquals("1", extras.getString("npa"))
        assertEquals(1, extras.getInt("rdp"))

        // These two settings are expected to reach the networks immediately, without a new
        // manager, both when turned on and when turned off. They are set back to false so later
        // tests start with them off.
        CAS.settings.debugMode = true
        CAS.settings.mutedAdSounds = true
        assertTrue(YandexAds.logging && MyTargetManager.debug && UnityAds.debug && GoogleAds.muted)
        CAS.settings.debugMode = false
        CAS.settings.mutedAdSounds = false
        assertTrue(!YandexAds.logging && !MyTargetManager.debug && !UnityAds.debug && !GoogleAds.muted)
    }

    @Test
    fun targetingReachesTheRequests() {
        val location = Location("gps")
        CAS.targetingOptions.apply { age = 25; gender = 2; this.location = location }
        try {
            // Runs in non-demo mode with the AdMob and Unity banner units emptied. The test
            // expects Yandex's view, with its request carrying the targeting and gender 2 given as
            // "female".
            val manager = manager(demo = false, extras = mapOf("banner_AdUnit" to "", "banner_PlacementID" to ""))
            load(manager, AdType.Banner)
            show(manager, AdType.Banner)
            val request = (banner.getChildAt(0) as BannerAdView).request!!
            assertEquals(listOf("25", "female", location), listOf(request.age, request.gender, request.location))
        } finally {
            // start() doesn't reset targeting, so it is cleared here even when an assertion fails.
            CAS.targetingOptions.apply { age = 0; gender = 0; this.location = null }
        }
    }

    @Test
    fun validateIntegrationListsTheNetworks() {
        manager()
        CAS.validateIntegration(activity)
        // The report appears in an alert dialog, which may come after validateIntegration returns.
        // Each line names a network, its version, the version it requires and its state.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertEquals(
            listOf(
                "AdMob: 19.8.0 (required ), initialized",
                "myTarget: 5.14.0 (required 5.12.2), initialized",
                "Unity: 3.7.5 (required 3.7.1), initialized",
                "Yandex: 4.5.0 (required 4.0.0), initialized"
            ), report.lines()
        )
    }
}
