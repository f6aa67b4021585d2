/*
 * A reply with a String payload and a list of printer states read from the printer_state field.
 * The type is not parameterized, so BaseResponseFactory does not apply and Gson fills its fields
 * reflectively.
 */
package entry;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PrintTaskResponse extends CloudBaseResponse<String> {
    @SerializedName("printer_state")
    private List<PrintStatus> printerState;

    public final List<PrintStatus> getPrinterState() {
        return this.printerState;
    }

    public PrintTaskResponse() {
        // Mask 7 sets all three base fields to their defaults: code 0, null data and an empty
        // message.
        super(0, null,null, 7, null);
    }
}
