/*
 * Retrofit converter factory that hands request-body and string conversion to a wrapped
 * GsonConverterFactory but builds response-body converters itself. Its own Gson instance, created
 * in the constructor, supplies a type adapter that JsonBodyConverter wraps.
 */
package app.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import app.gsonconverter.GsonConverterFactory;

public final class RetrofitAdapterFactory extends Converter.Factory {
    private final GsonConverterFactory converterFactory;
    private final Gson mapper;

    public RetrofitAdapterFactory(GsonConverterFactory factory) {
        super();
        this.converterFactory = factory;
        this.mapper = new Gson();
    }

    /**
     * Request bodies and string conversions go straight to the wrapped factory.
     */
    @Override
    public Converter requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return this.converterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }

    @Override
    public Converter responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The adapter comes from this class's default-configured Gson, not from the wrapped
        // factory.
        TypeAdapter adapter = this.mapper.getAdapter(TypeToken.get(type));
        Gson jsonParser = this.mapper;
        return new JsonBodyConverter(jsonParser, adapter);
    }

    @Override
    public Converter stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return this.converterFactory.stringConverter(type, annotations, retrofit);
    }
}
