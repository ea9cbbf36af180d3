/*
 * Declares options shared by all managers, with consent, sale and audience held as small integer
 * codes where 0 means unset.
 */
package com.cleversolutions.ads

/**
 * Global settings of the SDK, shared by every manager. Use `CAS.settings`.
 */
interface AdsSettings {
    var debugMode: Boolean
    var mutedAdSounds: Boolean

    /** 0 unset, 1 consent given, 2 consent denied. */
    var userConsent: Int

    /** 0 unset, 1 opted out of sale, 2 not opted out. */
    var ccpaStatus: Int

    /** 0 unset, 1 children, 2 not children. */
    var taggedAudience: Int
    /**
     * Device identifiers kept as a mutable set that callers may change in place.
     */
    var testDeviceIDs: MutableSet<String>

    /** Seconds between banner refreshes. */
    var bannerRefreshInterval: Int
}
