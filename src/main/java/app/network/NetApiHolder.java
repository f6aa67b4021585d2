/*
 * Holds a process-wide Retrofit API for the main server, built on one shared OkHttpClient whose
 * dispatcher runs asynchronous calls on a single thread. Setting the base URL through setBaseUrl
 * rebuilds the NetApis instance. Until the first set, getNetApis throws because netApis is still
 * null, so setBaseUrl must run first. HTTP logging goes to Log.e under tag http but is switched
 * off by debugLogging.
 */
package app.network;

import android.util.Log;

import flow.FlowCallAdapterFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ObservableProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import app.gsonconverter.GsonConverterFactory;

public final class NetApiHolder {
    private static final boolean debugLogging = false;
    public static final NetApiHolder INSTANCE;
    public static NetApis netApis;
    public static final OkHttpClient CLIENT;
    public static final OkHttpClient client;
    private static final ReadWriteProperty baseUrl$delegate;
    /**
     * Property reference handed to the observable delegate, so afterChange receives the baseUrl
     * property.
     */
    static final KProperty[] $$delegatedProperties = {Reflection.mutableProperty1(new MutablePropertyReference1Impl(NetApiHolder.class, "baseUrl", "getBaseUrl()Ljava/lang/String;", 0))};

    private static final void _init_$log(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        Log.e("http", message);
    }

    /**
     * Each call builds a new Retrofit on the shared CLIENT, with FlowWarp call adapting and
     * converters wrapped by RetrofitAdapterFactory.
     */
    public static final NetApis createNetApis(String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Object create = new Retrofit.Builder().client(CLIENT).baseUrl(baseUrl).addCallAdapterFactory(FlowCallAdapterFactory.INSTANCE).addConverterFactory(new RetrofitAdapterFactory(GsonConverterFactory.createDefault())).build().create(NetApis.class);
        Intrinsics.checkNotNullExpressionValue(create, "Builder().client(CLIENT)\u2026eate(NetApis::class.java)");
        return (NetApis) create;
    }

    private NetApiHolder() {
    }

    public final void setBaseUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        baseUrl$delegate.setValue(this, $$delegatedProperties[0], str);
    }

    static {
        final NetApiHolder netApiHolder = new NetApiHolder();
        INSTANCE = netApiHolder;
        // Reads and writes may take up to 120 seconds each; connecting may take up to 15.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS);
        // The dispatcher runs queued asynchronous calls on this one thread, so they execute one
        // after another.
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        Intrinsics.checkNotNullExpressionValue(newSingleThreadExecutor, "newSingleThreadExecutor()");
        HttpLoggingInterceptor.Logger logger = s -> {
            NetApiHolder._init_$log(s);
        };

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(logger);
        HttpLoggingInterceptor.Level level = debugLogging ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
        httpLoggingInterceptor.level(level);
        CLIENT = builder.dispatcher(new Dispatcher(newSingleThreadExecutor)).addInterceptor(httpLoggingInterceptor).build();
        client = CLIENT;
        Delegates delegates = Delegates.INSTANCE;
        // The initial empty value does not trigger afterChange, so netApis stays unset until
        // setBaseUrl is called.
        final String str = "";
        // Every new base URL rebuilds the API instance
        baseUrl$delegate = new ObservableProperty<String>(str) {
            @Override
            protected void afterChange(KProperty<?> property, String oldValue, String newValue) {
                Intrinsics.checkNotNullParameter(property, "property");
                String newUrl = newValue;
                // The new API is stored before the colon check below runs.
                setNetApis(createNetApis(newValue));
                if (StringsKt.split(newUrl, new String[]{":"}, false, 0).size() > 1) {
                    return;
                }
                throw new IllegalStateException("不支持的网址");
            }
        };
    }

    public final NetApis getNetApis() {
        NetApis currentApis = netApis;
        if (currentApis != null) {
            return currentApis;
        }
        // Throws UninitializedPropertyAccessException when no base URL has been set yet; the
        // return is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("netApis");
        return null;
    }

    public static final void setNetApis(NetApis api) {
        netApis = api;
    }
}
