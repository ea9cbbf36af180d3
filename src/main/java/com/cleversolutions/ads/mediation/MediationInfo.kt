/*
 * Wraps the settings map given to one adapter, with lookups by key and fallback key, an integer
 * parse and a loading mode that adapters can set.
 */
package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * One network's settings for one manager: the manager's mediation extras.
 */
class MediationInfo(private val settings: Map<String, String>, val isDemo: Boolean) {
    var loadingMode = 0
        private set

    fun setLoadingModeDefault(mode: Int) {
        loadingMode = mode
    }

    /** The setting under [key], else under [altKey] when that is neither null nor empty, else [default]. */
    fun getString(key: String, default: String, altKey: String?): String =
        settings[key] ?: altKey?.takeIf { it.isNotEmpty() }?.let { settings[it] } ?: default

    fun getInt(key: String, default: Int, altKey: String?): Int =
        getString(key, "", altKey).toIntOrNull() ?: default

    /**
     * Each call builds a new JSONObject from the map.
     */
    fun readSettings() = JSONObject(settings)
}
