// Stand-in for the Unity Ads SDK's properties. No ad server is reached.
package com.unity3d.services.core.properties

object SdkProperties {
    @JvmStatic
    fun getVersionName() = "3.7.5"
}
