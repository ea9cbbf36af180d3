/*
 * Checks single mediation rules one at a time: a waterfall that ends in no fill, a disabled ad
 * type, the delay after a network fails, and how the banner size picks a slot. It also covers key
 * fallback in MediationInfo, version comparison, and an initialization held back by a locked
 * network.
 */
package com.cleversolutions

import android.os.Looper
import com.cleversolutions.adapters.admob.AdMobNetworkAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.AdFlags
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.MediationManagerImpl
import com.unity3d.services.banners.BannerView
import com.yandex.mobile.ads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class RulesTest : AdsTestBase() {

    @Test
    fun waterfallEndsInNoFillAndSkipsDisabledTypes() {
        // Only interstitials are enabled, and AdMob, myTarget and Unity lose their interstitial
        // units. With demo mode off, the waterfall is expected to end in code 3. A banner request
        // is expected to be refused at once, with no banner agents made.
        val manager = manager(
            demo = false, types = AdFlags.Interstitial,
            extras = mapOf("inter_AdUnit" to "", "inter_SlotID" to "0", "inter_PlacementID" to "")
        )
        load(manager, AdType.Interstitial)
        load(manager, AdType.Banner)
        assertEquals(listOf("failed 3: No Fill", "failed 1: Ad type Banner is disabled"), events)
        assertTrue(manager.agentsOf(AdType.Banner).isEmpty())
    }

    @Test
    fun failedAgentIsKeptOutForItsDelay() {
        val manager = manager(demo = false, extras = mapOf("banner_AdUnit" to "", "banner_PlacementID" to ""))
        val unity = manager.agentsOf(AdType.Banner).single { it.getIdentifier() == "Unity" }
        load(manager, AdType.Banner)
        assertTrue(unity.getError(), unity.isWaiting)

        // Unity fails for 120 seconds; a request within them would start its wait again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        events.clear()
        // This load is expected to skip Unity while it waits, so Unity's wait still ends 120
        // seconds after the first failure. By 60 + 61 = 121 seconds, the wait must be over.
        load(manager, AdType.Banner)
        assertEquals(listOf("loaded"), events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(unity.isWaiting)
    }

    @Test
    fun bannerSizeChoosesTheSlot() {
        val manager = manager()
        val agents = manager.agentsOf(AdType.Banner).map { it as MediationBannerAgent }
        // Each toggleIgnoreMode call flips one agent, and here every agent but Yandex is flipped.
        // A 728×250 request is then expected to get Yandex's 300x250 block at size index 2.
        agents.filter { it.getIdentifier() != "Yandex" }.forEach { it.toggleIgnoreMode() }
        manager.bannerSize = AdSize(728, 250)
        load(manager, AdType.Banner)
        assertEquals("R-M-DEMO-300x250", (agents.last().view as BannerAdView).getBlockId())
        assertEquals(2, agents.last().loadedSizeIndex)

        val unity = agents.single { it.getIdentifier() == "Unity" }
        // Unity is still ignored from the earlier toggle and gets a direct request for a medium
        // rectangle. That request is expected to leave it with no view.
        manager.bannerSize = AdSize.MEDIUM_RECTANGLE
        unity.requestAd()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(unity.view)
        assertEquals("Not loaded", unity.getStatus())

        manager.bannerSize = AdSize.LEADERBOARD
        // Flipping Unity back and Yandex into ignore mode leaves Unity as the only active agent,
        // so Unity should show the leaderboard at 728 wide.
        unity.toggleIgnoreMode()
        agents.last().toggleIgnoreMode()
        load(manager, AdType.Banner)
        show(manager, AdType.Banner)
        assertEquals("shown Unity", events.last())
        assertEquals(728, (unity.view as BannerView).size.width)
    }

    @Test
    fun settingFallsBackToTheAlternativeKeyThenTheDefault() {
        val info = MediationInfo(mapOf("id" to "", "alt" to "7"), false)
        // A key that is present with an empty value returns "" rather than falling back. An absent
        // key uses the alternative key, then the default. getInt also falls back to its default
        // when the value is empty.
        assertEquals("", info.getString("id", "default", "alt"))
        assertEquals("7", info.getString("other", "default", "alt"))
        assertEquals(7, info.getInt("other", 0, "alt"))
        assertEquals("default", info.getString("other", "default", ""))
        assertEquals(5, info.getInt("id", 5, null))
    }

    @Test
    fun versionIsComparedNumberByNumber() {
        // Parts are compared as numbers, so 9 < 10 makes 3.9.9 older than 3.10. A missing trailing
        // part doesn't make 4.0 older than 4.0.0.
        assertTrue(IntegrationValidator.isOlder("3.9.9", "3.10"))
        assertFalse(IntegrationValidator.isOlder("5.14.0", "5.12.2"))
        assertFalse(IntegrationValidator.isOlder("4.0", "4.0.0"))
    }

    @Test
    fun lockedNetworkStartsOnItsUnlock() {
        val lock = AdMobNetworkAdapter()
        // Holds back Unity's initialization until unlockInitializeNetwork is called. The other
        // three adapters finish, Unity's initialized stays null, and the init callback waits until
        // the unlock.
        lock.lockInitializeNetwork("Unity")
        try {
            val manager = CAS.buildManager().withTestAdMode(true).withInitListener(this).initialize(activity)
            val unity = (manager as MediationManagerImpl).adapters.single { it.net == "Unity" }
            waitFor { manager.adapters.count { it.initialized == true } == 3 }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(unity.initialized)
            assertTrue(events.isEmpty())
        } finally {
            lock.unlockInitializeNetwork("Unity")
        }
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("init true null"), events)
    }
}
