/*
 * Declares a small set of abstract request methods, and every other member is a default method
 * that forwards to one of them unchanged, so an implementation only has to supply the abstract
 * ones. There are two result styles: methods returning a FlowWarp run nothing until the caller
 * subscribes, while methods taking a DataCallback start the request at once and return its Job.
 * Overloads without a uid pass bookUid() as the uid. Cancelling goes through cancelRequest, which
 * both setCallback(null) and cancel use.
 */
package data

import app.network.ApiQueryParams
import app.network.ApiRequest
import app.network.FileRequestBody
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.google.gson.JsonObject
import entry.Authorize
import entry.BaseResponse
import entry.BillImage
import entry.SqlDataResponse
import entry.Token
import flow.FlowWarp
import kotlinx.coroutines.Job
import okhttp3.ResponseBody

/**
 * Runs the server Calls of a screen (see app.network.ApiRepository). The first block holds the
 * requests themselves; the rest are the other names the screens call them by, each handing over
 * to one of them. Where no uid is given, the uid of the open account book is used.
 */
interface DataLoader {

    /**
     * setCallback passes null here, and cancel passes its key on unchanged, so what each key
     * selects is decided by the implementation.
     */
    fun cancelRequest(key: Any?)

    /**
     * The upload method forwards here with the same arguments.
     */
    fun uploadFileWithParams(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    /**
     * addBillImage forwards here.
     */
    fun uploadBill(uid: String, params: BillImage, file: FileRequestBody): FlowWarp<BaseResponse>

    /**
     * Both getToken and getKeyByTel forward here with the same arguments, so they are
     * interchangeable.
     */
    fun loginByTel(tel: String, key: String): FlowWarp<Token>

    /**
     * The download method forwards here.
     */
    fun downloadFile(uid: String, fileType: Int, path: String): FlowWarp<ResponseBody>

    /** list[0] is the Call number, the rest are its parameters. */
    fun sendBatch(listener: DataCallback, list: List<*>, showAnimation: Boolean): Job

    /**
     * No other method in this interface forwards here, so callers reach it only by this name.
     */
    fun updateWithFile(uid: String, params: String, file: FileRequestBody): FlowWarp<BaseResponse>

    /**
     * Kotlin callers may leave out uid and showAnimation, which then become bookUid() and true.
     * Java callers must pass all four arguments. Only the overloads that carry an animation flag,
     * query with four arguments and queryWithOption, forward here.
     */
    fun fetchPageFlow(
        uid: String = bookUid(),
        type: Int,
        params: ApiQueryParams,
        showAnimation: Boolean = true
    ): FlowWarp<SqlDataResponse>

    /**
     * refresh takes no uid or Call number at all.
     */
    fun refresh(): FlowWarp<BaseResponse>

    /**
     * checkCardPassword forwards here, keeping the argument order.
     */
    fun verifyPassword(uid: String, pwd: String, pcd: String, id: String): FlowWarp<BaseResponse>

    /**
     * queryAuthorize forwards here.
     */
    fun queryUser(uid: String): FlowWarp<Authorize>

    /**
     * queryAccounts forwards here, so the bound-phone request also serves as the account lookup.
     */
    fun bindTel(uid: String, tel: String): FlowWarp<SqlDataResponse>

    /**
     * Every method in the Bill2.api section lands here; saveOrder supplies bookUid() as the uid.
     */
    fun updateProfile(uid: String, params: ApiRequest): FlowWarp<JsonObject>

    /**
     * Unlike fetchPageDefault, this replies with a BaseResponse rather than a SqlDataResponse, and
     * no alias forwards to it.
     */
    fun fetchPage(uid: String, filter: Int, params: ApiQueryParams): FlowWarp<BaseResponse>

    /**
     * Every list-taking alias that has no animation flag forwards here.
     */
    fun sendBatchDefault(listener: DataCallback, list: List<*>): Job

    /** objects[0] is the Call number, the rest are its parameters. */
    fun sendVarargs(listener: DataCallback, vararg objects: Any?): Job

    /**
     * The flow aliases without an animation flag forward here. For example, query(5, p) becomes
     * fetchPageDefault(bookUid(), 5, p), where a UID of "A1" and a book "Main" give the uid
     * "A1/Main".
     */
    fun fetchPageDefault(uid: String, i: Int, params: ApiQueryParams): FlowWarp<SqlDataResponse>

    /** Dropping the listener (null) cancels the request still running, so nothing more is delivered. */
    fun setCallback(listener: DataCallback?) {
        // A non-null listener does nothing in this default body; it is neither stored nor checked.
        if (listener == null) cancelRequest(null)
    }

    fun cancel(key: Any?) = cancelRequest(key)

    // PostData.api with a uid: the result as a flow
    fun query(uid: String, call: Int, params: ApiQueryParams) = fetchPageDefault(uid, call, params)

    /**
     * Only this uid overload passes showAnimation through; the three-argument query always uses
     * fetchPageDefault.
     */
    fun query(uid: String, call: Int, params: ApiQueryParams, showAnimation: Boolean) =
        fetchPageFlow(uid, call, params, showAnimation)

    /**
     * request, submit, load and postData with a uid behave exactly like the three-argument query;
     * only the name differs.
     */
    fun request(uid: String, call: Int, params: ApiQueryParams) = fetchPageDefault(uid, call, params)

    fun submit(uid: String, call: Int, params: ApiQueryParams) = fetchPageDefault(uid, call, params)

    fun load(uid: String, call: Int, params: ApiQueryParams) = fetchPageDefault(uid, call, params)

    fun postData(uid: String, call: Int, params: ApiQueryParams) = fetchPageDefault(uid, call, params)

    // PostData.api for the open account book: the result as a flow
    fun query(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    /**
     * This is the flag-carrying form for the open account book; it is named differently so it does
     * not clash with query(uid, call, params) in overload resolution.
     */
    fun queryWithOption(call: Int, params: ApiQueryParams, showAnimation: Boolean) =
        fetchPageFlow(bookUid(), call, params, showAnimation)

    /**
     * From here to querySqlData and postBillData, every alias differs only in name and resolves to
     * fetchPageDefault(bookUid(), call, params).
     */
    fun request(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun postData(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun getData(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun post(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun querySql(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun querySqlData(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun commonSql(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun queryBill(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    fun postBillData(call: Int, params: ApiQueryParams) = fetchPageDefault(bookUid(), call, params)

    // PostData.api, result to a callback; list[0] is the Call number
    fun load(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun fetch(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun query(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun submit(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun request(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun requestData(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun requestList(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun queryList(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun queryOrders(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun loadPage(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun loadDaily(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun loadList(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    fun loadData(listener: DataCallback, list: List<*>) = sendBatchDefault(listener, list)

    /**
     * queryWithParams and queryWarnings are the only list aliases that pass the animation flag on
     * to sendBatch.
     */
    fun queryWithParams(listener: DataCallback, list: List<*>, showAnimation: Boolean) =
        sendBatch(listener, list, showAnimation)

    fun queryWarnings(listener: DataCallback, list: List<*>, showAnimation: Boolean) =
        sendBatch(listener, list, showAnimation)

    // PostData.api, result to a callback; objects[0] is the Call number
    fun load(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    /**
     * The spread operator passes the elements of objects as separate arguments, so objects[0]
     * stays the Call number instead of the whole array arriving as one element. Kotlin resolves a
     * List argument to the list overload rather than to this vararg one.
     */
    fun fetch(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun query(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun request(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun loadData(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun loadList(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun execute(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun fetchList(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun loadBatchGoods(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun loadPermission(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryAccumulated(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryLabels(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryPermission(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryRanking(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryPage(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    fun queryWithCallback(listener: DataCallback, vararg objects: Any?) = sendVarargs(listener, *objects)

    // Bill2.api
    fun postBillData(uid: String, request: ApiRequest) = updateProfile(uid, request)

    /**
     * submitBill, delete and postBillData with a uid send the same request; the name does not
     * change what is sent.
     */
    fun submitBill(uid: String, request: ApiRequest) = updateProfile(uid, request)

    fun delete(uid: String, request: ApiRequest) = updateProfile(uid, request)

    /**
     * This is the only Bill2.api alias without a uid; it uses the open account book.
     */
    fun saveOrder(request: ApiRequest) = updateProfile(bookUid(), request)

    // the other endpoints
    fun upload(uid: String, params: String, file: FileRequestBody) = uploadFileWithParams(uid, params, file)

    fun addBillImage(uid: String, params: BillImage, file: FileRequestBody) = uploadBill(uid, params, file)

    fun download(uid: String, fileType: Int, path: String) = downloadFile(uid, fileType, path)

    /**
     * Both key lookups take the tel and key in the same order as loginByTel.
     */
    fun getToken(tel: String, key: String) = loginByTel(tel, key)

    fun getKeyByTel(tel: String, key: String) = loginByTel(tel, key)

    fun queryAccounts(uid: String, tel: String) = bindTel(uid, tel)

    fun queryAuthorize(uid: String) = queryUser(uid)

    /**
     * The arguments keep their positions: uid, pwd, pcd, id.
     */
    fun checkCardPassword(uid: String, pwd: String, pcd: String, id: String) = verifyPassword(uid, pwd, pcd, id)
}

/** "uid/book name" of the open account book, the UID every request of the book carries. */
private fun bookUid(): String = BaseApplication.getUID() + "/" + BaseApplication.getBookName()
