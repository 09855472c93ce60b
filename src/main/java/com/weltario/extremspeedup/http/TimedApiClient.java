/*
 * Sets up an OkHttp client like ApiClient does, with the stored or default timeout and debug-only
 * filtered logging, but hands out a new Retrofit ApiService on every getApiService call. Each
 * instance builds its client once, and every service made from that instance shares it, along with
 * a pool of up to 3 idle connections kept for 3 seconds. No host-rewriting interceptor is added,
 * so each service targets the usebath value current when that service was created.
 */
package com.weltario.extremspeedup.http;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

/**
 * @Description : 每次创建新api服务的client
 */
public class TimedApiClient {
    private OkHttpClient client;
    /**
     * 默认超时时间为10s
     */
    private static int connectTimeoutSeconds = 10;
    /**
     * Static and separate from ApiClient's fields: a non-zero stored timeout sets both values for
     * this instance and all later ones.
     */
    private static int readWriteTimeoutSeconds = 10;
    private OkHttpClient.Builder clientBuilder;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

    private TimedApiClient() {
        SPUtils spUtils = new SPUtils("config");
        // A missing key gives 0 and leaves the defaults; a value that is not an integer makes
        // parseInt throw NumberFormatException.
        int timeout = Integer.parseInt(spUtils.getString("timeout", "0"));
        if (!StringUtils.isBlank(timeout) && timeout != 0) {
            connectTimeoutSeconds = timeout;
            readWriteTimeoutSeconds = timeout;
        }
        clientBuilder = getClientBuilder();

        // 设置读写超时时间
        clientBuilder.writeTimeout(readWriteTimeoutSeconds, TimeUnit.SECONDS);
        // 设置连接超时时间
        clientBuilder.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS);
        clientBuilder.readTimeout(readWriteTimeoutSeconds, TimeUnit.SECONDS);

        if (AppUtils.isAppDebug(App.getContext())) {
            // 为client增加拦截器
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                public void log(String message) {
                    // Only response lines, which start with <--, and JSON object bodies are
                    // logged.
                    if (message.startsWith("<--") || message.startsWith("{")) {
                        LogUtils.i(message);
                    }
                }
            });
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder
                    .addInterceptor(interceptor)
                    .addNetworkInterceptor(new StethoInterceptor());
        }

        // 设置空闲连接数
        clientBuilder.connectionPool(new ConnectionPool(3, 3L, TimeUnit.SECONDS));
    }

    public static TimedApiClient newInstance() {
        return new TimedApiClient();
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
        // No caching: each call makes a new Retrofit and service, reading StaticStateUtils.usebath
        // as it is at that moment.
        return new Retrofit.Builder()
                .baseUrl(StaticStateUtils.usebath)
                .client(getClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService.class);
    }

    public OkHttpClient getClient() {
        if (null == client) {
            // Built once per instance, so builder changes after the first call are not applied.
            client = clientBuilder.build();
        }
        return client;
    }

}
