/*
 * Holds the application and, when set, the current activity. It gives agents a context to build
 * ads in and reads the app manifest's metadata.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * activityOrNull is replaced on each showAd of the manager, so context follows the activity that
 * last showed an ad.
 */
class ContextService(val application: Application, var activityOrNull: Activity?) {
    /** The activity when there is one, else the application. */
    val context: Context
        get() = activityOrNull ?: application

    /** The app manifest's `<meta-data>` value under [key], or null. */
    fun getMetaData(key: String): String? = application.packageManager
        .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        .metaData?.get(key)?.toString()
}
