package com.fensatra.t1fxzyb.activity

import android.content.Context
import app.network.NetApiHolder
import app.util.ModeFlags
import app.util.PrefsHelper
import com.fensatra.breath.BreathNet
import entry.BaseResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.single

/**
 * Checks the servers typed on the server settings screen before they are saved: the phone server
 * ("host:port") must answer Test.api and the platform server must hand out a token. Each server
 * that answered is written where the rest of the app reads it: "neturladd" for the phone server,
 * "serverAddress" for the platform. Every flow emits one response, or fails with the reason.
 */
object AddressService {

    /**
     * Only the platform server is given (no phone server typed).
     */
    fun fetchByAddress(context: Context, address: String): Flow<BaseResponse> = checkPlatform(context, address)

    /**
     * The phone server [name] first, then the platform server [address]; in mode two there is no
     * platform, so the phone server's answer is the result.
     */
    fun fetchByNameAndAddress(context: Context, name: String, address: String): Flow<BaseResponse> = flow {
        val response = checkPhoneServer(context, name).single()
        emit(if (ModeFlags.isModeTwo()) response else checkPlatform(context, address).single())
    }

    private fun checkPhoneServer(context: Context, address: String): Flow<BaseResponse> =
        NetApiHolder.createNetApis("http://$address/").test().map {
            it.requireSuccess()
            PrefsHelper.put(context, "neturladd", address)
            NetApiHolder.INSTANCE.setBaseUrl("http://$address/")
            it
        }

    private fun checkPlatform(context: Context, address: String): Flow<BaseResponse> =
        BreathNet(context, address).serverAuthApi.getToken().map {
            it.requestSuccess()
            PrefsHelper.put(context, "serverAddress", address)
            BaseResponse().apply {
                success = 1
                Result = it.info
            }
        }
}
