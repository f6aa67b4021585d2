/*
 * Holds the parameters of a cloud print request and turns them into a URL-style query prefix. The
 * constructor builds the query once, in a fixed order: app id, access token, device ids, copies,
 * order id, an optional paper-height pair, then each custom entry. The query ends with
 * bill_content= and an empty value. As a ValueSupplier, supply does not read the element's content
 * and returns the UTF-8 bytes of that prefix. equals, hashCode and toString cover the seven
 * constructor values, not the derived query.
 */
package printing;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import printer.BytesItem;
import printer.Element;
import printer.ValueSupplier;

public final class CloudPrinterArgs implements ValueSupplier {

    private final String device;
    private final String orderNo;
    private final String token;
    private final String id;
    private final int times;
    private final Integer height;
    private final Map<String, String> customs;

    private final String query;

    public CloudPrinterArgs(@NotNull String device, @NotNull String orderNo, @NotNull String token,
            @NotNull String id, int times, @Nullable Integer height, @NotNull Map<String, String> customs) {

        Intrinsics.checkNotNullParameter(device, "device");
        Intrinsics.checkNotNullParameter(orderNo, "orderNo");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(customs, "customs");

        this.device = device;
        this.orderNo = orderNo;
        this.token = token;
        this.id = id;
        this.times = times;
        this.height = height;
        this.customs = customs;

        // Custom entries are appended in the map's iteration order with no escaping. For example,
        // {"a":"1"} adds "&a=1".
        StringBuilder custom = new StringBuilder();
        for (Map.Entry<String, String> entry : customs.entrySet()) {
            custom.append('&');
            custom.append(entry.getKey());
            custom.append('=');
            custom.append(entry.getValue());
            Intrinsics.checkNotNullExpressionValue(custom, "sb.append('&').append(e.\u2026pend('=').append(e.value)");
        }

        // Example: id "A", token "T", device "D", times 2, orderNo "N", height 50 and no customs
        // give
        // app_id=A&access_token=T&device_ids=D&copies=2&cus_orderid=N&paper_type=3&paper_height=50&bill_content=.
        // A null height leaves out both paper parameters.
        query = "app_id="
                + id
                + "&access_token="
                + token
                + "&device_ids="
                + device
                + "&copies="
                + times
                + "&cus_orderid="
                + orderNo
                + (height == null  ? "" : "&paper_type=3&paper_height=" + height)
                + custom
                + "&bill_content=";

    }


    /**
     * desc is only checked for null and its content is never read. Each call returns a new byte
     * array holding the same query.
     */
    public byte[] encode(BytesItem desc) {
        Intrinsics.checkNotNullParameter(desc, "t");
        byte[] bytes = query.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    /**
     * Default-argument constructor. Bits 8, 16, 32 and 64 replace id with a placeholder app id,
     * times with 1, height with null and customs with an empty map. device, orderNo and token have
     * no defaults, and marker is not read.
     */
    public CloudPrinterArgs(String device, String orderNo, String token, String id, int times, Integer height, Map customs, int mask, DefaultConstructorMarker marker) {
        this(device, orderNo, token, (mask & 8) != 0 ? "YOUR_APP_ID" : id, (mask & 16) != 0 ? 1 : times,
                (mask & 32) != 0 ? null : height, (mask & 64) != 0 ? MapsKt.emptyMap() : customs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudPrinterArgs)) {
            return false;
        }

        CloudPrinterArgs args = (CloudPrinterArgs) other;
        if (!Intrinsics.areEqual(device, args.device)) {
            return false;
        } else if (!Intrinsics.areEqual(orderNo, args.orderNo)) {
            return false;
        } else if (!Intrinsics.areEqual(token, args.token)) {
            return false;
        } else if (!Intrinsics.areEqual(id, args.id)) {
            return false;
        } else if (times != args.times) {
            return false;
        } else if (!Intrinsics.areEqual(height, args.height)) {
            return false;
        } else return Intrinsics.areEqual(customs, args.customs);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal args hash alike. A null height contributes 0.
        int result = device.hashCode();
        result = 31 * result + orderNo.hashCode();
        result = 31 * result + token.hashCode();
        result = 31 * result + id.hashCode();
        result = 31 * result + times;
        result = 31 * result + (height == null ? 0 : height.hashCode());
        result = 31 * result + customs.hashCode();
        return result;
    }

    public String toString() {
        return "CloudPrinterArgs(device=" + device + ", orderNo=" + orderNo + ", token=" + token + ", id=" + id + ", times=" + times + ", height=" + height + ", customs=" + customs + ')';
    }

    @Override
    public Object supply(Element element) {
        // The cast throws ClassCastException for any element that is not a BytesItem.
        return encode((BytesItem) element);
    }
}
