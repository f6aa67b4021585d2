/*
 * Plugs one Gson instance into Retrofit as the converter for both directions. For each type
 * Retrofit asks about, the factory looks up Gson's TypeAdapter for that exact type and wraps it,
 * together with the shared Gson, in a request-body or response-body converter. The Gson instance
 * is fixed at construction and shared by every converter the factory returns, so its settings and
 * registered adapter factories apply to all calls.
 */
package app.gsonconverter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class GsonConverterFactory extends Converter.Factory {

    private final Gson gson;


    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }


    /**
     * Rejects null up front, so no converter is ever built around a missing Gson.
     */
    public static GsonConverterFactory create(Gson gson) {
        if (gson == null) throw new NullPointerException("gson == null");
        return new GsonConverterFactory(gson);
    }


    /**
     * 请求体
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        // Annotations are ignored, so the converter depends only on the declared type. The adapter
        // is resolved once here, through any registered TypeAdapterFactory, rather than on each
        // call.
        TypeToken<?> typeToken = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(typeToken);
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    /**
     * 响应体
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit retrofit) {
        TypeToken<?> typeToken = TypeToken.get(type);
        TypeAdapter<?> adapter = gson.getAdapter(typeToken);
        return new GsonResponseBodyConverter<>(gson, adapter);
    }


    /**
     * Uses a plain Gson with no custom adapters or factories.
     */
    public static GsonConverterFactory createDefault() {
        return create(new Gson());
    }
}
