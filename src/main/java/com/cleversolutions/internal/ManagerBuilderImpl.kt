/*
 * Collects a manager's options through chained calls. On initialize it builds a context service,
 * creates the manager, registers it in the shared holder and starts its network initialization.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService

class ManagerBuilderImpl(private val activity: Activity? = null) : CAS.ManagerBuilder {
    /**
     * 15 sets all three AdFlags bits, so every ad type is enabled unless withEnabledAdTypes
     * narrows them.
     */
    private var enabledTypes = 15
    private var managerId: String? = null
    private var testMode = false
    private var listener: OnInitializationListener? = null
    private val extras = HashMap<String, String>()

    override fun withEnabledAdTypes(adTypes: Int) = apply { enabledTypes = adTypes }

    override fun withManagerId(managerId: String) = apply { this.managerId = managerId }

    override fun withTestAdMode(test: Boolean) = apply { testMode = test }

    override fun withInitListener(listener: OnInitializationListener) = apply { this.listener = listener }

    override fun withMediationExtras(key: String, value: String) = apply { extras[key] = value }

    override fun initialize(activity: Activity) = initialize(ContextService(activity.application, activity))

    override fun initialize(application: Application) = initialize(ContextService(application, null))

    override fun initialize(contextService: ContextService): MediationManager {
        val manager = MediationManagerImpl(
            managerId ?: contextService.application.packageName,
            enabledTypes, testMode, contextService, HashMap(extras), listener
        )
        // The manager is registered before start, so the first one built becomes the main manager,
        // and settings changes reach its adapters.
        MediationHolder.shared.managers += manager
        manager.start()
        return manager
    }

    @Deprecated("Use initialize with Application or Activity instead.", ReplaceWith("this.initialize(activity)"))
    override fun initialize() =
        initialize(activity ?: throw IllegalStateException("No activity: use initialize(activity)"))
}
