/*
 * Gives each Robolectric test a new activity, managers built the way the app builds them, and a
 * log of every callback as a string in events. manager() blocks until the init callback arrives
 * and then clears the log. load() and show() start a request and pump the main looper through
 * waitFor until a matching entry appears. show() matches any entry starting with "show", even one
 * left from an earlier show, so tests clear events between shows.
 */
package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationHolder
import com.cleversolutions.internal.MediationManagerImpl
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An activity, a fresh manager as the app builds it, and the callbacks it got, in order. */
@RunWith(RobolectricTestRunner::class)
abstract class AdsTestBase : LoadAdCallback, AdCallback, OnInitializationListener {
    lateinit var activity: Activity
    val events = mutableListOf<String>()

    @Before
    fun start() {
        // Runs before every test, so managers and settings left by an earlier test don't carry
        // over. The 30-second banner refresh set here is the interval JobsTest waits past.
        MediationHolder.shared.managers.clear()
        CAS.settings.apply { userConsent = 0; ccpaStatus = 0; taggedAudience = 0; bannerRefreshInterval = 30 }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Each extras pair becomes one withMediationExtras call, and types goes to withEnabledAdTypes
     * unchanged. Any init entry ends the wait, whether it reports success or failure.
     */
    fun manager(demo: Boolean = true, types: Int = 15, extras: Map<String, String> = emptyMap()): MediationManagerImpl {
        val builder = CAS.buildManager().withTestAdMode(demo).withEnabledAdTypes(types).withInitListener(this)
        extras.forEach { (key, value) -> builder.withMediationExtras(key, value) }
        val manager = builder.initialize(activity) as MediationManagerImpl
        waitFor { events.any { it.startsWith("init") } }
        events.clear()
        return manager
    }

    fun load(manager: MediationManagerImpl, type: AdType) {
        val before = events.size
        manager.loadAd(type, this)
        // Ends on the first new entry, whether that is "loaded" or "failed".
        waitFor { events.size > before }
    }

    fun show(manager: MediationManagerImpl, type: AdType) {
        manager.showAd(activity, type, this)
        waitFor { events.any { it.startsWith("show") } }
    }

    /**
     * Polls every 5 ms and idles the main looper each round, so work posted from other threads
     * gets to run. After 5 seconds, check throws IllegalStateException with the log in its
     * message.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; got $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    override fun onInitialization(success: Boolean, error: String?) {
        // A clean start, for example, logs "init true null".
        events += "init $success $error"
    }

    override fun onAdLoaded() {
        events += "loaded"
    }

    override fun onAdFailedToLoad(error: AdError) {
        events += "failed $error"
    }

    override fun onShown(ad: AdStatusHandler) {
        events += "shown ${ad.getIdentifier()}"
    }

    override fun onShowFailed(message: String) {
        events += "show failed $message"
    }

    override fun onClicked() {
        events += "clicked"
    }

    override fun onComplete() {
        events += "completed"
    }

    override fun onClosed() {
        events += "closed"
    }
}
