/*
 * Implemented by a network that offers app open ads. CASAppOpen keeps one adapter, loads through
 * it, asks it about availability and passes shows to it.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

interface AppOpenAdAdapter {
    fun isAdAvailable(): Boolean
    /**
     * orientation receives CASAppOpen's landscape flag.
     */
    fun loadAd(context: Context, orientation: Boolean, callback: LoadAdCallback?)
    fun show(activity: Activity, callback: AdCallback?, immediate: Boolean)
}
