/*
 * Tests BreathManager.serverLogin against an ErpServer started for each test and stopped after it.
 * Each test first writes the server address, account names and a JSON user record into the app's
 * default shared preferences file. A correct password makes the flow emit a single true and leaves
 * a ztId of "1" and a non-empty session in the same file. A wrong password ends the flow with an
 * exception carrying the server's error text.
 */
package com.fensatra.breath

import android.app.Application
import android.content.Context
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.ErpServer

/** The platform session login against the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BreathManagerTest {
    private lateinit var server: ErpServer
    private lateinit var context: Context

    @Before
    fun setUp() {
        server = ErpServer.start(0)
        context = RuntimeEnvironment.getApplication()
        // packageName + "_preferences" is the file PreferenceManager.getDefaultSharedPreferences
        // uses, so code reading default preferences sees these values.
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putString("serverAddress", server.address()).putString("Ztname", "华盛商贸")
            .putString("ZtNumber", "C880001").putString("username", "admin")
            .putString("user", """{"id":1,"empName":"王明","empId":1,"groupId":1,"stop":false,"groupName":"总部","multiCoin":false,"departId":1,"departName":"总经办","branchSupport":false}""")
            .commit()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun serverLoginKeepsTheSession() {
        // toList collects the whole flow, so the equality also proves that no value follows the
        // single true.
        assertEquals(listOf(true), runBlocking { BreathManager().serverLogin(context, "admin123").toList() })
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        // The "" default makes a missing ztId fail the equality rather than throw.
        assertEquals("1", prefs.getString("ztId", ""))
        assertTrue(prefs.getString("session", "")!!.isNotEmpty())
    }

    @Test
    fun serverLoginRefusesAWrongPassword() {
        // runCatching keeps the thrown exception. If the login succeeded, exceptionOrNull gives
        // null and the message assertion fails against null.
        val error = runCatching { runBlocking { BreathManager().serverLogin(context, "bad").toList() } }.exceptionOrNull()
        assertEquals("用户名或密码错误", error?.message)
    }
}
