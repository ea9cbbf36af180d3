/*
 * Receives the outcome of one load request: success, or an AdError.
 */
package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}
