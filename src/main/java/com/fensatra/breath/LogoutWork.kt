/*
 * WorkManager job that logs one session out: the constructor reads the server address from the
 * app's default shared preferences and the session from the work input, then doWork sends one
 * logout request.
 */
package com.fensatra.breath

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LogoutWork(context: Context, workerParams: WorkerParameters): CoroutineWorker(context, workerParams) {

    private val capture: ServerAuthApi
    private val session: String
    private val id: String
    private val isLite: Boolean

    init {
        val address = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            .getString("serverAddress", "")

        capture = BreathNet(context, address!!).serverAuthApi

        session = workerParams.inputData.getString("session")!!

        id = workerParams.inputData.getString("id") ?: ""

        val current = context.packageName
        // A package name ending in "lite", in any case, makes doWork call the overload that also
        // sends id.
        isLite = current.endsWith("lite", true)
    }

    override suspend fun doWork(): Result {
        val response = if(isLite) capture.logout(id, session) else capture.logout(session)

        return response.map {
            // Only an explicit success flag succeeds, and a null Data fails the work.
            if(it.Data?.success == true) Result.success() else Result.failure()
        }.first()
    }
}
