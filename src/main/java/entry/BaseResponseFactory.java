/*
 * Hooks into Gson so that any parameterized type whose raw class is CloudBaseResponse or a
 * subclass is read and written by BaseResponseTypeAdapter. The first type argument becomes the
 * payload type. Other types, and raw CloudBaseResponse without arguments, get null, so Gson falls
 * back to its other factories.
 */
package entry;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import kotlin.jvm.internal.Intrinsics;

public final class BaseResponseFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter create(Gson gson, TypeToken<T> type) {
        Intrinsics.checkNotNullParameter(gson, "gson");
        Intrinsics.checkNotNullParameter(type, "type");
        Type msg = type.getType();
        if (msg instanceof ParameterizedType && CloudBaseResponse.class.isAssignableFrom(type.getRawType())) {
            // For CloudBaseResponse<List<Item>> this is List<Item>, which the adapter uses for
            // return_data.
            Type type1 = ((ParameterizedType) msg).getActualTypeArguments()[0];
            Intrinsics.checkNotNullExpressionValue(type1, "returnType.actualTypeArguments[0]");
            @SuppressWarnings("unchecked")
            TypeAdapter<T> adapter = (TypeAdapter<T>) new BaseResponseTypeAdapter<T>(gson, type1);
            return adapter;
        }
        return null;
    }
}
