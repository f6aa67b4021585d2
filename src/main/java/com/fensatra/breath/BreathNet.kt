package com.fensatra.breath

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.annotation.Keep
import androidx.core.content.edit
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import app.gsonconverter.GsonConverterFactory
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.NoSuchElementException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Wraps a Retrofit ServerAuthApi whose requests are all signed by the client below, and chains
 * token fetch, account-set lookup and login into Flows; persisted state lives in the app's
 * default-named SharedPreferences.
 */
class BreathNet(private val context: Context, private val remote: String) {
    private var debug = false

    private val preferences: SharedPreferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    /**
     * Starts as the saved "token" ("" when absent); getServerToken overwrites it in memory, and
     * the interceptor reads it on every request, so later requests sign with the newest value.
     */
    var token: String? = preferences.getString("token", "")

    private val defaultUser = User(1, "", 2, 0, false, "", false, 0, "", false)

    /**
     * If reading the user from preferences throws, defaultUser (id 1) is used; user.id feeds the
     * staffid header and the signature.
     */
    private val user = runCatching { UserHelper.fromPreference(preferences) }.getOrDefault(defaultUser)

    private val uid = preferences.getString("ZtNumber", "")!!

    /**
     * Case-insensitive match on the package name; selects the getZTList and login variants in
     * serverLogin.
     */
    private val isLite = context.packageName.contains("lite", true)

    /**
     * Built once per instance; the single-thread executor backs OkHttp's Dispatcher, so
     * asynchronous calls execute on that one thread.
     */
    private val client = run {
        val dispatcher = Executors.newSingleThreadExecutor()
        val loggingInterceptor = HttpLoggingInterceptor { message -> Log.e("http", message) }

        // Evaluated once while the client is built, so the level follows debug's value at
        // construction only.
        loggingInterceptor.level = if (debug) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }

        val builder = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .dispatcher(Dispatcher(dispatcher))
                .addInterceptor {
                    // Runs for every request: adds staffid, timestamp and nonce headers, and a
                    // signature when a token is known.
                    val builder = it.request()
                    val url = builder.url
                    val parameterNames = url.queryParameterNames
                    val timestamp = System.currentTimeMillis()
                    // Fresh per request, in the range 0 until Long.MAX_VALUE.
                    val nonce = Random.nextLong(0, Long.MAX_VALUE)

                    val request = builder.newBuilder().apply {
                        header("staffid", user.id.toString())
                        header("timestamp", timestamp.toString())
                        header("nonce", nonce.toString())
                        // Signature: MD5 over salt, timestamp, nonce, staff id, token and all query parameters
                        if (!token.isNullOrEmpty()) {
                            // Concatenation order is fixed: salt, timestamp, nonce, user id,
                            // token, then each query name followed by all its values. Example:
                            // timestamp 1000, nonce 42, id 7, token "t", query a=1&a=2&b=3 gives
                            // salt + "1000427t" + "a12b3".
                            val value = StringBuffer("YOUR_SIGN_SALT").apply {
                                append(timestamp)
                                append(nonce)
                                append(user.id)
                                append(token)
                                if (parameterNames.isNotEmpty()) {
                                    parameterNames.forEach { names ->
                                        val values = url.queryParameterValues(names)
                                        append(names)
                                        values.forEach { value -> append(value) }
                                    }
                                }
                            }.toString()

                            if (debug) Log.e("sign", value)

                            // With a null or empty token no signature header is sent, e.g. on the
                            // first getToken call when nothing is saved.
                            header("signature", md5Builder(value))
                        }
                    }

                    it.proceed(request.build())
                }
                .addInterceptor(loggingInterceptor)

