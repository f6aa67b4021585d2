/*
 * Lets Retrofit service methods return Flow<T> or Flow<Response<T>>: get chooses the body type and
 * mode, and FlowCallAdapter turns each call into a cold flow that runs a clone of the call on
 * Dispatchers.IO every time it is collected.
 */
package com.fensatra.breath

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

object FlowCallAdapterFactory : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        // Returning null lets Retrofit try other factories.
        if (getRawType(returnType) != Flow::class.java) return null
        if (returnType !is ParameterizedType) {
            throw IllegalArgumentException("please set return to Flow<RealType>")
        }
        // Example: Flow<LoginInfo> gives LoginInfo with isBody true, while
        // Flow<Response<LoginInfo>> gives LoginInfo with isBody false.
        val realType = getParameterUpperBound(0, returnType)
        return if (getRawType(realType) == Response::class.java) {
            if (realType is ParameterizedType) {
                val bodyType = getParameterUpperBound(0, realType)
                FlowCallAdapter(bodyType, false)
            } else {
                throw IllegalStateException("please set return to Response<RealType>")
            }
        } else {
            FlowCallAdapter(realType, true)
        }
    }

    class FlowCallAdapter(
        private val type: Type, private val isBody: Boolean
    ) : CallAdapter<Any, Any?> {

        /**
         * 这里可以保证自己提前声明的类型就是最终的返回类型
         */
        override fun responseType(): Type {
            return type
        }

        /**
         * In Response mode, error statuses are emitted rather than thrown; exceptions from execute
         * fail the flow in both modes.
         */
        override fun adapt(call: Call<Any>): Any {
            return flow {
                // Cloning lets each collection send a fresh request, since a Retrofit Call
                // executes only once.
                val response =
                    kotlinx.coroutines.withContext(Dispatchers.IO) { call.clone().execute() }
                // An HTTP error status fails the flow; a null body emits nothing, so the flow
                // completes empty.
                if (this@FlowCallAdapter.isBody) {
                    if (!response.isSuccessful) throw HttpException(response)
                    response.body()?.run { emit(this) }
                } else emit(response)
            }
        }
    }
}
