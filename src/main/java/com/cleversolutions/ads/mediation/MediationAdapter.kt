/*
 * Base class for one network integration. The manager creates it by reflection, assigns mediation,
 * verifies the SDK version and calls initMain or onInitSecondProcess on the worker thread. After
 * the network reports through onInitialized, the manager asks it for banner, interstitial and
 * rewarded agents. The companion keeps a process-wide lock table, so one network can hold back
 * another's initialization until it is unlocked.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationManagerImpl

/**
 * One ad network for one manager.
 */
abstract class MediationAdapter(val net: String) {
    /**
     * Assigned by the manager right after construction; members that read it throw before then.
     */
    internal lateinit var mediation: MediationManagerImpl

    /** Null until the network reports its initialization. */
    @Volatile
    internal var initialized: Boolean? = null
    internal var initError: String? = null

    val contextService: ContextService
        get() = mediation.contextService
    val settings: AdsSettings
        get() = CAS.settings
    val isDemoAdMode: Boolean
        get() = mediation.isDemo
    var appID = ""

    /** The SDK's version; throws when the SDK is missing. */
    abstract fun getVersionAndVerify(): String
    abstract fun getRequiredVersion(): String
    abstract fun initMain()
    abstract fun initBanner(info: MediationInfo): MediationBannerAgent
    abstract fun initInterstitial(info: MediationInfo): MediationAgent
    abstract fun initRewarded(info: MediationInfo): MediationAgent

    /**
     * Adapters returning true are initialized ahead of the others in the manager's start order.
     */
    open fun isEarlyInit() = false
    open fun prepareSettings(info: MediationInfo) {}
    open fun onDebugModeChanged(enabled: Boolean) {}
    open fun onMuteAdSoundsChanged(value: Boolean) {}
    /**
     * Used instead of initMain when the process name differs from the package name.
     */
    open fun onInitSecondProcess() = initMain()
    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter? = null

    fun onInitialized(success: Boolean, error: String?) {
        // The manager keeps only the first report of each adapter and posts its handling to the
        // main looper.
        mediation.onAdapterInitialized(this, success, error)
    }

    fun getMetaData(key: String) = contextService.getMetaData(key)

    fun log(message: String) {
        Log.d("CAS", "$net: $message")
    }

    /** A locked network's initialization waits until [unlockInitializeNetwork]. */
    fun lockInitializeNetwork(net: String) {
        // Creates an empty queue for net only if none exists, so locking twice keeps the tasks
        // already queued.
        synchronized(locked) { locked.getOrPut(net) { mutableListOf() } }
    }

    fun unlockInitializeNetwork(net: String) {
        // The queue is removed under the lock, but its tasks run after the lock is released, on
        // the unlocking thread. Unlocking a net that is not locked does nothing.
        synchronized(locked) { locked.remove(net) }?.forEach { it() }
    }

    internal companion object {
        private val locked = HashMap<String, MutableList<() -> Unit>>()

        /** Runs [task] now, or on the unlock of [net] when it is locked. */
        fun whenUnlocked(net: String, task: () -> Unit) {
            // The return inside the lambda leaves whenUnlocked after queuing, so task runs at once
            // only when net has no queue.
            synchronized(locked) { locked[net]?.let { it += task; return } }
            task()
        }
    }
}
