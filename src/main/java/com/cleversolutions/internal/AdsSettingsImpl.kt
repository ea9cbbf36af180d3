/*
 * Holds the global settings. Changing debug mode or ad muting notifies every adapter of every
 * registered manager, while the other fields are plain values.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAdapter

class AdsSettingsImpl : AdsSettings {
    override var debugMode = false
        set(value) {
            field = value
            // Adapters are notified on every assignment, even when the value is unchanged.
            forEachAdapter { it.onDebugModeChanged(value) }
        }
    override var mutedAdSounds = false
        set(value) {
            field = value
            forEachAdapter { it.onMuteAdSoundsChanged(value) }
        }
    override var userConsent = 0
    override var ccpaStatus = 0
    override var taggedAudience = 0
    override var testDeviceIDs: MutableSet<String> = HashSet()
    /**
     * In seconds; MediationBannerAgent multiplies it by 1000 for its refresh delay.
     */
    override var bannerRefreshInterval = 30

    private fun forEachAdapter(action: (MediationAdapter) -> Unit) {
        MediationHolder.shared.managers.forEach { it.adapters.forEach(action) }
    }
}
