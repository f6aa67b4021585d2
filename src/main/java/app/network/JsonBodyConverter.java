/*
 * Converts an OkHttp response body into an object with a Gson TypeAdapter and requires the JSON to
 * end after one value. Small bodies are buffered into a string, so on failure their text can be
 * reread into the error message; large ones are streamed. The body is closed on both success and
 * failure.
 */
package app.network;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Reader;
import java.io.StringReader;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public final class JsonBodyConverter implements Converter {
    private final Gson gson;
    private final TypeAdapter adapter;

    public JsonBodyConverter(Gson gson, TypeAdapter typeAdapter) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(typeAdapter, "adapter");
        this.gson = gson;
        this.adapter = typeAdapter;
    }

    public Object parseBody(ResponseBody responseBody) {
        try {
            Intrinsics.checkNotNullParameter(responseBody, "value");
            Reader reader;
            // A body longer than 500 bytes is read as a stream. A body of 500 bytes or less, or
            // one of unknown length (-1), is first read fully into a String.
            if (responseBody.contentLength() > 500L) {
                reader = responseBody.charStream();
            } else {
                reader = new StringReader(responseBody.string());
            }
            Object result;
            try {
                Result.Companion companion = Result.Companion;
                JsonReader jsonReader = this.gson.newJsonReader(reader);
                Object value = this.adapter.read(jsonReader);
                // Rejects trailing content: for "{}{}" the adapter reads the first object, peek
                // then sees another, and parsing fails.
                if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonIOException("非法Json");
                }
                result = value;
            } catch (Throwable th) {
                Result.Companion companion = Result.Companion;
                result = ResultKt.createFailure(th);
            }
            try {
                // Only a reader with mark support is reread. The StringReader path has it, and
                // reset without a mark returns it to the start; otherwise throwOnFailure rethrows
                // the original parse error.
                if (result instanceof Result.Failure) {
                    // Reread the body so the error message shows what could not be parsed
                    if (reader.markSupported()) {
                        reader.reset();
                        throw new JsonParseException("解析Json失败" + TextStreamsKt.readText(reader));
                    }
                }
                ResultKt.throwOnFailure(result);
            } catch (Throwable th) {
                CloseableKt.closeFinally(responseBody, th);
                throw th;
            }
            CloseableKt.closeFinally(responseBody, null);
            // Here result holds the parsed value, since any failure was thrown above.
            return result;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public Object convert(Object obj) {
        return parseBody((ResponseBody) obj);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
