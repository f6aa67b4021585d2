/*
 * Declares the main server's Retrofit endpoints, each returning a FlowWarp: account info, tokens,
 * passwords, data queries and image uploads. Most calls pass a UID query marked encoded, so
 * Retrofit sends its value without percent-encoding and the slash in "<uid>/<book name>" stays
 * literal. Image uploads take a FileRequestBody, which sends the file as Base64 text. DefaultImpls
 * supplies the default UID for Kotlin-style default-argument calls.
 */
package app.network;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.Authorize;
import entry.BaseResponse;
import entry.BillImage;
import entry.SqlDataResponse;
import entry.Token;

import okhttp3.ResponseBody;

import flow.FlowWarp;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Tag;

import com.google.gson.JsonObject;

public interface NetApis {

    @GET("Test.api")
    FlowWarp<BaseResponse> test();

    @GET("GetFileData.api")
    FlowWarp<okhttp3.ResponseBody> getFileData(@Query(encoded = true, value = "UID") String book, @Query("Call") int call, @Query("Param") String param);

    @GET("Info.api")
    FlowWarp<Authorize> getInfo(@Query("UID") String info);

    @GET("GETKEYBYTEL.API")
    FlowWarp<Token> getKeyByTel(@Query("TEL") String tel, @Query("Key") String key);

    @GET("PassWord.api")
    FlowWarp<BaseResponse> changePassword(@Query(encoded = true, value = "UID") String book, @Query("PassWord") String passWord, @Query("PassCode") String passCode, @Query("id") String id);

    @POST("AddMobPhotos.api")
    public abstract FlowWarp<BaseResponse> addMobPhotos(@Query(encoded = true, value = "UID") String uid, @Query(encoded = true, value = "Param") String param, @Body FileRequestBody fileRequestBody);

    @POST("PostData.api")
    public abstract FlowWarp<SqlDataResponse> postData(@Query(encoded = true, value = "UID") String uid, @Query("Call") int call, @Body ApiQueryParams params, @Tag Boolean flag);

    @POST("PostData.api")
    FlowWarp<SqlDataResponse> postData(@Query(encoded = true, value = "UID") String uid, @Query("Call") int call, @Body ApiQueryParams params);


    @GET("DataOffLine.api")
    FlowWarp<BaseResponse> dataOffLine(@Query(encoded = true, value = "UID") String uid, @Query("Call") int call, @Query("Param") ApiQueryParams params);

    /**
     * The BillImage goes through Retrofit's string conversion as the Param query, while the file
     * goes in the body.
     */
    @POST("addBSImageBill.api")
    FlowWarp<BaseResponse> addBillImage(@Query(encoded = true, value = "UID") String book, @Query("Param") BillImage billImage, @Body FileRequestBody fileRequestBody);

    @GET("ZTlist.api")
    FlowWarp<SqlDataResponse> getZtList(@Query("UID") String book, @Query("TEL") String tel);

    @POST("addBSimage2.api")
    FlowWarp<BaseResponse> addGoodsImage(@Query(encoded = true, value = "UID") String book, @Query(encoded = true, value = "Param") String param, @Body FileRequestBody fileRequestBody);

    /**
     * The fixed header declares a gb2312 charset for the JSON body.
     */
    @POST("Bill2.api")
    @Headers("Content-Type: application/json; charset=gb2312")
    FlowWarp<JsonObject> postBillData(@Query(encoded = true, value = "UID") String book, @Body ApiRequest apiRequest);

    // Fills in the default UID "<uid>/<book name>" when bit 1 of the mask is set
    abstract class DefaultImpls {
        /**
         * A non-null marker means a super call, which this form refuses. With mask 1, a UID of
         * "u1" and a book name of "shop" produce the UID "u1/shop". With mask 0 the given book is
         * used.
         */
        public static FlowWarp addGoodsImage$default(NetApis api, String book, String param, FileRequestBody fileRequestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addGoodsImage");
            }
            return api.addGoodsImage((mask & 1) != 0 ? BaseApplication.getUID() + "/" + BaseApplication.getBookName() : book, param, fileRequestBody);
        }

        public static FlowWarp postBillData$default(NetApis api, String book, ApiRequest apiRequest, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postBillData");
            }
            return api.postBillData((mask & 1) != 0 ? BaseApplication.getUID() + "/" + BaseApplication.getBookName() : book, apiRequest);
        }

        /**
         * Same defaulting for the untagged postData overload.
         */
        public static FlowWarp postData$default(NetApis api, String uid, int call, ApiQueryParams params, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postData");
            }
            return api.postData((mask & 1) != 0 ? BaseApplication.getUID() + "/" + BaseApplication.getBookName() : uid, call, params);
        }

        public static FlowWarp postData$default(NetApis api, String uid, int call, ApiQueryParams params, boolean flag, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postData");
            }
            return api.postData((mask & 1) != 0 ? BaseApplication.getUID() + "/" + BaseApplication.getBookName() : uid, call, params, flag);
        }
    }
}
