/*
 * Plays an app's part from start to finish in demo mode and prints every callback instead of
 * asserting. It runs initialization, then load and show for interstitial, rewarded and banner ads
 * in turn, a banner click, an app open ad and the integration report. Fixed pauses from settle()
 * replace waiting on results, so a callback slower than a pause prints under a later step.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's part, under Robolectric: `mvn -q test -Dtest=Demo` prints each callback.
 */
@RunWith(RobolectricTestRunner::class)
class Demo {

    /**
     * One object serves as both the load and the show callback, so every line starts with the ad's
     * name.
     */
    private fun printer(name: String) = object : LoadAdCallback, AdCallback {
        override fun onAdLoaded() = println("$name loaded")
        override fun onAdFailedToLoad(error: AdError) = println("$name failed to load: $error")
        override fun onShown(ad: AdStatusHandler) = println("$name shown by ${ad.getIdentifier()}")
        override fun onShowFailed(message: String) = println("$name failed to show: $message")
        override fun onClicked() = println("$name clicked")
        override fun onComplete() = println("$name completed")
        override fun onClosed() = println("$name closed")
    }

    /** Lets the SDK's worker and main looper run for a while. */
    private fun settle() {
        // Runs thirty rounds of idling the main looper with a 10 ms sleep, so each pause lasts at
        // least 300 ms.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = CAS.initialize(activity, "demo", demoAdMode = true,
            onInitializationListener = object : OnInitializationListener {
                override fun onInitialization(success: Boolean, error: String?) =
                    println("initialized: $success, errors: $error")
            })
        settle()
        for (type in listOf(AdType.Interstitial, AdType.Rewarded, AdType.Banner)) {
            val callback = printer(type.name)
            manager.loadAd(type, callback)
            settle()
            // Shows the ad whether or not the load succeeded, and the same callback prints either
            // outcome.
            manager.showAd(activity, type, callback)
            settle()
        }
        // A click on the banner leaves for the ad's page; coming back closes it.
        activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.performClick()
        settle()

        val appOpen = CASAppOpen("ca-app-pub-3940256099942544/3419835294")
        val callback = printer("App open")
        appOpen.loadAd(activity, false, callback)
        settle()
        appOpen.show(activity, callback)
        settle()

        CAS.validateIntegration(activity)
        settle()
        // The latest alert dialog holds the integration report.
        println(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
