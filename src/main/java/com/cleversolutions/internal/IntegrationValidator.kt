/*
 * Builds a report with one line per network of the main manager. Invoking the object logs the
 * report and shows it in a dialog posted to the main looper.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import com.cleversolutions.basement.CASHandler

/**
 * Lists each network of the main manager: its SDK version against the required one, and its
 * initialization.
 */
class IntegrationValidator(private val activity: Activity) : () -> Unit {

    override fun invoke() {
        val report = MediationHolder.shared.getMainManager().adapters.joinToString("\n") { adapter ->
            val version = try {
                adapter.getVersionAndVerify()
            } catch (e: Throwable) {
                null
            }
            val required = adapter.getRequiredVersion()
            // Only a found version is compared; for example, "1.2" is older than "1.2.3" because
            // its missing third number counts as 0.
            val outdated = if (version != null && isOlder(version, required)) ", outdated" else ""
            val state = when (adapter.initialized) {
                null -> "not initialized"
                true -> "initialized"
                false -> "failed (${adapter.initError})"
            }
            "${adapter.net}: ${version ?: "not found"} (required $required$outdated), $state"
        }
        Log.i("CAS", "Integration:\n$report")
        // The dialog is built and shown on the main looper, whatever thread invoked the report.
        CASHandler.main(0L) {
            AlertDialog.Builder(activity)
                .setTitle("CAS Integration")
                .setMessage(report)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    companion object {
        /** Compares number by number; a missing number counts as 0. */
        fun isOlder(version: String, required: String): Boolean {
            // A part that is not a number counts as 0; for example, "1.2-beta" splits into 1 and
            // 0.
            val have = version.split('.').map { it.toIntOrNull() ?: 0 }
            val want = required.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(have.size, want.size)) {
                val a = have.getOrElse(i) { 0 }
                val b = want.getOrElse(i) { 0 }
                // The first differing number decides, and equal versions are not older.
                if (a != b) return a < b
            }
            return false
        }
    }
}
