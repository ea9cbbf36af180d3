// Stand-in for the myTarget SDK's manager, privacy settings and version. No ad server is reached.
package com.my.target.common

import android.content.Context

class MyTargetManager {
    companion object {
        var initialized = false
            private set
        var debug = false
            private set

        @JvmStatic
        fun initSdk(context: Context) {
            // Only sets a flag and ignores the context, while the SDK starts its own
            // initialization.
            initialized = true
        }

        @JvmStatic
        fun setDebugMode(enabled: Boolean) {
            debug = enabled
        }
    }
}

object MyTargetPrivacy {
    var ccpaConsent: Boolean? = null
        private set
    var consent: Boolean? = null
        private set
    var ageRestricted: Boolean? = null
        private set

    @JvmStatic
    fun setCcpaUserConsent(consent: Boolean) {
        ccpaConsent = consent
    }

    @JvmStatic
    fun setUserConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setUserAgeRestricted(restricted: Boolean) {
        ageRestricted = restricted
    }
}

object MyTargetVersion {
    const val VERSION = "5.14.0"
}
