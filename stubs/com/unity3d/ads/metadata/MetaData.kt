// Stand-in for the Unity Ads SDK's metadata. No ad server is reached: committed values are kept
// in [MetaData.committed].
package com.unity3d.ads.metadata

import android.content.Context

open class MetaData(context: Context) {
    private val entries = HashMap<String, Any?>()

    fun set(key: String, value: Any?) {
        entries[key] = value
    }

    fun commit() {
        committed.putAll(entries)
    }

    companion object {
        @JvmField
        val committed = HashMap<String, Any?>()
    }
}

class MediationMetaData(context: Context) : MetaData(context) {
    fun setName(name: String) = set("mediation.name", name)

    fun setVersion(version: String) = set("mediation.version", version)
}
