package app.network

import android.content.res.Resources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.withCreated
import app.util.AppUtils
import app.util.DataCodec
import entry.BaseResponse
import entry.BillImage
import flow.EnvProvider
import flow.FlowWarp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.util.LruCache
import com.google.gson.JsonObject
import data.DataCallback
import data.DataLoader
import entry.Authorize
import entry.SqlDataResponse
import entry.Token
import okhttp3.ResponseBody

open class ApiRepository : DataLoader {
    /**
     * Must be assigned before any request, because every resource and lifecycle access reads it.
     */
    lateinit var envProvider: EnvProvider
    protected var lastKey: String = ""
    protected val disposableSet: LruCache<String, Job> = LruCache(32)

    protected val innerResources: Resources
        get() = this.envProvider.getInnerResources()

    protected val innerLifecycle: Lifecycle
        get() = this.envProvider.getInnerLifecycle()

    /**
     * Cancels a previously started request.
     *
     * Cancels the request stored under the provided key, or the last started request when the key is null.
     *
     * @param key The key of the request meant to be cancelled, or null to cancel the last started request.
     */
    override fun cancelRequest(key: Any?) {
        synchronized(this) {
            // A null key falls back to the key of the most recent runRequest.
            val str = (key ?: this.lastKey)
            if (str != null) {
                disposableSet.remove(str.toString())?.cancel("cancel")
            }
        }
    }

    override fun uploadFileWithParams(
        uid: String,
        params: String,
        file: FileRequestBody
    ): FlowWarp<BaseResponse> {
        return dispatchThread(NetApiHolder.netApis.addMobPhotos(uid, params, file))
    }