        return@run builder.build()
    }

    /**
     * Declared after client because buildServerAuthApi reads it during construction; remote is
     * expected as host[:port], since Retrofit rejects a base URL whose path does not end in "/".
     */
    val serverAuthApi = buildServerAuthApi("http://$remote")

    private fun buildServerAuthApi(remote: String): ServerAuthApi {
        return Retrofit.Builder()
                .client(client)
                .baseUrl(remote)
                .addCallAdapterFactory(FlowCallAdapterFactory)
                .addConverterFactory(GsonConverterFactory.createDefault())
                .build().create(ServerAuthApi::class.java)
    }

    @Throws(SocketException::class)
    private fun getIpAddress(): String {
        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration.hasMoreElements()) {
                val enumNetworkAddress = enumeration.nextElement().inetAddresses
                while (enumNetworkAddress.hasMoreElements()) {
                    val address = enumNetworkAddress.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            throw IllegalStateException("查找设备网络连接地址失败:${e.message}")
        }
        throw IllegalStateException("未找到设备网络连接地址")
    }

    /**
     * Fetches a sign token for user.id and stores it in token before emitting it; missing Data or
     * SignToken fails the flow. Persisting it is left to serverLogin.
     */
    private fun getServerToken() = serverAuthApi.getToken(user.id)
            .map {
                token = it.Data?.SignToken ?: throw IllegalStateException("获取令牌失败")
                token!!
            }.flowOn(Dispatchers.IO)

    /**
     * Lowercase hex MD5 of the string's default-charset bytes, always 32 characters on success;
     * returns "" if an exception is caught.
     */
    private fun md5Builder(value: String): String {
        try {
            val messageDigest = MessageDigest.getInstance("MD5")
            messageDigest.update(value.toByteArray())
            val digest = messageDigest.digest()
            val builder = StringBuilder()
            for (b in digest) {
                // Masking turns a signed byte such as -1 into 255 ("ff"); values below 16 get a
                // leading "0", so 10 gives "0a".
                val tmp = b.toInt() and 0xff
                if (tmp < 0x10) builder.append("0")
                builder.append(Integer.toHexString(tmp))
            }
            return builder.toString()
        } catch (nse: NoSuchElementException) {
            nse.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 查询地址信息
     * @param code 编码
     */
    @Keep
    fun queryAddFromCode(code: String): Flow<String> = getServerToken()
            .flatMapLatest { serverAuthApi.queryAddress(code) }
            .map {
                // requestSuccess runs first, then Data is re-serialized so callers get a JSON
                // string; Gson yields "null" when Data is null.
                it.requestSuccess()
                Gson().toJson(it.Data)
            }.flowOn(Dispatchers.IO)

    /**
     * Four stages run in order on IO: get and save the token, resolve and save ztId, log in, then
     * either emit the result or ask the user about a duplicate login. Any failing stage ends the
     * flow with its exception.
     */
    fun serverLogin(checkExit: Boolean, merge: Boolean, password: String): Flow<Boolean> {
        return getServerToken().flatMapLatest {
                    preferences.edit {
                        putString("token", it)
                    }
                    val dbName = preferences.getString("Ztname", "")!!
                    if (isLite) {
                        // The lite call looks up one record by uid and dbName; the full call lists
                        // all records and matches DBName. Either gives "" when nothing is found.
                        serverAuthApi.getZTList(uid, dbName).map { response ->
                            response.Data?.ID ?: ""
                        }
                    } else {
                        serverAuthApi.getZTList()
                                .map { response ->
                                    response.Data?.find { ztInfo -> ztInfo.DBName == dbName }?.ID ?: ""
                                }
                    }
                }.flatMapLatest {
                    preferences.edit {
                        putString("ztId", it)
                    }
                    val userName = preferences.getString("username", "")!!
                    if (isLite) {
                        // getIpAddress may throw here, which fails the whole login flow.
                        serverAuthApi.login(it, userName, password, getIpAddress(), checkExit, merge, uid)
                    } else {
                        serverAuthApi.login(it, userName, password, getIpAddress(), checkExit, merge)
                    }
                }.flatMapLatest {
                    // Capacity 1 lets the single trySend succeed without suspending; each branch
                    // closes the channel so the returned flow completes or fails.
                    val channel = Channel<Boolean>(1)
                    // Confirming re-runs serverLogin with checkExit false and merge true,
                    // forwarding its value or error into this channel; cancelling fails with
                    // IllegalArgumentException. The dialog cannot be dismissed otherwise, so the
                    // flow waits for one button.
                    if (it.Data?.onlineUserRepeart == true) {
                        // The dialog needs the main thread; the rest of the chain runs on IO.
                        withContext(Dispatchers.Main) { AlertDialog.Builder(context)
                                .setTitle("提示")
                                .setMessage("系统检测到当前用户已登录，是否覆盖此前登录的用户？")
                                .setPositiveButton("确定") { _, _ ->
                                    GlobalScope.launch {
                                        serverLogin(false, true, password)
                                                .catch { e -> channel.close(e) }
                                                .collect { s ->
                                                    channel.trySend(s)
                                                    channel.close()
                                                }
                                    }
                                }
                                .setCancelable(false)
                                .setNegativeButton("取消") { _, _ ->
                                    channel.close(IllegalArgumentException("登录已取消"))
                                }.show() }
                    } else {
                        // A missing session fails the flow with the server's ErrMessage, which may
                        // be null.
                        val session = it.Data?.szSession
                        if (session.isNullOrEmpty()) {
                            channel.close(IllegalStateException(it.Data?.ErrMessage))
                        } else {
                            // Saved before the value is emitted, so collectors see the session
                            // already stored.
                            preferences.edit { putString("session", session) }
                            channel.trySend(it.requestSuccess())
                            // Closed so the flow completes after its one value, as in the dialog branch.
                            channel.close()
                        }
                    }
                    // consumeAsFlow can be collected only once, which fits the single collection
                    // by flatMapLatest.
                    channel.consumeAsFlow()
                }.flowOn(Dispatchers.IO)
    }
}
