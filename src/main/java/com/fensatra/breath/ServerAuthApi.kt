/*
 * Retrofit interface for the server's WebApi endpoints, where every call returns a Flow of
 * BaseServerResponse around a typed payload. Several calls come as a plain and a SAAS pair, the
 * SAAS one taking extra query parameters such as ztid or CustCode. Session-bound calls send the
 * session as szSession.
 */
package com.fensatra.breath

import kotlinx.coroutines.flow.Flow
import retrofit2.http.GET
import retrofit2.http.Query

interface ServerAuthApi {

    @GET("WebApi/LoginOut")
    fun logout(@Query("szSession") ticket: String) : Flow<BaseServerResponse<BreathInfo>>

    /**
     * LogoutWork picks this overload for lite packages and the single-argument one otherwise.
     */
    @GET("WebApi/LoginOutSAAS")
    fun logout(@Query("ztid") ztid: String, @Query("szSession") ticket: String) : Flow<BaseServerResponse<BreathInfo>>

    /**
     * check and merge are sent as IsCheckRepeatLoginUser and IsMergeRepeatLoginUser.
     */
    @GET("WebApi/Login")
    fun login(
        @Query("ztid") ztid: String,
        @Query("username") username: String,
        @Query("pwd") password: String,
        @Query("Ip") ip: String,
        @Query("IsCheckRepeatLoginUser") check: Boolean,
        @Query("IsMergeRepeatLoginUser") merge: Boolean
        ) : Flow<BaseServerResponse<LoginInfo>>

    @GET("WebApi/LoginSAAS")
    fun login(
        @Query("ztid") ztid: String,
        @Query("username") username: String,
        @Query("pwd") password: String,
        @Query("Ip") ip: String,
        @Query("IsCheckRepeatLoginUser") check: Boolean,
        @Query("IsMergeRepeatLoginUser") merge: Boolean,
        @Query("CustCode") customer: String
    ) : Flow<BaseServerResponse<LoginInfo>>

    @GET("WebApi/DogHeart")
    fun watchDog(@Query("szSession") ss: String) : Flow<BaseServerResponse<BreathInfo>>

    @GET("WebApi/GetZTList")
    fun getZTList() : Flow<BaseServerResponse<List<ZtInfo>>>

    /**
     * Unlike the plain variant, this returns a single ZtInfo, not a list.
     */
    @GET("WebApi/GetZTListSAAS")
    fun getZTList(@Query("mobile") mobile: String, @Query("dbname") dbname: String) : Flow<BaseServerResponse<ZtInfo>>

    /**
     * Called with no argument, staffId goes out as 1.
     */
    @GET("WebApi/GetToken")
    fun getToken(@Query("staffId") id: Int = 1) : Flow<BaseServerResponse<TokenData>>

    @GET("WebApi/IsOnLine")
    fun isLogin(@Query("szSession") session: String) : Flow<BaseServerResponse<OnlineState>>

    @GET("WebApi/GetCustomerDB")
    fun queryAddress(@Query("custcode") id: String) : Flow<BaseServerResponse<AddressInfo>>
}
