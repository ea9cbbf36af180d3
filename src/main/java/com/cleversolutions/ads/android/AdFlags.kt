/*
 * Bit values per ad type, combined into the manager's enabled types; for example, Banner plus
 * Rewarded is 5.
 */
package com.cleversolutions.ads.android

/**
 * Ad types to enable, a sum of [AdFlags].
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class AdFlagsInt

object AdFlags {
    const val Banner = 1
    const val Interstitial = 2
    const val Rewarded = 4
}
