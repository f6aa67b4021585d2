/*
 * Holds a reply envelope made of an integer code, a typed payload and a message, where code 0
 * means success. When the message is empty and the code is non-zero, failedMsg maps known codes to
 * fixed Chinese error texts and falls back to a generic text. Gson reads the fields by their
 * serialized names, or through BaseResponseTypeAdapter when the type is parameterized.
 */
package entry;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class CloudBaseResponse<T> {
    public CloudBaseResponse(int returnCode, T returnData, String returnMsg) {
        // returnMsg must be non-null. Callers without a message use the masked constructor, which
        // substitutes an empty string.
        Intrinsics.checkNotNullParameter(returnMsg, "returnMsg");
        this.returnCode = returnCode;
        this.returnData = returnData;
        this.returnMsg = returnMsg;
    }

    // Each set bit in mask replaces the matching argument with its default value
    public CloudBaseResponse(int returnCode, T returnData, String returnMsg, int mask, DefaultConstructorMarker marker) {
        // For example, mask 7 (binary 111) defaults all three: code 0, null data and empty
        // message. The no-arg constructor and PrintTaskResponse rely on this.
        this((mask & 1) != 0 ? 0 : returnCode,
                (mask & 2) != 0 ? null : returnData,
                (mask & 4) != 0 ? "" : returnMsg);
    }

    /**
     * Gives an instance with every default: returnCode 0, null data and an empty message.
     */
    public CloudBaseResponse() {
        this(0,null, null, 7, null);
    }
    /**
     * The fields are final, but Gson's reflective reading still sets them when no custom adapter
     * applies.
     */
    @SerializedName("return_code")

    private final int returnCode;
    @SerializedName("return_data")


    private final T returnData;
    @SerializedName("return_msg")

    private final String returnMsg;
    public final int getReturnCode() {
        return this.returnCode;
    }

    public final T getReturnData() {
        return this.returnData;
    }

    public final String getReturnMsg() {
        return this.returnMsg;
    }

    /**
     * Only code 0 counts as success; every other value, including a negative one, is a failure.
     */
    public final boolean isSuccess() {
        int code  = this.returnCode;
        boolean msg;
        if (code == 0) {
            msg = true;
        } else {
            msg = false;
        }

        return msg;
    }

    @Override
    public String toString() {
        int returnCode = this.returnCode;
        T mData = this.returnData;
        String returnMsg = this.returnMsg;
        return "{returnCode:" + returnCode + ", returnData:" + mData + ", returnMsg:'" + returnMsg + "'}";
    }

    public final String failedMsg() {
        // A non-empty message is always returned as is, even for failures. The code table is used
        // only when the message is empty and the code is non-zero.
        if (this.returnMsg.length() == 0) {
            if (!this.isSuccess()) {
                String message;
                // For example, code 10103 with an empty message yields its listed text, while an
                // unlisted code such as 12345 yields the generic unknown-failure text.
                switch(this.returnCode) {
                    case 10000:
                        message = "调用接口失败";
                        break;
                    case 10101:
                        message = "app_id不存在";
                        break;
                    case 10102:
                        message = "无效的访问令牌";
                        break;
                    case 10103:
                        message = "访问令牌已过期";
                        break;
                    case 10104:
                        message = "app_id已停止运营";
                        break;
                    case 10106:
                        message = "app_key不正确";
                        break;
                    case 10107:
                        message = "参数验证不合格";
                        break;
                    case 10201:
                        message = "打印机不存在";
                        break;
                    case 10202:
                        message = "打印机已绑定在另一app_id，请联系客服！";
                        break;
                    case 10203:
                        message = "打印机不属于此app_id,您无权解绑！";
                        break;
                    case 10204:
                        message = "打印机未绑定，无需解绑！";
                        break;
                    case 10205:
                        message = "打印设备与该app_id已绑定过！";
                        break;
                    case 10206:
                        message = "打印机编码或校验码不能为空";
                        break;
                    case 10207:
                        message = "app_id未绑定此打印设备";
                        break;
                    case 10301:
                        message = "打印机未联网，不能创建任务！";
                        break;
                    case 20101:
                        message = "参数格式错误或参数有效性错误";
                        break;
                    case 90100:
                        message = "系统异常错误";
                        break;
                    default:
                        message = "未知失败";
                }

                return message;
            } else {
                // Reached only when the message is empty and the code is 0, so the empty message
                // is returned.
                return this.returnMsg;
            }
        } else {
            return this.returnMsg;
        }
    }
}