    override fun uploadBill(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse> {
        return dispatchThread(NetApiHolder.netApis.addBillImage(uid, params, file))
    }

    override fun loginByTel(tel: String, key: String): FlowWarp<Token> {
        return dispatchThread(NetApiHolder.netApis.getKeyByTel(tel, key))
    }

    override fun downloadFile(uid: String, fileType: Int, path: String): FlowWarp<ResponseBody> {
        return dispatchThread(NetApiHolder.netApis.getFileData(uid, fileType, path))
    }


    override fun sendBatch(
        listener: DataCallback,
        list: List<*>,
        showAnimation: Boolean
    ): Job {
        // list[0] holds the type and the rest are params. An empty list throws
        // IndexOutOfBoundsException.
        return this.runRequest(
            listener = listener,
            showAnimation = showAnimation,
            type = AppUtils.toInt(list[0]),
            params = ApiQueryParams(params = list.subList(1, list.size))
        )
    }

    override fun updateWithFile(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse> {
        return dispatchThread(NetApiHolder.netApis.addGoodsImage(uid, params, file))
    }

    override fun fetchPageFlow(
        uid: String,
        type: Int,
        params: ApiQueryParams,
        showAnimation: Boolean
    ): FlowWarp<SqlDataResponse> {
        return dispatchThread(NetApiHolder.netApis.postData(uid, type, params), showAnimation)
    }

    override fun refresh(): FlowWarp<BaseResponse> {
        return dispatchThread(NetApiHolder.netApis.test())
    }

    override fun verifyPassword(
        uid: String,
        pwd: String,
        pcd: String,
        id: String
    ): FlowWarp<BaseResponse> {
        // The entered pwd is decoded and compared with pcd. uid and id are not used.
        return FlowWarp.just(pwd).map { input ->
            checkPassword(
                pcd,
                input
            )
        }
    }

    override fun queryUser(uid: String): FlowWarp<Authorize> {
        return dispatchThread(NetApiHolder.netApis.getInfo(uid))
    }

    override fun bindTel(uid: String, tel: String): FlowWarp<SqlDataResponse> {
        return dispatchThread(NetApiHolder.netApis.getZtList(uid, tel))
    }

    override fun updateProfile(uid: String, params: ApiRequest): FlowWarp<JsonObject> {
        return dispatchThread(NetApiHolder.netApis.postBillData(uid, params))
    }

    override fun fetchPage(uid: String, filter: Int, params: ApiQueryParams): FlowWarp<BaseResponse> {
        // Returned without dispatchThread, so this flow has no retry and no animation.
        return NetApiHolder.netApis.dataOffLine(uid, filter, params)
    }

    override fun sendBatchDefault(listener: DataCallback, list: List<*>): Job {
        return this.runRequest(
            listener = listener,
            showAnimation = true,
            type = AppUtils.toInt(list[0]),
            params = ApiQueryParams(params = list.subList(1, list.size))
        )
    }

    override fun sendVarargs(listener: DataCallback, vararg objects: Any?): Job {
        return this.runRequest(
            listener = listener,
            showAnimation = true,
            type = AppUtils.toInt(objects[0]),
            params = ApiQueryParams(params = *objects.sliceArray(1..objects.lastIndex))
        )
    }

    /**
     * Delegates to fetchPageFlow with showAnimation set to true.
     *
     * @param uid The user identifier.
     * @param i The request identifier or operation type.
     * @param params The request parameters.
     * @return A FlowWarp that can be subscribed to for getting the response data.
     */
    override fun fetchPageDefault(uid: String, i: Int, params: ApiQueryParams): FlowWarp<SqlDataResponse> {
        return this.fetchPageFlow(uid, i, params, true)
    }

    /**
     * Launches a request in the lifecycle scope and delivers the response to the listener.
     * A running request with the same key is cancelled.
     *
     * @param listener Receives the response data or the error. Cannot be null.
     * @param showAnimation Flag to determine whether an animation should be shown during the request.
     * @param type Request type, also appended to the request key.
     * @param params The request parameters. Cannot be null.
     * @return The launched job.
     */
    protected open fun runRequest(
        listener: DataCallback,
        showAnimation: Boolean,
        type: Int,
        params: ApiQueryParams
    ): Job {

        // The key joins serialized params and type. For example, type 7 is appended after the
        // serialized params text.
        val s = "${params.serialize(false)}${type}"
        // Set before launching so that cancelRequest(null) targets this request.
        this.lastKey = s

        val job = innerLifecycle.coroutineScope.launch {
            // The block runs once the lifecycle is at least CREATED.
            innerLifecycle.withCreated {
                fetchPageFlow(
                    type = type,
                    params = params,
                    showAnimation = showAnimation
                ).toFlow()
            }
                .catch { error ->
                    listener.onError(error.message, error as? java.lang.Exception)
                }
                .collect { response ->
                    try {
                        listener.onDataLoaded(response.toMapList(), response.keywords, response.isEmpty)
                    } catch (throwable: Throwable) {
                        listener.onError(throwable.message, throwable as? java.lang.Exception)
                    }
                }
        }
        disposableSet.put(s, job)?.cancel("repeat")
        return job
    }

    /**
     * Wraps a FlowWarp with retry and animation management.
     *
     * @param flowWarp The FlowWarp to be wrapped.
     * @param showAnimation boolean flag indicating whether to show animation while loading.
     * @return A new FlowWarp that retries up to 3 times and controls the animation.
     */
    protected fun <T> dispatchThread(flowWarp: FlowWarp<T>, showAnimation: Boolean = true): FlowWarp<T> {
        // onStart and onCompletion sit after retry(3), so the animation is shown and dismissed
        // once per collection, not once per attempt.
        return FlowWarp.wrap(flowWarp.retry(3L)
            .onStart {
                if (showAnimation) {
                    // Switches to the main dispatcher so the animation is shown from the main
                    // thread whatever dispatcher collects the flow.
                    withContext(Dispatchers.Main) {
                        this@ApiRepository.envProvider.showAnimation()
                    }
                }
            }
            .onCompletion {
                if (showAnimation) {
                    withContext(Dispatchers.Main) {
                        this@ApiRepository.envProvider.dismissAnimation()
                    }
                }
            }
        )
    }

    companion object {
        /**
         * Checks if the input password matches the secret after decoding.
         */
        private fun checkPassword(pcd: String, s: String): BaseResponse {
            val decodedData = DataCodec.INSTANCE.decode(s)
            return BaseResponse().apply {
                // Only an exact match sets success to 1. Otherwise only Result is set and success
                // keeps its default.
                if (decodedData == pcd) {
                    success = 1
                } else {
                    Result = "密码错误"
                }
            }
        }
    }
}
