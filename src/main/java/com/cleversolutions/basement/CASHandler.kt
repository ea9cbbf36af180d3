/*
 * Schedules work either on one shared background thread or on the main looper. It also checks
 * connectivity through the application of the first manager.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.internal.MediationHolder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object CASHandler {
    /**
     * A single thread, so worker tasks run one at a time in order of their due time.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    /** Runs [task] on the worker thread after [delay] milliseconds. */
    @JvmStatic
    fun post(delay: Long, task: () -> Unit) {
        worker.schedule(task, delay, TimeUnit.MILLISECONDS)
    }

    /** Runs [task] on the main looper after [delay] milliseconds. */
    @JvmStatic
    fun main(delay: Long, task: () -> Unit) {
        // A new Handler per call, but every call posts to the same main looper queue.
        Handler(Looper.getMainLooper()).postDelayed(task, delay)
    }

    @JvmStatic
    fun isNetworkConnected(): Boolean {
        // Returns false when no manager exists yet or there is no connected active network.
        val application = MediationHolder.shared.managers.firstOrNull()?.contextService?.application
        val manager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
