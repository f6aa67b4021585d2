/*
 * Runs the session workers WatchDogWorker and LogoutWork directly, without WorkManager, against an
 * ErpServer after a real login through BreathManager. params builds WorkerParameters by hand and
 * captures every progress Data a worker reports. heartbeat starts a WatchDogWorker on the IO
 * dispatcher, waits for its first progress and cancels it. One test logs in twice, accepts the
 * take-over dialog and checks that the first session's heartbeat reports exit while the second's
 * reports success. The other checks that logout makes the heartbeat report exit and that a second
 * logout fails.
 */
package com.fensatra.breath

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.app.AlertDialog
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ErpServer
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors

/** The platform session's workers against the platform stand-in: take-over, heartbeat, logout. */
@RunWith(RobolectricTestRunner::class)
class BreathWorkTest {
    private lateinit var server: ErpServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = ErpServer.start(0)
        // A set-up activity serves as the context for preferences, the login's dialog and both
        // workers.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        prefs().edit().putString("serverAddress", server.address()).putString("Ztname", "华盛商贸")
            .putString("ZtNumber", "C880001").putString("username", "admin")
            .putString("user", """{"id":1,"empName":"王明","empId":1,"groupId":1,"stop":false,"groupName":"总部","multiCoin":false,"departId":1,"departName":"总经办","branchSupport":false}""")
            .commit()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The default preferences file that setUp fills and that login and the logout input read back.
     */
    private fun prefs() = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * The progress updater appends each reported Data to the given list and returns an already
     * completed future. The foreground updater only completes, so neither call makes the worker
     * wait.
     */
    private fun params(input: Data, progress: MutableList<Data>): WorkerParameters {
        // Each call gets its own single-thread executor, used directly and as the backing of the
        // task executor.
        val ex = Executors.newSingleThreadExecutor()
        return WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, ex,
            WorkManagerTaskExecutor(ex), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, d -> progress.add(d); SettableFuture.create<Void>().also { it.set(null) } },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().also { it.set(null) } })
    }

    /** Runs one heartbeat until it reports its progress (the worker then holds it 30 s), and returns that. */
    private fun heartbeat(session: String): Data {
        // Synchronized because the progress updater adds from a worker thread while this thread
        // polls isEmpty.
        val progress = Collections.synchronizedList(mutableListOf<Data>())
        val dog = WatchDogWorker(activity, params(Data.Builder().putString("session", session).build(), progress))
        val job = GlobalScope.async(Dispatchers.IO) { dog.doWork() }
        // Waits at most 20 s; if no progress arrives, progress.first() below throws
        // NoSuchElementException and the test fails.
        val end = System.currentTimeMillis() + 20000
        while (progress.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Cancelling right after the first progress spares the test the rest of the worker's run.
        job.cancel()
        return progress.first()
    }

    private fun login(): String {
        // The flow must emit exactly one true; the session the login stored is returned.
        assertEquals(listOf(true), runBlocking { BreathManager().serverLogin(activity, "admin123").toList() })
        return prefs().getString("session", "")!!
    }

    @Test
    fun aSecondLoginAsksToTakeOverAndTheOldSessionLosesItsHeartbeat() {
        val first = login()
        // A fresh login's heartbeat reports success before any take-over.
        assertEquals(true, heartbeat(first).keyValueMap["success"])
        // Runs on IO so this thread can keep driving the main looper, where the second login's
        // take-over dialog is shown and answered.
        val job = GlobalScope.async(Dispatchers.IO) { BreathManager().serverLogin(activity, "admin123").toList() }
        var clicked = false
        while (!job.isCompleted) {
            // Drains the main looper each turn so work posted there, including showing the dialog,
            // gets to run.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (!clicked && dialog != null && dialog.isShowing) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                clicked = true
            }
            Thread.sleep(20)
        }
        assertTrue(clicked)
        assertEquals(listOf(true), runBlocking { job.await() })
        val second = prefs().getString("session", "")!!
        // The take-over stores a new session over the first, so the two strings differ.
        assertNotEquals(first, second)
        // The replaced session's heartbeat now carries exit and the server's message instead of
        // success.
        val dead = heartbeat(first).keyValueMap
        assertEquals(true, dead["exit"])
        assertEquals("会话已失效，请重新登录", dead["msg"])
        assertEquals(true, heartbeat(second).keyValueMap["success"])
    }

    @Test
    fun logoutEndsTheSession() {
        val session = login()
        // The logout input carries the session and the ztId that login stored.
        val out = LogoutWork(activity, params(Data.Builder().putString("session", session)
            .putString("id", prefs().getString("ztId", "")).build(), mutableListOf()))
        assertTrue(runBlocking { out.doWork() } is ListenableWorker.Result.Success)
        assertEquals(true, heartbeat(session).keyValueMap["exit"])
        // A second logout of the same session fails.
        val again = LogoutWork(activity, params(Data.Builder().putString("session", session)
            .putString("id", prefs().getString("ztId", "")).build(), mutableListOf()))
        // A fresh worker with the same input returns Failure once the session has ended.
        assertTrue(runBlocking { again.doWork() } is ListenableWorker.Result.Failure)
    }
}
