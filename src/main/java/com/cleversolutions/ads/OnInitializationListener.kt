/*
 * Reports the end of a manager's network initialization, with overall success and any error text.
 */
package com.cleversolutions.ads

interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}
