package app.network;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

import y3.n_2;

public final class RetrofitAdapterFactory extends Converter.Factory {
    private final e8.a_2 converterFactory;
    private final y3.e_2 mapper;

    public RetrofitAdapterFactory(e8.a_2 factory) {
        super();
        this.converterFactory = factory;
        this.mapper = new y3.e_2();
    }

    /**
     * Request bodies and ʿ conversions go straight to the wrapped factory.
     */
    @Override
    public Converter requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return this.converterFactory.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
    }

    @Override
    public Converter ʾ(Type type, Annotation[] annotations, Retrofit retrofit) {
        n_2 adapter = this.mapper.ˑ(e4.a_2.ʼ(type));
        y3.e_2 jsonParser = this.mapper;
        return new BaseProductSubmit(jsonParser, adapter);
    }

    @Override
    public Converter ʿ(Type type, Annotation[] annotations, Retrofit retrofit) {
        return this.converterFactory.ʿ(type, annotations, retrofit);
    }
}
