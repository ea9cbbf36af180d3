/*
 * Loads and shows one app open ad. On the first load it finds the first adapter of the main
 * manager that offers one, then keeps that adapter for later loads and shows.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.internal.MediationHolder

/**
 * App open ad of the main manager's network that serves it. [managerId] is that network's ad unit.
 */
class CASAppOpen(val managerId: String) {
    private var agent: AppOpenAdAdapter? = null

    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?) {
        // An adapter is looked up only while none is kept, so a failed lookup is retried on the
        // next load. The lookup throws when no manager has been initialized.
        val ad = agent ?: MediationHolder.shared.getMainManager().adapters
            .firstNotNullOfOrNull { it.initAppOpenAd(managerId, this) }
        agent = ad
        if (ad == null) callback?.onAdFailedToLoad(AdError(0, "App open ad adapter not found"))
        else ad.loadAd(context, landscape, callback)
    }

    fun isAdAvailable() = agent?.isAdAvailable() == true

    @JvmOverloads
    fun show(activity: Activity, callback: AdCallback?, immediate: Boolean = false) {
        // With no adapter kept, the show fails at once with "Not ready"; otherwise the adapter
        // decides.
        agent?.show(activity, callback, immediate) ?: callback?.onShowFailed("Not ready")
    }
}
