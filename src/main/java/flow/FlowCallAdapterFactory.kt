/*
 * Lets Retrofit service methods return FlowWarp. The factory accepts only a parameterized FlowWarp
 * return type and builds a FlowCallAdapter for its type argument. With FlowWarp<Response<T>>, the
 * flow emits the whole Response, even for error statuses. Any other FlowWarp<T> emits only the
 * body. Each collection clones the call and runs it synchronously on Dispatchers.IO.
 */
package flow

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit

object FlowCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try the other registered factories for any other return
        // type.
        if (getRawType(returnType) != FlowWarp::class.java) {
            return null
        }
        if (returnType !is ParameterizedType) {
            throw IllegalArgumentException("please set return to Flow<RealType>")
        }

        return returnType.let {
            val type = getParameterUpperBound(0, it)
            if (getRawType(type) == Response::class.java) {
                if (type !is ParameterizedType) {
                    throw IllegalStateException("please set return to Response<RealType>")
                }
                // For Response<T>, T is the type Retrofit converts, and isBody false makes the
                // flow emit the Response itself.
                FlowCallAdapter(getParameterUpperBound(0, type), false)
            } else {
                FlowCallAdapter(type, true)
            }
        }
    }

    class FlowCallAdapter(private val type: Type, private val isBody: Boolean) : CallAdapter<Any, Any> {
        override fun adapt(call: Call<Any>): Any = FlowWarp(flow {
            val res = withContext(Dispatchers.IO) {
                // clone() gives each collection of the flow a fresh call, because a Retrofit Call
                // can be executed only once.
                call.clone().execute()
            }
            if (isBody) {
                // An HTTP error status fails the flow; a null body emits nothing, so the flow
                // completes without a value.
                if (!res.isSuccessful) throw HttpException(res)
                res.body()?.let { emit(it) }
            } else {
                emit(res)
            }
        })

        override fun responseType(): Type = type
    }
}
