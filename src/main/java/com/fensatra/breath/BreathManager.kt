/*
 * Schedules a periodic WatchDogWorker with the stored session and exposes that worker's progress
 * map as LiveData; the worker's interval is reset by reflection to the stored breathClock minutes.
 * On ON_DESTROY of an observed lifecycle it cancels all work and enqueues LogoutWork with the
 * session and id, so startWatch must run first; until then workManager is null and nothing is
 * enqueued.
 */
package com.fensatra.breath

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.impl.model.WorkSpec
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.flow.Flow

@Keep
class BreathManager : LifecycleObserver {

    private var workManager: WorkManager? = null
    private var session: String = ""
    private var id: String = ""

    /**
     * Overwrites both duration fields of the request's WorkSpec via reflection.
     */
    private fun fixIntervalTime(request: WorkRequest, minutes: Int) {
        try {
            // Takes the first WorkSpec-typed field of the superclass of the request's runtime
            // class. If there is none, or reflection throws, the builder's interval stays.
            // Example: 10 minutes gives 600000 ms for both interval and flex.
            val cls = request::class.java.superclass ?: return
            for (workSpecField in cls.declaredFields) {
                if (workSpecField.type == WorkSpec::class.java) {
                    workSpecField.isAccessible = true
                    val workSpec = workSpecField[request] as WorkSpec
                    val t = minutes*60*1000L
                    workSpec.intervalDuration = t
                    workSpec.flexDuration = t
                    return
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Keep
    fun cancelAll(context: Context): Operation {
        return WorkManager.getInstance(context).cancelAllWork()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Cancelling first keeps the logout request, which is enqueued next, out of the work this
        // call cancels; its result is not waited on.
        workManager?.cancelAllWork()?.result
        val future = workManager?.enqueue(OneTimeWorkRequest.Builder(LogoutWork::class.java)
                .setInputData(Data.Builder().putString("session", session)
                        .putString("id", id).build()).build())?.result
        try {
            // Waits up to 3 seconds only for the enqueue operation to finish, not for LogoutWork
            // to run; failures and timeouts are printed and ignored.
            val result = future?.get(3, TimeUnit.SECONDS)
            println(result)
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
    }

    @Keep
    fun startWatch(context: Context, lifecycleOwner: LifecycleOwner): LiveData<Any> {
        val data = MutableLiveData<Any>()
        val sharedPreferences = context.getSharedPreferences(context.packageName + "_preferences",
                Context.MODE_PRIVATE)
        // A missing session becomes an empty string, while a missing ztId keeps the current id.
        session = sharedPreferences.getString("session", "")!!
        id = sharedPreferences.getString("ztId", id)!!
        // The builder takes the 15-minute minimum, and fixIntervalTime then replaces it with
        // breathClock minutes, which default to 10.
        val watchDogRequest = PeriodicWorkRequest.Builder(WatchDogWorker::class.java, 15, TimeUnit.MINUTES).apply {
            setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
            addTag("watchDog")
            setInitialDelay(1, TimeUnit.MINUTES)
            setInputData(Data.Builder().putString("session", session).build())
        }.build()
        val workInfo = watchDogRequest.id
        Log.e("workInfo", workInfo.toString())
        val clock = sharedPreferences.getInt("breathClock", 10)
        fixIntervalTime(watchDogRequest, clock)
        workManager = WorkManager.getInstance(context)
        // The request id exists before enqueueing, so the observer attaches first; each non-null
        // update pushes the progress map.
        workManager!!.getWorkInfoByIdLiveData(workInfo).observe(lifecycleOwner) { if (it != null) data.setValue(it.progress.keyValueMap) }
        // Enqueue is not unique, so each startWatch call adds another periodic request.
        workManager!!.enqueue(watchDogRequest)
        return data
    }

    @Keep
    fun serverLogin(context: Context, password: String): Flow<Boolean> {
        val path = context.getSharedPreferences(context.packageName + "_preferences",
                Context.MODE_PRIVATE).getString("serverAddress", "")!!
        return BreathNet(context, path).serverLogin(true, false, password)
    }
}
