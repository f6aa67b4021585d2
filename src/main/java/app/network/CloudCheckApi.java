/*
 * Declares two FlowWarp-wrapped GET endpoints: one checks report printing, the other fetches a
 * cloud print token.
 */
package app.network;

import entry.BaseResponse;
import entry.CloudToken;

import flow.FlowWarp;

import retrofit2.http.GET;

public interface CloudCheckApi {
    @GET("ReportDocking/PrintCheck")
    public abstract FlowWarp<BaseResponse> checkPrintReport();

    @GET("DogCheck/GetYunPrintToken")
    public abstract FlowWarp<CloudToken> getCloudPrintToken();
}
