/*
 * Static entry points for the networking layer. initialize stores an OkHttpClient in ClientConfig,
 * first rebuilding it with a disk cache when it has none, then sets up RequestQueue and
 * NetworkState. Each create method returns a new RequestBuilders builder, and the two disable
 * methods forward to the RequestQueue singleton with false as the last argument.
 */
package app.net;

import android.content.Context;

import okhttp3.OkHttpClient;

import request.RequestBuilders;
import storage.CacheFactory;
import transport.ClientConfig;
import transport.RequestQueue;

public abstract class AppSetup {
    public static void disableFor(Object requestsTAG) {
        RequestQueue.getInstance().disableRequests(requestsTAG, false);
    }

    public static void disableAll() {
        RequestQueue.getInstance().disableAllRequests(false);
    }

    public static RequestBuilders.ParamsBuilder createParams(String paramName, String paramValue, String paramType) {
        return new RequestBuilders.ParamsBuilder(paramName, paramValue, paramType);
    }

    public static RequestBuilders.KeyParamsBuilder createKeyParams(String paramValue) {
        return new RequestBuilders.KeyParamsBuilder(paramValue);
    }

    /**
     * @param context
     * @param okHttpClient
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        // a given client without a cache gets a 10 MB cache in the app's storage
        if (okHttpClient != null && okHttpClient.cache() == null) {
            // newBuilder yields a separate client, so the caller's original instance keeps no
            // cache and only the stored client has one.
            okHttpClient = okHttpClient.newBuilder()
                    .cache(CacheFactory.create(context.getApplicationContext(), 10 * 1024 * 1024, "cache_an"))
                    .build();
        }
        // A null client skips the cache step and is stored as null.
        ClientConfig.setClient(okHttpClient);

        RequestQueue.initialize();
        transport.NetworkState.initialize();
    }

    public static RequestBuilders.QueryBuilder createQuery(String pageURL) {
        return new RequestBuilders.QueryBuilder(pageURL);
    }

    /**
     * @param userAgent the user agent to set
     */
    public static void setUserAgent(String userAgent) {
        ClientConfig.setUserAgent(userAgent);
    }

    public static RequestBuilders.UploadRequestBuilder createDescriptor(String descriptor) {
        return new RequestBuilders.UploadRequestBuilder(descriptor);
    }
}
