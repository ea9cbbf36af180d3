/*
 * Receives the show events of one ad type from the manager: shown, show failure, click, completion
 * and close.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
