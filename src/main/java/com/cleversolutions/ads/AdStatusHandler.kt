/*
 * Gives a read-only view of one agent's type, status, error and network, plus a switch that
 * excludes the agent from readiness.
 */
package com.cleversolutions.ads

interface AdStatusHandler {
    fun getAdType(): AdType
    fun getError(): String
    fun getVersionInfo(): String

    /** The network of a mediation agent. */
    fun getIdentifier(): String
    fun getStatus(): String
    fun isAdCached(): Boolean
    fun toggleIgnoreMode()
}
