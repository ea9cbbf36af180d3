/*
 * Runs one manager. It instantiates every known adapter by reflection, initializes them on the
 * worker thread and, as each reports success, creates its agents for the enabled types. A load
 * builds a waterfall over that type's agents in adapter order and requests one at a time. A
 * failure of the current agent requests the next one, a load ends the waterfall with success, and
 * an exhausted queue ends it with No Fill. Shows pick the first ready agent, attach banner views
 * to the activity's content and route the agent's events to the callback stored for that type.
 * Waterfalls, callbacks and the shown banner are changed only in tasks posted to the main looper.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.AdFlags
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A manager: its networks, their agents, the waterfall that loads them and the shows.
 * Its state changes on the main looper.
 */
class MediationManagerImpl(
    val managerId: String,
    private val enabledTypes: Int,
    val isDemo: Boolean,
    val contextService: ContextService,
    extras: Map<String, String>,
    private val listener: OnInitializationListener?
) : MediationManager {
    override var bannerSize = AdSize.BANNER

    /**
     * Adapters whose class is missing, cannot be built or fails the SDK check are dropped with a
     * warning, so the list holds only usable networks, in ADAPTERS order.
     */
    val adapters: List<MediationAdapter> = ADAPTERS.mapNotNull { name ->
        try {
            (Class.forName(name).getDeclaredConstructor().newInstance() as MediationAdapter).also {
                // The manager is assigned before anything else runs on the adapter.
                it.mediation = this
                it.getVersionAndVerify()
            }
        } catch (e: Throwable) {
            Log.w("CAS", "$name skipped: $e")
            null
        }
    }
    /**
     * Each adapter gets its own MediationInfo over the same extras map.
     */
    private val infos = adapters.associateWith { MediationInfo(extras, isDemo) }
    private val agents = CopyOnWriteArrayList<MediationAgent>()
    private val waterfalls = HashMap<AdType, Waterfall>()
    private val showCallbacks = HashMap<AdType, AdCallback?>()
    private var shownBanner: MediationBannerAgent? = null
    private var bannerView: View? = null

    /**
     * One pending load: the caller's callback, the agents not yet tried and the agent requested
     * now.
     */
    private class Waterfall(val callback: LoadAdCallback?, val queue: Iterator<MediationAgent>) {
        var current: MediationAgent? = null
    }

    internal fun start() {
        // prepareSettings runs on the calling thread before any initialization is scheduled.
        adapters.forEach { it.prepareSettings(infos.getValue(it)) }
        // A process whose name differs from the package name initializes adapters through
        // onInitSecondProcess.
        val mainProcess = Application.getProcessName() == contextService.application.packageName
        CASHandler.post(0L) {
            // Sorting on !isEarlyInit puts early adapters first, because false sorts before true,
            // and keeps ADAPTERS order within each group because the sort is stable.
            adapters.sortedBy { !it.isEarlyInit() }.forEach { adapter ->
                MediationAdapter.whenUnlocked(adapter.net) {
                    try {
                        if (mainProcess) adapter.initMain() else adapter.onInitSecondProcess()
                    } catch (e: Throwable) {
                        // A throw during initialization counts as a failed report.
                        adapter.onInitialized(false, e.toString())
                    }
                }
            }
        }
    }

    fun onAdapterInitialized(adapter: MediationAdapter, success: Boolean, error: String?) = CASHandler.main(0L) {
        // Only the first report per adapter counts; later ones, such as a failure after success,
        // are ignored.
        if (adapter.initialized != null) return@main
        adapter.initialized = success
        if (!success) adapter.initError = "${adapter.net}: $error"
        else for (type in listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
            if (!isEnabled(type)) continue
            try {
                val info = infos.getValue(adapter)
                // Each type is created in its own try, so an adapter that cannot build one type
                // still gets agents for the others.
                val agent = when (type) {
                    AdType.Banner -> adapter.initBanner(info)
                    AdType.Interstitial -> adapter.initInterstitial(info)
                    else -> adapter.initRewarded(info)
                }
                agent.initManager(this, type, adapter.net)
                agents += agent
            } catch (e: Throwable) {
                adapter.log("no $type agent: $e")
            }
        }
        // Fires on the report that completes the set: success if any adapter succeeded, with the
        // failures' errors joined by ", ", or null when none failed. With no adapters it is never
        // called.
        if (adapters.all { it.initialized != null }) listener?.onInitialization(
            adapters.any { it.initialized == true },
            adapters.mapNotNull { it.initError }.joinToString().ifEmpty { null }
        )
    }

    /**
     * For example, enabledTypes 5 enables Banner (1) and Rewarded (4) but not Interstitial; None
     * maps to 0 and is never enabled.
     */
    private fun isEnabled(type: AdType) = enabledTypes and when (type) {
        AdType.Banner -> AdFlags.Banner
        AdType.Interstitial -> AdFlags.Interstitial
        AdType.Rewarded -> AdFlags.Rewarded
        AdType.None -> 0
    } != 0

    /** The agents of [type] in adapter order. */
    fun agentsOf(type: AdType) = adapters.flatMap { adapter ->
        agents.filter { it.getIdentifier() == adapter.net && it.getAdType() == type }
    }

    override fun loadAd(type: AdType, callback: LoadAdCallback?) = CASHandler.main(0L) {
        if (!isEnabled(type)) {
            callback?.onAdFailedToLoad(AdError(1, "Ad type $type is disabled"))
            return@main
        }
        // A new load replaces any pending waterfall of the type, and later reports are matched
        // against the new waterfall's current agent. Ignored agents and agents still backing off
        // are left out.
        waterfalls[type] = Waterfall(callback, agentsOf(type).filter { !it.isIgnored && !it.isWaiting }.iterator())
        requestNext(type)
    }

    private fun requestNext(type: AdType) {
        val waterfall = waterfalls[type] ?: return
        // An exhausted queue, including one that started empty, ends with error 3, "No Fill".
        if (!waterfall.queue.hasNext()) {
            waterfalls.remove(type)
            waterfall.callback?.onAdFailedToLoad(AdError(3, "No Fill"))
            return
        }
        val agent = waterfall.queue.next()
        waterfall.current = agent
        try {
            agent.requestAd()
        } catch (e: Throwable) {
            // A throwing request becomes a failure, which posts the step to the next agent.
            agent.onAdFailedToLoad(e.toString())
        }
    }

    fun onAgentLoaded(agent: MediationAgent) = CASHandler.main(0L) {
        val waterfall = waterfalls[agent.getAdType()]
        // Only the current agent of a pending waterfall completes it; loads outside a waterfall,
        // such as banner refreshes, just update the agent's status.
        if (waterfall?.current === agent) {
            waterfalls.remove(agent.getAdType())
            waterfall.callback?.onAdLoaded()
        }
        // A shown banner that reloaded is shown again.
        if (agent === shownBanner) show(agent)
    }

    fun onAgentFailed(agent: MediationAgent) = CASHandler.main(0L) {
        // Failures of agents that are not the current step leave the waterfall untouched.
        if (waterfalls[agent.getAdType()]?.current === agent) requestNext(agent.getAdType())
    }

    /**
     * True when any agent of the type is loaded and not ignored, regardless of any pending
     * waterfall.
     */
    override fun isAdReady(type: AdType) = agentsOf(type).any { it.isAdReady }

    override fun showAd(activity: Activity, type: AdType, callback: AdCallback?) = CASHandler.main(0L) {
        // The activity passed here becomes the context for later ad creation and for attaching
        // banners.
        contextService.activityOrNull = activity
        val agent = agentsOf(type).firstOrNull { it.isAdReady }
        if (agent == null) {
            callback?.onShowFailed("Not ready")
        } else {
            // The callback is stored per type and replaced by the next showAd of that type; events
            // from any agent of the type go to it.
            showCallbacks[type] = callback
            show(agent)
        }
    }

    private fun show(agent: MediationAgent) {
        try {
            // Banners are attached before showAd. An attach failure, such as a missing activity,
            // skips showAd and goes to onShowFailed.
            if (agent is MediationBannerAgent) attachBanner(agent)
            agent.showAd()
        } catch (e: Throwable) {
            // Failures go to the callback stored for the type; for a reloaded banner, that is the
            // callback of the last showAd.
            showCallbacks[agent.getAdType()]?.onShowFailed(e.message ?: e.toString())
        }
    }

    /** Puts the banner's view at the bottom of the activity's content, in place of the last one. */
    private fun attachBanner(agent: MediationBannerAgent) {
        // Switching banners hides the previous agent, which stops its refresh and detaches its
        // view.
        if (shownBanner !== agent) shownBanner?.hideAd()
        shownBanner = agent
        // A banner agent without a view is still recorded as shown, but nothing is attached.
        val view = agent.view ?: return
        // The previous view is removed only when it is a different view, so an agent that keeps
        // the same view stays in place.
        if (view !== bannerView) (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
        bannerView = view
        // Only a view without a parent is added, at the bottom centre of the content frame; a view
        // that is still attached is left where it is.
        if (view.parent == null) agent.findActivity().findViewById<ViewGroup>(android.R.id.content)!!.addView(
            view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )
    }

    /**
     * Events are posted to the main looper and dropped when no callback is stored for the type.
     */
    private fun callback(agent: MediationAgent, action: (AdCallback) -> Unit) = CASHandler.main(0L) {
        showCallbacks[agent.getAdType()]?.let(action)
    }

    fun onAgentShown(agent: MediationAgent) = callback(agent) { it.onShown(agent) }

    fun onAgentClicked(agent: MediationAgent) = callback(agent) { it.onClicked() }

    fun onAgentCompleted(agent: MediationAgent) = callback(agent) { it.onComplete() }

    fun onAgentClosed(agent: MediationAgent) = callback(agent) { it.onClosed() }

    fun onAgentShowFailed(agent: MediationAgent, message: String) = callback(agent) { it.onShowFailed(message) }

    private companion object {
        /**
         * Class names are tried in this order, and the order becomes each ad type's waterfall
         * priority.
         */
        val ADAPTERS = listOf(
            "com.cleversolutions.adapters.admob.AdMobNetworkAdapter",
            "com.cleversolutions.adapters.mytarget.MyTargetAdapter",
            "com.cleversolutions.adapters.unity.UnityAdapter",
            "com.cleversolutions.adapters.yandex.YandexAdapter"
        )
    }
}
