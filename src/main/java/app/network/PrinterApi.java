/*
 * Declares a cloud printer service's endpoints and builds its Retrofit client. Status and info
 * lookups send app id, access token and device id as query parameters. Binding, unbinding, bind
 * checks and printing send them as form fields. The access token lives in a static field of
 * PrinterApiProvider, and DefaultImpls reads it at call time, so setAccessToken must run before
 * default-argument calls or an empty token is sent. createApi builds a fresh client on every call.
 */
package app.network;

import com.google.gson.GsonBuilder;

import entry.BaseResponseFactory;
import entry.CloudBaseResponse;
import entry.PrintTaskResponse;
import entry.PrinterInfo;
import entry.PrinterStatus;

import flow.FlowCallAdapterFactory;
import flow.FlowWarp;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import app.gsonconverter.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PrinterApi {
    /**
     * GET with query parameters; the response wraps a PrinterStatus in CloudBaseResponse.
     */
    @GET("QueryPrinterStatus")
    public abstract FlowWarp<CloudBaseResponse<PrinterStatus>> queryPrinterStatus(@Query("app_id") String appId, @Query("access_token") String accessToken, @Query("device_id") String deviceId);

    @POST("CheckPrinterEnableBind")
    @FormUrlEncoded
    FlowWarp<CloudBaseResponse<String>> isPrinterBound(@Field("app_id") String appId, @Field("access_token") String accessToken, @Field("device_id") String deviceId);

    @POST("UnBindPrinter")
    @FormUrlEncoded
    FlowWarp<CloudBaseResponse<String>> unbindPrinter(@Field("app_id") String appId, @Field("access_token") String accessToken, @Field("device_id") String deviceId);

    /**
     * DefaultImpls gives defaults for copies, file type, paper type and timeout, but not for paper
     * width or content.
     */
    @POST("PrintFile")
    @FormUrlEncoded
    FlowWarp<PrintTaskResponse> printFile(
            @Field("app_id") String appId,
            @Field("access_token") String accessToken,
            @Field("device_ids") String deviceIds,
            @Field("copies") int copies,
            @Field("cus_orderid") String cusOrderId,
            @Field("file_type") int fileType,
            @Field("paper_type") int paperType,
            @Field("time_out") int timeOut,
            @Field("paper_width") int paperWidth,
            @Field("bill_content") String billContent
    );

    /**
     * Same query-parameter shape as queryPrinterStatus, returning PrinterInfo instead.
     */
    @GET("QueryPrinterInfo")
    public abstract FlowWarp<CloudBaseResponse<PrinterInfo>> queryPrinterInfo(@Query("app_id") String appId, @Query("access_token") String accessToken, @Query("device_id") String deviceId);

    @POST("BindPrinter")
    @FormUrlEncoded
    FlowWarp<CloudBaseResponse<String>> bindPrinter(@Field("app_id") String appId, @Field("access_token") String accessToken, @Field("device_codes") String deviceCodes);

    // Fills in default arguments: bit 1 app id, bit 2 access token, further bits as marked per method
    abstract class DefaultImpls {
        /**
         * A non-null marker means a super call and is refused. Bit 1 sends the fixed app id
         * string, and bit 2 sends the provider's current token.
         */
        public static FlowWarp bindPrinter$default(PrinterApi api, String appId, String accessToken, String deviceCodes, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: bindPrinter");
            }
            return api.bindPrinter((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceCodes);
        }

        public static FlowWarp isPrinterBound$default(PrinterApi api, String appId, String accessToken, String deviceId, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: isPrinterBound");
            }
            return api.isPrinterBound((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceId);
        }

        /**
         * Mask bits follow parameter positions: 1 appId, 2 accessToken, 4 deviceIds, 8 copies,
         * 0x10 cusOrderId, 0x20 fileType, 0x40 paperType, 0x80 timeOut; only bits that have a
         * default are checked. Mask 0xEB (235 = 1+2+8+0x20+0x40+0x80) sends the default app id and
         * token, 1 copy, file type 2, paper type 3 and timeout 600.
         */
        public static FlowWarp printFile$default(PrinterApi api, String appId, String accessToken, String deviceIds, int copies, String cusOrderId, int fileType, int paperType, int timeOut,
                int paperWidth, String billContent, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: printFile");
            }
            return api.printFile((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceIds,
                    (mask & 8) != 0 ? 1 : copies, cusOrderId, (mask & 0x20) != 0 ? 2 : fileType, (mask & 0x40) != 0 ? 3 : paperType,
                    (mask & 0x80) != 0 ? 600 : timeOut, paperWidth, billContent);
        }

        public static FlowWarp queryPrinterInfo$default(PrinterApi api, String appId, String accessToken, String deviceId, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: queryPrinterInfo");
            }
            return api.queryPrinterInfo((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceId);
        }

        public static FlowWarp queryPrinterStatus$default(PrinterApi api, String appId, String accessToken, String deviceId, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: queryPrinterStatus");
            }
            return api.queryPrinterStatus((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceId);
        }

        public static FlowWarp unbindPrinter$default(PrinterApi api, String appId, String accessToken, String deviceId, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unbindPrinter");
            }
            return api.unbindPrinter((mask & 1) != 0 ? "YOUR_APP_ID" : appId, (mask & 2) != 0 ? PrinterApiProvider.INSTANCE.getAccessToken() : accessToken, deviceId);
        }
    }

    /**
     * Keeps the shared access token, which starts as an empty string, and builds PrinterApi
     * instances.
     */
    public static final class PrinterApiProvider {
        public static final PrinterApiProvider INSTANCE = new PrinterApiProvider();
        private static String accessToken = "";

        public final PrinterApi createApi() {
            // Timeouts are 30 s to connect, 60 s to write, 90 s to read, and 60 s for the whole
            // call. The call timeout caps the entire call, so it ends a call before the 90 s read
            // timeout can be reached.
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).callTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS);
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // Logging is fixed at NONE, so the interceptor logs nothing.
            loggingInterceptor.level(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient build = builder.addInterceptor(loggingInterceptor).build();
            // The base URL is read from BaseApplication.getCloudPrintUrl() when createApi runs,
            // and Gson is built with BaseResponseFactory registered as a type adapter factory.
            Object create = new Retrofit.Builder().baseUrl(com.fensatra.t1fxzyb.activity.BaseApplication.getCloudPrintUrl()).addConverterFactory(GsonConverterFactory.create(new GsonBuilder().registerTypeAdapterFactory(new BaseResponseFactory()).create())).addCallAdapterFactory(FlowCallAdapterFactory.INSTANCE).client(build).build().create(PrinterApi.class);
            Intrinsics.checkNotNullExpressionValue(create, "Builder().baseUrl(\"https\u2026markCloudApi::class.java)");
            return (PrinterApi) create;
        }

        /**
         * Every later default-argument call through DefaultImpls sends this value as the access
         * token.
         */
        public final void setAccessToken(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            accessToken = str;
        }

        private PrinterApiProvider() {
        }

        public final String getAccessToken() {
            return accessToken;
        }
    }
}
