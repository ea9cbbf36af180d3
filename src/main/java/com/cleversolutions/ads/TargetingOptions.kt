/*
 * Holds user targeting: age, a gender code and a location, all unset by default.
 */
package com.cleversolutions.ads

import android.location.Location

/**
 * Audience of the ad requests. Use `CAS.targetingOptions`.
 */
class TargetingOptions {
    /** 0 unset. */
    var age = 0

    /** 0 unset, 1 male, 2 female. */
    var gender = 0
    var location: Location? = null
}
