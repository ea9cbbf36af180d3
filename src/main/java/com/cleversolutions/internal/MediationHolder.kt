/*
 * Keeps the process-wide list of managers. The first one added is the main manager used by app
 * open ads, integration validation and the connectivity check.
 */
package com.cleversolutions.internal

import java.util.concurrent.CopyOnWriteArrayList

class MediationHolder {
    /** The managers in the order they were initialized. */
    internal val managers = CopyOnWriteArrayList<MediationManagerImpl>()

    fun getMainManager(): MediationManagerImpl =
        managers.firstOrNull() ?: throw IllegalStateException("No manager: call CAS.initialize first")

    companion object {
        @JvmField
        val shared = MediationHolder()
    }
}
