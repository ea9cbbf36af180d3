package com.cleversolutions.ads.android

import android.app.Activity
import android.app.Application

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.MediationHolder

/**
 * An easy access to all features of the SDK. SDK can be initialized using `CAS.buildManager().initialize(Activity)`.
 *
 * For access to manager using `CAS.getManager()`.
 *
 * Set Target Audience using `CAS.targetingOptions.AUDIENCE_PARAMETER = Value`.
 *
 * Control ad SDK settings using `CAS.settings.PARAMETER = Value`.
 */
object CAS {

    /**
     * Static accessor for global settings of the SDK. Instance of [AdsSettings]
     */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Static accessor for global targeting settings of the Ads SDK.
     * Instance of [TargetingOptions].
     */
    @JvmStatic
    val targetingOptions: TargetingOptions = TargetingOptions()

    /**
     * Get current instance of Manager.
     *
     * For create manager with self ID and other settings use `CAS.buildManager()`.
     */
    @JvmStatic
    val manager: MediationManager
        get() = MediationHolder.shared.getMainManager()

    /**
     * Initialize SDK with default settings.
     *
     * For create manager with self ID and other settings use `CAS.buildManager()`.
     *
     * @param activity current activity for initialize
     * @param enabledAdTypes Ad types that will be enabled, see [AdFlags]
     * @param demoAdMode Test mode for test ads. No show ads to users!
     * @param onInitializationListener Interface for callback when initialization is complete.
     * @param managerID Clever Ads Solutions manager ID.
     * Example: demo
     *
     * @return initialized manager.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager = buildManager()
        .withEnabledAdTypes(enabledAdTypes)
        .withTestAdMode(demoAdMode).also {
            // A null managerID skips withManagerId, so the builder keeps whatever ID it has by
            // default. The builder returned by withManagerId is ignored, and the chain goes on
            // with the one that `also` passes through.
            managerID?.let { id -> it.withManagerId(id) }
            // A null listener attaches nothing. As above, the returned builder is ignored and the
            // chain continues with the same instance.
            onInitializationListener?.let { listener -> it.withInitListener(listener) }
        }
        .initialize(activity)

    /**
     * Static method for show Integration Manager.
     *
     * @param activity current Activity that can show Ads for tests.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity) {
        // The validator is handed to CASHandler with a 0L delay rather than run directly inside
        // this call, so it does not run before validateIntegration returns.
        CASHandler.post(0L, IntegrationValidator(activity))
    }

    /**
     * Create Manager (MediationManager) builder for easy initialization.
     *
     * For create manager without self ID that will be used default settings and default ID
     * and for shareable settings with other MediationManager just call `CAS.getManager()`
     *
     * @see initialize(Activity, String) for initialize default Manager
     */
    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilderImpl()

    /**
     * Get SDK Version
     * @return Version name.
     */
    @JvmStatic
    fun getSDKVersion(): String = "2.1.4"

    /**
     * This overload takes the Activity at build time. The suggested replacement drops that
     * argument, so the Activity or Application must be passed to initialize instead.
     */
    @Deprecated(
        "Use buildManager() without Activity instead. And initialize method with Activity or Application.",
        ReplaceWith("CAS.buildManager()")
    )
    @JvmStatic
    fun buildManager(activity: Activity): ManagerBuilder = ManagerBuilderImpl(activity)

    /**
     * Builder for create Manager with basics settings.
     * For builder for create this interface use `CAS.buildManager()`
     */
    interface ManagerBuilder {

        /**
         * Set enabled Ad types by flags.
         * For more info [AdFlags]
         * @param adTypes Ad types that will be enabled
         */
        fun withEnabledAdTypes(@AdFlagsInt adTypes: Int): ManagerBuilder

        /**
         * Set Clever Ads Solutions manager ID.
         * @param managerId CAS manager ID
         * Example: demo
         */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Set SDK to work in demo mode for developers tests.
         *
         * You can turn on test Ads without add special testID
         * and test Ad will not show show Ad to users.
         *
         * @param test true if need debug mode.
         */
        fun withTestAdMode(test: Boolean): ManagerBuilder

        /**
         * Attach a listener to receive callback when the SDK initializes.
         */
        fun withInitListener(listener: OnInitializationListener): ManagerBuilder

        /**
         * Add custom String extra data to all requests.
         * @param key extra custom key.
         * @param value extra custom value for special key.
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /**
         * Initialize and get SDK manager with basics settings
         * @param activity Activity that used for initialize.
         */
        fun initialize(activity: Activity): MediationManager

        /**
         * Initialize and get SDK manager with basics settings
         * @param application Application that used for initialize.
         */
        fun initialize(application: Application): MediationManager

        /**
         * Initialize and get SDK manager with basics settings
         * @param contextService Context that used for initialize.
         */
        fun initialize(contextService: ContextService): MediationManager

        /**
         * Initialize and get SDK manager with basics settings
         */
        @Deprecated(
            "Use initialize with Application or Activity instead.",
            ReplaceWith("this.initialize(activity)")
        )
        // This is the only initialize overload with no Activity, Application or ContextService
        // argument. The suggested replacement refers to `activity`, so the call site needs an
        // Activity in scope for it to compile.
        fun initialize(): MediationManager

    }

}
