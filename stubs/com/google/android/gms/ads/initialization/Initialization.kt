// Stand-in for the Google Mobile Ads SDK's initialization types. No ad server is reached.
package com.google.android.gms.ads.initialization

/**
 * An empty class here, whereas the real type is an interface that reports each adapter's status.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
