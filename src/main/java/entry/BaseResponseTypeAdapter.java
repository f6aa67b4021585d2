/*
 * Reads and writes the response envelope with fields return_code, return_msg and return_data by
 * hand, and hands only the data payload to Gson with the payload type cls. Reading accepts the
 * three fields in any order. Writing emits them in a fixed order, with null data written as JSON
 * null. Any error while reading the fields is caught, wrapped as a Kotlin Result failure and
 * rethrown, so callers receive the original exception.
 */
package entry;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class BaseResponseTypeAdapter <T> extends TypeAdapter<CloudBaseResponse<T >> {
    private final Gson gson;
    /**
     * Payload type, e.g. the T of CloudBaseResponse<T>; it is used both to parse and to write
     * return_data.
     */
    private final Type cls;
    public BaseResponseTypeAdapter(Gson gson,
                                   Type cls) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(cls, "cls");
        this.gson = gson;
        this.cls = cls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CloudBaseResponse<T > read(JsonReader in) throws IOException {
        Intrinsics.checkNotNullParameter(in, "in");
        // Only a JSON object is accepted. A null or any other top-level value fails here, before
        // the try block.
        if (in.peek() != JsonToken.BEGIN_OBJECT) {
            throw new IllegalStateException();
        }
        in.beginObject();
        // Any failure is wrapped as a Kotlin Result failure and rethrown below
        Object result;
        try {
            // These defaults apply when a field is absent: an empty message, code 0 and null data.
            // Because code 0 counts as success in CloudBaseResponse.isSuccess, a reply without
            // return_code reads as successful.
            String returnMsg = "";
            int returnCode = 0;
            Object returnData = null;
            while (in.hasNext()) {
                String name = in.nextName();
                if (name == null) {
                    throw new IllegalStateException();
                }
                JsonToken token;
                switch (name) {
                    case "return_code":
                        // nextInt throws if the number has a fraction or is out of int range.
                        returnCode = in.nextInt();
                        break;
                    case "return_data":
                        token = in.peek();
                        if (token == null) {
                            throw new IllegalStateException();
                        }
                        // Scalars are kept as raw Java values whatever cls is; only objects and
                        // arrays are converted to cls. For example, return_data: 5 becomes the
                        // Double 5.0 even when cls is Integer.
                        switch (token) {
                            case STRING:
                                returnData = in.nextString();
                                break;
                            case NULL:
                                in.skipValue();
                                returnData = null;
                                break;
                            case BEGIN_OBJECT:
                                // gson.fromJson resolves the adapter for cls and reads from this
                                // same reader, leaving it positioned after the value so the loop
                                // can continue.
                                returnData = gson.fromJson(in, cls);
                                break;
                            case BEGIN_ARRAY:
                                returnData = gson.fromJson(in, cls);
                                break;
                            case NUMBER:
                                returnData = in.nextDouble();
                                break;
                            case BOOLEAN:
                                returnData = in.nextBoolean();
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                        break;
                    case "return_msg":
                        token = in.peek();
                        if (token == null) {
                            throw new IllegalStateException();
                        }
                        switch (token) {
                            case STRING:
                                returnMsg = in.nextString();
                                Intrinsics.checkNotNullExpressionValue(returnMsg, "`in`.nextString()");
                                break;
                            case NULL:
                                in.skipValue();
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                        break;
                    // Any field name other than the three known ones aborts parsing, so a reply
                    // with extra fields is rejected.
                    default:
                        throw new IllegalStateException();
                }
            }
            in.endObject();
            result = new CloudBaseResponse<>(returnCode, returnData, returnMsg);
        } catch (Throwable e) {
            // Caught errors, including the IllegalStateException raised for unexpected tokens,
            // become a Result failure that throwOnFailure rethrows unchanged on the next line.
            result = ResultKt.createFailure(e);
        }
        ResultKt.throwOnFailure(result);
        // On success, result holds the CloudBaseResponse itself, so this cast only narrows its
        // generic type.
        return (CloudBaseResponse<T >) result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, CloudBaseResponse<T> value) throws IOException {
        Intrinsics.checkNotNullParameter(out, "out");
        Intrinsics.checkNotNullParameter(value, "value");
        out.beginObject();
        // Fields are written in the order code, message, data, which can differ from the order the
        // reader saw them in.
        out.name("return_code").value(value.getReturnCode());
        out.name("return_msg").value(value.getReturnMsg());
        out.name("return_data");
        if (value.getReturnData() == null) {
            out.nullValue();
        } else {
            ((TypeAdapter<Object>) gson.getAdapter(TypeToken.get(cls))).write(out, value.getReturnData());
        }

        out.endObject();
    }
}
