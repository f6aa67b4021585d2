/*
 * Holds a server reply with two integer success flags and a result text, and turns a non-success
 * reply into an exception.
 */
package entry;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public int success;
    public int isSuccess;
    public String Result;
    public boolean requireSuccess() {
        // OR-ing the flags accepts either one set to 1, e.g. success=1 and isSuccess=0 gives 1. A
        // value such as 2 in either field fails and throws, with Result as the message.
        if ((success | isSuccess) == 1) {
            return true;
        } else {
            throw new IllegalArgumentException(Result);
        }
    }

    @Override
    public String toString() {
        return "{" +
                "success=" + success +
                ", isSuccess=" + isSuccess +
                ", Result='" + Result + '\'' +
                '}';
    }
}
