package com.solrirel.etextbooks2.downloadCenter.network;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Process-wide sender of download-center requests. send runs the request on a worker thread and
 * calls the callback on that thread; sendAndWait runs it on the calling thread. Cookies are not
 * kept here: the Set-Cookie headers go into the Response, and callers send them back themselves.
 */
public final class NetworkManager {

    private static final String LOG_TAG = NetworkManager.class.getSimpleName();
    /**
     * Connect and read timeout in milliseconds (30 seconds).
     */
    private static final int TIMEOUT = 30000;

    private static NetworkManager instance;

    private final CloseableHttpClient client;
    private final ExecutorService executor;

    private NetworkManager() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build();
        // One connection per request: a kept-alive connection the server has closed meanwhile
        // would fail the next request with NoHttpResponseException.
        client = HttpClientBuilder.create().setDefaultRequestConfig(config).disableCookieManagement()
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
        // Daemon workers, so an idle pool does not keep the process alive.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, LOG_TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static synchronized NetworkManager get() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void send(final Request request, final RequestCallback<Response, Throwable> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sendAndWait(request, callback);
            }
        });
    }

    /**
     * Any HTTP status is a Response (callers check its message); a failure to build, connect or
     * read goes to onErrorReceived and gives null.
     */
    public Response sendAndWait(Request request, RequestCallback<Response, Throwable> callback) {
        Response response;
        try {
            response = execute(request);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Request failed: " + request, e);
            callback.onErrorReceived(e);
            return null;
        }
        callback.onRequestDidFinished(request, response);
        return response;
    }

    private Response execute(Request request) throws IOException {
        HttpRequestBase httpRequest = request.build();
        CloseableHttpResponse httpResponse = client.execute(httpRequest);
        try {
            HttpEntity entity = httpResponse.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            Response response = new Response(httpResponse.getStatusLine().getStatusCode(),
                    httpResponse.getStatusLine().getReasonPhrase(), body);
            response.setCookies(httpResponse.getHeaders("Set-Cookie"));
            return response;
        } finally {
            httpResponse.close();
        }
    }
}
