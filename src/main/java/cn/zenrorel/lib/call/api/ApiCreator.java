/*
 * Builds the OkHttp clients used for the library's API calls. Both factory methods set up TLS with
 * the platform's default trust manager and attach the one shared body-level logging interceptor.
 * They then add a header-adding interceptor and set a 15-second connect timeout and a 60-second
 * read timeout. The no-argument variant adds only an Accept header. The config variant also adds
 * environment, platform, authorization and any extra headers, all read from the given config on
 * every request.
 */
package cn.zenrorel.lib.call.api;

import cn.zenrorel.lib.call.CallConfig;

import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * API生产工厂。
 */
class ApiCreator {

    /**
     * Shared by every client built here, so its level and redacted header are set once in the
     * static block, before any client can use it.
     */
    private static final HttpLoggingInterceptor sHttpLoggingInterceptor = new HttpLoggingInterceptor();

    static {
        // BODY level logs the headers and bodies of both requests and responses.
        sHttpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // 日志中不输出鉴权信息
        sHttpLoggingInterceptor.redactHeader("authorization");
    }

    /**
     * 创建httpClient对象实例。
     *
     * @return OkHttpClient
     */
    public static OkHttpClient createClient() {
        X509TrustManager manager = getX509TrustManager();
        SSLSocketFactory factory = getSSLSocketFactory(manager);

        // Interceptors run in the order they are added, so the logger sees each request as it was
        // before the header interceptor below changes it.
        return new OkHttpClient.Builder()
                .sslSocketFactory(factory, manager)
                .addInterceptor(sHttpLoggingInterceptor)
                .addInterceptor(chain -> {
                    // Request is immutable, so a modified copy is built and passed on to the rest
                    // of the chain.
                    Request request = chain.request();
                    Request newRequest = request.newBuilder()
                            .addHeader("Accept", "*/*")
                            .build();
                    return chain.proceed(newRequest);
                })
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 创建httpClient对象实例。
     *
     * @param config API参数
     * @return OkHttpClient
     */
    public static OkHttpClient createClient(CallConfig config) {
        X509TrustManager manager = getX509TrustManager();
        SSLSocketFactory factory = getSSLSocketFactory(manager);

        return new OkHttpClient.Builder()
                .sslSocketFactory(factory, manager)
                .addInterceptor(sHttpLoggingInterceptor)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // addHeader appends rather than replaces, so a name already on the request, or
                    // repeated in the extra headers, is sent more than once.
                    Request.Builder builder = request.newBuilder()
                            .addHeader("Accept", "*/*")
                            .addHeader("env", config.getEnv())
                            .addHeader("platform", "backTenant")
                            .addHeader("authorization", config.getApiAuthToken());
                    // Extra headers are appended after the fixed ones. A null or empty map adds
                    // nothing.
                    Map<String, String> headers = config.getApiExtraHeaders();
                    if (headers != null && !headers.isEmpty()) {
                        Set<String> keys = headers.keySet();
                        for (String key : keys) {
                            builder.addHeader(key, headers.get(key));
                        }
                    }
                    return chain.proceed(builder.build());
                })
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(60L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 使用系统默认的证书校验。
     */
    private static X509TrustManager getX509TrustManager() {
        // Uses the trust manager that OkHttp's Platform supplies for the running system, so server
        // certificates are checked against the system's trusted authorities.
        return Platform.get().platformTrustManager();
    }

    private static SSLSocketFactory getSSLSocketFactory(X509TrustManager manager) {
        // The context is initialised with no key managers, so no client certificate is offered,
        // and only the given trust manager is used. A KeyManagementException is printed and the
        // method goes on.
        SSLContext sslContext = Platform.get().newSSLContext();
        try {
            sslContext.init(null, new TrustManager[]{manager}, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return sslContext.getSocketFactory();
    }
}
