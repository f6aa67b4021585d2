/*
 * Asks the server, through BreathNet's serverAuthApi, to check the session passed in the work
 * input, and turns the first reply into a WorkManager result. Every path publishes progress data,
 * waits thirty seconds and then returns that same data as the result.
 */
package com.fensatra.breath

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.await
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.time.Duration.Companion.seconds

class WatchDogWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val capture: ServerAuthApi
    private val session: String

    init {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(
                context.packageName + "_preferences",
                Context.MODE_PRIVATE
            )
        val address = sharedPreferences.getString("serverAddress", "")!!
        capture = BreathNet(context, address).serverAuthApi
        // The session must be present in the input data, or construction fails here.
        session = workerParams.inputData.getString("session")!!
    }

    override suspend fun doWork(): Result {
        return capture.watchDog(session).map {
            val progressData: Data
            // A null Data counts as a failure too.
            if (it.Data?.success == true) {
                progressData = Data.Builder().putBoolean("success", true).build()
                setProgressAsync(progressData).await()
                // WorkManager exposes progress only while work runs, so the delay keeps it
                // readable.
                delay(30.seconds)
                Result.success(progressData)
            } else {
                // If ErrMessage is null, the message falls back to info and StatusCode joined by a
                // colon.
                progressData =
                    Data.Builder().putBoolean("exit", true)
                        .putString("msg", it.Data?.ErrMessage ?: (it.info + ":" + it.StatusCode))
                        .build()
                setProgressAsync(progressData).await()
                delay(30.seconds)
                Result.failure(progressData)
            }
        }.catch { e ->
            val progressData =
                Data.Builder().putBoolean("success", false).putString("msg", e.message).build()
            setProgressAsync(progressData).await()
            delay(30.seconds)
            // Emitting here means first() still gets a failure result instead of rethrowing.
            emit(Result.failure(progressData))
        }.first()
    }
}
