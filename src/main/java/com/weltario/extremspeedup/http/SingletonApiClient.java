/*
 * Holds one process-wide OkHttp client and Retrofit ApiService, set up like ApiClient but with
 * fixed 5-second timeouts and unfiltered debug logging. The holder class creates the single
 * instance on the first getInstance call. Its constructor fills the static builder, and
 * getApiService builds the service once from a client made from that builder. Each request is
 * redirected at call time to the scheme, host and port in StaticStateUtils.usebath.
 */
package com.weltario.extremspeedup.http;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

public class SingletonApiClient {
    private static OkHttpClient client;
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    /**
     * Separate from ApiClient.apiService; set on the first getApiService call and reused after
     * that.
     */
    public static ApiService apiService;
    private static OkHttpClient.Builder clientBuilder;

    /**
     * Runs once, from the holder's static initializer.
     */
    private SingletonApiClient() {
        clientBuilder = getClientBuilder();

        // 设置读写超时时间
        clientBuilder.writeTimeout(5L, TimeUnit.SECONDS);
        // 设置连接超时时间
        clientBuilder.connectTimeout(5L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(5L, TimeUnit.SECONDS);

        if (AppUtils.isAppDebug(App.getContext())) {
            // 为client增加拦截器
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder
                    .addInterceptor(interceptor)
                    .addNetworkInterceptor(new StethoInterceptor());
        }
        // Added after the logger, so its rewritten URL is the one sent to the network.
        clientBuilder.addInterceptor(new BaseUrlInterceptor());
        // 设置空闲连接数
        clientBuilder.connectionPool(new ConnectionPool(2, 1L, TimeUnit.SECONDS));
    }


    /**
     * The JVM initialises this class only when getInstance first reads instance, so the client is
     * built lazily and once, with no explicit lock.
     */
    private static class SingletonHolder {
        private final static SingletonApiClient instance = new SingletonApiClient();
    }

    public static SingletonApiClient getInstance() {
        return SingletonApiClient.SingletonHolder.instance;
    }

    public OkHttpClient.Builder getClientBuilder() {
        if (null == clientBuilder) {
            synchronized (ApiClient.class) {
                clientBuilder = new OkHttpClient.Builder();
            }
        }
        return clientBuilder;
    }

    public ApiService getApiService() {
        if (null == apiService) {
            synchronized (ApiClient.class) {
                apiService = new Retrofit.Builder()
                        .baseUrl(StaticStateUtils.usebath)
                        .client(getClient())
                        .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build()
                        .create(ApiService.class);
            }
        }
        return apiService;
    }

    public OkHttpClient getClient() {
        // Builds a fresh client on each call and replaces the static field; getApiService calls
        // this only once, so the service keeps the first client.
        client = clientBuilder.build();
        return client;
    }

    /**
     * Same rewrite as in ApiClient: scheme, host and port come from usebath on each request, while
     * path and query are kept.
     */
    public class BaseUrlInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            String baseUrlStr = StaticStateUtils.usebath;
            Request request = chain.request();
            HttpUrl oldHttpUrl = request.url();
            HttpUrl baseUrl = HttpUrl.parse(baseUrlStr);
            Request.Builder builder = request.newBuilder();
            HttpUrl newFullUrl = oldHttpUrl
                    .newBuilder()
                    .scheme(baseUrl.scheme())
                    .host(baseUrl.host())
                    .port(baseUrl.port())
                    .build();
            return chain.proceed(builder.url(newFullUrl).build());
        }
    }

}
