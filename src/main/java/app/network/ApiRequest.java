package app.network;

import android.os.Bundle;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.json.JSONObject;

import app.order.OrderSummary;

/**
 * Body of Bill2.api: the bill held in a Bundle, sent as the JSON that its OrderSummary builds.
 * The summary is built when the request is made, so a bill that fails its checks throws here with
 * the reason for the user, before anything is sent.
 */
@JsonAdapter(ApiRequest.BodyAdapter.class)
public final class ApiRequest {
    private final JSONObject body;
    private final Bundle bundle;

    public ApiRequest(Bundle bundle) {
        this.body = OrderSummary.factory.create(bundle).toJson();
        this.bundle = bundle;
    }

    /** The bill itself, for a bill kept on the device instead of being sent (OfflinePriceSource). */
    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Writes the built JSON object as it stands.
     */
    static final class BodyAdapter extends TypeAdapter<ApiRequest> {
        @Override
        public void write(JsonWriter out, ApiRequest value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value.body.toString());
            }
        }

        @Override
        public ApiRequest read(JsonReader in) {
            throw new UnsupportedOperationException("ApiRequest is only sent, never read");
        }
    }
}
