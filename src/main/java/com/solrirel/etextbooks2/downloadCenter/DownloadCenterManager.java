/*
 * Talks to a remote download center over HTTP. It fetches a device id, trades that id and an
 * access code for a bundle token, loads bundle details as XML, and resolves each book's cover
 * image through per-resource requests. One shared instance is created by init and returned by get.
 * Its two server roots live in the "prefs_dc" shared preferences, and string resources fill them
 * in when nothing is stored. Bodies that contain "errors" are read as HMHServerError, and
 * transport failures become a readable message. The token's string and cookies are attached to
 * every later bundle and resource request.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkManager;
import com.solrirel.etextbooks2.downloadCenter.network.Request;
import com.solrirel.etextbooks2.downloadCenter.network.RequestCallback;
import com.solrirel.etextbooks2.downloadCenter.network.Response;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.settings.BuildSettings;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The constructor is private, so callers reach the manager only through init followed by get.
 */
public final class DownloadCenterManager {

    private final String LOG_TAG = DownloadCenterManager.class.getSimpleName();

    /**
     * Settings.System keys for the device id. The cert key is picked when
     * BuildSettings.isUserCert() is true; the static helpers below use the cert_user boolean
     * resource instead.
     */
    private static final String DEVICE_ID_KEY = "com.solrirel.etextbooks2.deviceId";
    private static final String DEVICE_ID_CERT_KEY = "com.solrirel.etextbooks2.cert.deviceId";
    /**
     * Keys inside the "prefs_dc" preferences under which the two server roots are saved. They are
     * not URLs themselves.
     */
    private static final String DC_SERVER_ROOT_URL = "dcServerUrl";
    private static final String GET_DEVICE_ID_SERVER_ROOT_URL = "getDeviceIdServerRootUrl";

    /**
     * Upper bound of 32 characters; requestUserId cuts longer server replies to their first 32
     * characters.
     */
    private static final int MAX_DEVICE_ID_LENGTH = 32;

    /**
     * Failures of these types are shown as the generic network error string. Matching uses
     * isInstance, so subclasses of these types match as well.
     */
    private static final List<Class<? extends IOException>> NETWORK_EXCEPTIONS =
                    Arrays.asList(HttpHostConnectException.class, SocketTimeoutException.class, SSLPeerUnverifiedException.class,
                                    UnknownHostException.class, SSLException.class);

    /**
     * Replaced on every init call; get fails while it is still null.
     */
    private static DownloadCenterManager instance;
    private final Context context;
    private final NetworkManager network;

    /**
     * The setters force a trailing slash, because service paths are appended by plain
     * concatenation. Values read from resources or preferences are used exactly as stored.
     */
    private String dcRootUrl;
    private String deviceIdServerRoot;

    public void setDcRootUrl(String dcRootUrl) {
        // For example, "abc" becomes "abc/" while "abc/" is kept as it is. The normalized value is
        // then persisted so the next start reads it back.
        this.dcRootUrl = dcRootUrl.endsWith("/") ? dcRootUrl : dcRootUrl + "/";
        storeValue(DC_SERVER_ROOT_URL, this.dcRootUrl);
    }

    public String getDcRootUrl() {
        return dcRootUrl;
    }

    public void setDeviceIdServerRoot(String deviceIdServerRoot) {
        this.deviceIdServerRoot = deviceIdServerRoot.endsWith("/") ? deviceIdServerRoot : deviceIdServerRoot + "/";
        storeValue(GET_DEVICE_ID_SERVER_ROOT_URL, this.deviceIdServerRoot);
    }

    /**
     * Puts both roots back to their resource defaults and overwrites the stored copies, so the
     * reset also survives a restart.
     */
    public void resetUrls() {
        dcRootUrl = context.getString(R.string.dc_root_url);
        deviceIdServerRoot = context.getString(R.string.get_device_id_server_url);

        storeValue(DC_SERVER_ROOT_URL, dcRootUrl);
        storeValue(GET_DEVICE_ID_SERVER_ROOT_URL, deviceIdServerRoot);
    }

    public String getDeviceIdServerRoot() {
        return deviceIdServerRoot;
    }

    /**
     * Reads both roots from preferences. A root that Extensions.isEmpty treats as empty is
     * replaced by its resource default, and that default is stored at once, so later starts find a
     * saved value.
     */
    private DownloadCenterManager(final Context context, final NetworkManager network) {
        this.context = context;
        this.network = network;

        dcRootUrl = readValue(DC_SERVER_ROOT_URL);
        if (Extensions.isEmpty(dcRootUrl)) {
            dcRootUrl = context.getString(R.string.dc_root_url);
            storeValue(DC_SERVER_ROOT_URL, dcRootUrl);
        }

        deviceIdServerRoot = readValue(GET_DEVICE_ID_SERVER_ROOT_URL);
        if (Extensions.isEmpty(deviceIdServerRoot)) {
            deviceIdServerRoot = context.getString(R.string.get_device_id_server_url);
            storeValue(GET_DEVICE_ID_SERVER_ROOT_URL, deviceIdServerRoot);
        }
    }

    /**
     * Must run before any call to get. Calling it again builds a new manager that re-reads the
     * stored roots.
     */
    public static void init(Context context, NetworkManager network) {
        instance = new DownloadCenterManager(context, network);
    }

    public static DownloadCenterManager get() {
        if (instance == null)
            throw new IllegalStateException("manager isn't initialized");
        return instance;
    }

    /**
     * Returns null when the key has never been written.
     */
    private String readValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences("prefs_dc", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    /**
     * apply() updates the in-memory preferences right away and writes them to disk in the
     * background.
     */
    private void storeValue(final String name, final String value) {
        SharedPreferences preferences = context.getSharedPreferences("prefs_dc", Context.MODE_PRIVATE);
        preferences.edit().putString(name, value).apply();
    }

    @SuppressWarnings("unchecked")
    public void requestUserId(final RequestCallback<String, String> callback) {
        // The device-id service is the root URL itself; no service path is appended to it.
        final Request request = Request.get(deviceIdServerRoot);
        network.send(request, new RequestCallback<Response, Throwable>() {
            @Override
            public void onRequestDidFinished(Request req, Response resp) {
                // Success is judged by the response message text "ok", compared without case,
                // rather than by a status code. Any other message reports the download center as
                // unavailable.
                if ("ok".equalsIgnoreCase(resp.getResponseMessage())) {
                    String rawData = resp.getResponseRawData();
                    // A plain substring test: any body that contains the text "errors" is read as
                    // an error document.
                    if (containsHMHServerError(rawData)) {
                        HMHServerError error = parseHMHServerError(rawData);
                        callback.onErrorReceived(error.getMessage());
                    } else {
                        String deviceId = resp.getResponseRawData();
                        // For example, a 40-character reply keeps only its first 32 characters;
                        // replies of 32 characters or fewer pass through unchanged.
                        if (deviceId.length() > 32) {
                            deviceId = deviceId.substring(0, 32);
                        }
                        callback.onRequestDidFinished(request, deviceId);
                    }
                } else {
                    callback.onErrorReceived(context.getString(R.string.dc_download_center_not_availiable));
                }
            }

            @Override
            public void onErrorReceived(Throwable error) {
                // Transport failures reach the caller as text, either the network error string or
                // "Unhandled Exception: " followed by the class name.
                callback.onErrorReceived(getHumanReadableMessageForException(error));
            }
        });
    }

    /**
     * Writes to Settings.System, not to app preferences, under the key chosen by the build's cert
     * flag. getDeviceId must see the same flag to read the value back.
     */
    public void setDeviceId(final String userId) {
        String key = BuildSettings.isUserCert() ? DEVICE_ID_CERT_KEY : DEVICE_ID_KEY;
        Settings.System.putString(context.getContentResolver(), key, userId);
    }

    public String getDeviceId() {
        String key = BuildSettings.isUserCert() ? DEVICE_ID_CERT_KEY : DEVICE_ID_KEY;
        return Settings.System.getString(context.getContentResolver(), key);
    }

    /**
     * Sends a password grant in which the username is the stored device id and the password is the
     * caller's access code. If no device id was ever set, getDeviceId returns whatever Settings
     * holds for the key.
     */
    public void requestToken(final String access, final RequestCallback<BundleTokenInfo, String> requestCallback) {
        final Request request = Request.post(dcRootUrl + context.getString(R.string.dc_get_token_service));
        request.addHeader("Content-Type", "application/xml");
        request.addHeader("Authorization", context.getString(R.string.dc_authorization_constant));
        request.put("grant_type", "password");
        request.put("username", getDeviceId());
        request.put("password", access);
        request.put("client_id", "YOUR_CLIENT_ID");

        network.send(request, new RequestCallback<Response, Throwable>() {
            @Override
            public void onRequestDidFinished(Request req, Response resp) {
                if ("ok".equalsIgnoreCase(resp.getResponseMessage())) {
                    String rawData = resp.getResponseRawData();
                    boolean hasError = containsHMHServerError(rawData);
                    if (!hasError) {
                        // The token body is JSON whose "entity" field carries the token. The
                        // response cookies are kept on the token so that setCookieToRequest can
                        // replay them on later calls.
                        BundleTokenInfo tokenInfo = BundleTokenInfo.getInstanceFromJson(rawData);
                        tokenInfo.setCookies(resp.getCookie());
                        requestCallback.onRequestDidFinished(request, tokenInfo);
                    } else {
                        HMHServerError error = parseHMHServerError(rawData);
                        requestCallback.onErrorReceived(error.getMessage());
                    }
                } else {
                    requestCallback.onErrorReceived(context.getString(R.string.dc_download_center_not_availiable));
                }
            }

            @Override
            public void onErrorReceived(Throwable error) {
                requestCallback.onErrorReceived(getHumanReadableMessageForException(error));
            }
        });
    }

    /**
     * Builds the same request as requestToken but gets the answer through sendAndWait and returns
     * it. Callers must check both fields of the Result: a server error sets only the error, and
     * success sets only the result.
     */
    public Result<BundleTokenInfo, HMHServerError> requestTokenSync(final String access) {
        final Request request = Request.post(dcRootUrl + context.getString(R.string.dc_get_token_service));
        request.addHeader("Content-Type", "application/xml");
        request.addHeader("Authorization", context.getString(R.string.dc_authorization_constant));
        request.put("grant_type", "password");
        request.put("username", getDeviceId());
        request.put("password", access);
        request.put("client_id", "YOUR_CLIENT_ID");

        Response resp = network.sendAndWait(request, new RequestCallback.Base());
        Result result;
        // A null response, or one whose message is not "ok", falls to the final branch.
        if (resp != null && "ok".equalsIgnoreCase(resp.getResponseMessage())) {
            String rawData = resp.getResponseRawData();
            boolean hasError = containsHMHServerError(rawData);
            if (!hasError) {
                BundleTokenInfo tokenInfo = BundleTokenInfo.getInstanceFromJson(rawData);
                tokenInfo.setCookies(resp.getCookie());
                result = new Result(tokenInfo, null);
            } else {
                result = new Result(null, parseHMHServerError(rawData));
            }
        } else
            result = new Result(null, null);
        return result;
    }

    /**
     * Starts from a default error with code -1 and message "Error". If Simple XML cannot read the
     * body, the caller still gets a non-null error carrying that default text.
     */
    protected HMHServerError parseHMHServerError(String rawData) {
        HMHServerError error = new HMHServerError();
        Serializer serializer = new Persister();
        try {
            error = serializer.read(HMHServerError.class, rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return error;
    }

    protected boolean containsHMHServerError(String rawData) {
        return rawData.contains("errors");
    }

    /**
     * The bundle id in the URL comes from tokenInfo.getBundleId(), which decodes it from the token
     * entity on first use. The Authorization header carries the raw token string.
     */
    public void getBundle(final BundleTokenInfo tokenInfo, final RequestCallback<BundleData, String> callback) {

        final Request request = Request.get(dcRootUrl + context.getString(R.string.dc_get_bundle_details_service) + "/"
                        + tokenInfo.getBundleId());
        request.addHeader("Authorization", tokenInfo.getToken());
        request.addHeader("Content-Type", "application/xml");
        setCookieToRequest(tokenInfo, request);

        network.send(request, new RequestCallback<Response, Throwable>() {
            @Override
            public void onRequestDidFinished(Request req, Response resp) {
                if ("ok".equalsIgnoreCase(resp.getResponseMessage())) {
                    String rawData = resp.getResponseRawData();
                    if (containsHMHServerError(rawData)) {
                        HMHServerError error = parseHMHServerError(rawData);
                        callback.onErrorReceived(error.getMessage());
                    } else {
                        BundleData bundle = null;
                        Serializer serializer = new Persister();
                        try {
                            // If the XML cannot be read, bundle stays null and is still passed on
                            // as a successful result.
                            bundle = serializer.read(BundleData.class, rawData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs one resource request per book that needs one before the callback
                        // fires, so books reach the caller with cover URLs already resolved where
                        // that was possible.
                        processBundleResourceUrls(tokenInfo, bundle);
                        callback.onRequestDidFinished(request, bundle);
                    }
                } else {
                    callback.onErrorReceived(context.getString(R.string.dc_download_center_not_availiable));
                }
            }

            @Override
            public void onErrorReceived(Throwable error) {
                callback.onErrorReceived(getHumanReadableMessageForException(error));
            }
        });
    }

    /**
     * The blocking twin of getBundle, with the same three outcomes as requestTokenSync: result
     * only, error only, or both null.
     */
    public Result<BundleData, HMHServerError> getBundleSync(final BundleTokenInfo tokenInfo) {
        final Request request = Request.get(dcRootUrl + context.getString(R.string.dc_get_bundle_details_service) + "/"
                        + tokenInfo.getBundleId());
        request.addHeader("Authorization", tokenInfo.getToken());
        request.addHeader("Content-Type", "application/xml");
        setCookieToRequest(tokenInfo, request);

        Response resp = network.sendAndWait(request, new RequestCallback.Base());
        Result result;
        if (resp != null && "ok".equalsIgnoreCase(resp.getResponseMessage())) {
            String rawData = resp.getResponseRawData();
            if (containsHMHServerError(rawData)) {
                result = new Result(null, parseHMHServerError(rawData));
            } else {
                BundleData bundle = null;
                Serializer serializer = new Persister();
                try {
                    bundle = serializer.read(BundleData.class, rawData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                processBundleResourceUrls(tokenInfo, bundle);
                result = new Result(bundle, null);
            }
        } else {
            result = new Result(null, null);
        }
        return result;
    }

    private void processBundleResourceUrls(final BundleTokenInfo tokenInfo, BundleData bundle) {
        // Issues one blocking request per book whose image id contains "uuid". Failures go to the
        // no-op callback and yield no url, and in that case the book keeps its current image url.
        // Details that failed to parse (null) pass on as null, to the callers' null checks.
        if (bundle == null) return;
        // The book list comes from the bundle's collection details; each book's current image URL
        // doubles as the id to resolve.
        List<Book> books = bundle.getBookCollectionDetails().getBookProducts();
        String url = null;

        @SuppressWarnings({"unchecked"})
        RequestCallback<Response, Throwable> errorCallback = new RequestCallback<Response, Throwable>() {
            @Override
            public void onRequestDidFinished(Request req, Response resp) {
            }

            @Override
            public void onErrorReceived(Throwable error) {
            }
        };
        if (books.size() > 0) {
            for (Book book : books) {
                // Only ids that contain "uuid" cause a server request; any other value is returned
                // unchanged and written straight back.
                url = getRealUrl(book, tokenInfo, book.getImageUrlId(), errorCallback);
                if (Extensions.isNotEmpty(url))
                    book.setImageUrl(url);
                // Logs null as well when resolution failed.
                Log.d(LOG_TAG, "url = " + url);
            }
        }
    }


    /**
     * Returns true only when the cover was missing from the cache, was downloaded, and was stored
     * under a non-empty local URL. A cache hit, the sentinel URL, a failed download or an empty
     * local URL all give false. On success the book's image URL is switched to the local one.
     */
    public boolean checkBookCoverAndDownload(Book book) {
        boolean result = false;
        if (!"NON_DOWNLOADED_BOOK_THUMBNAIL".equalsIgnoreCase(book.getImageUrl())) {
            Bitmap image = ImageCache.get().get(book.getImageUrl());
            if (image == null) {
                try {
                    image = ImageLoader.loadImage(book.getImageUrl());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (image != null) {
                    // The cache key is the decimal text of the title's hashCode, not the remote
                    // URL.
                    String localUrl = ImageCache.get().put(String.valueOf(book.getTitle().hashCode()), image);
                    if (StringUtil.isNotEmpty(localUrl)) {
                        book.setImageUrl(localUrl);
                        result = true;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Either asks the server for the real URL of an id containing "uuid", or returns the given
     * value as the URL. A failed lookup returns null.
     */
    private String getRealUrl(Book book, BundleTokenInfo tokenInfo, String imageUrl,
                    RequestCallback<Response, Throwable> callback) {
        String url;
        if (isId(imageUrl))
            url = getContentUrlSync(book, tokenInfo, imageUrl, callback);
        else
            url = imageUrl;
        return url;
    }

    private boolean isId(String idOrUrl) {
        return idOrUrl.contains("uuid");
    }

    /**
     * Keeps the text after the last ':' of a "uuid" id, so "a:uuid:b1" becomes "b1". With no
     * colon, lastIndexOf gives -1 and substring(0) keeps the whole string.
     */
    private String getRealResourceId(String resourceId) {
        return resourceId.contains("uuid") ? resourceId.substring(resourceId.lastIndexOf(':') + 1) : resourceId;
    }

    /**
     * The resource URL has the form root, resource service, "/", ISBN, "/", stripped id. Unlike
     * the other calls, it does not check the "ok" message: it needs only a non-null response
     * without "errors". Every failure path returns null.
     */
    public String getContentUrlSync(Book book, final BundleTokenInfo tokenInfo, String resourceId,
                    RequestCallback<Response, Throwable> callback) {
        String url = null;
        final Request request = Request.get(dcRootUrl + context.getString(R.string.dc_get_recource_service) + "/"
                        + book.getIsbn() + "/" + getRealResourceId(resourceId));
        request.addHeader("Authorization", tokenInfo.getToken());
        request.addHeader("Content-Type", "application/xml");
        setCookieToRequest(tokenInfo, request);

        Response respond = network.sendAndWait(request, callback);
        if (respond != null) {
            String rawData = respond.getResponseRawData();
            if (!containsHMHServerError(rawData))
                url = getContentUrlFromRawData(respond.getResponseRawData());
        }

        return url;
    }

    /**
     * Reads the "entity" field of a JSON body. A body that is not JSON, or that lacks the field,
     * gives null.
     */
    private String getContentUrlFromRawData(String rawData) {
        String url = null;
        try {
            JSONObject jObject = new JSONObject(rawData);
            url = jObject.getString("entity");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * The callback form of getContentUrlSync. Its error type is HMHServerError, so transport
     * failures are wrapped as code -1 with a readable message. A body that is not JSON still
     * reaches onRequestDidFinished, with a null URL.
     */
    public void getContentUrl(Book book, final BundleTokenInfo tokenInfo, String resourceId,
                    final RequestCallback<String, HMHServerError> callback) {
        final Request request = Request.get(dcRootUrl + context.getString(R.string.dc_get_recource_service) + "/"
                        + book.getIsbn() + "/" + getRealResourceId(resourceId));
        request.addHeader("Authorization", tokenInfo.getToken());
        request.addHeader("Content-Type", "application/xml");
        setCookieToRequest(tokenInfo, request);

        network.send(request, new RequestCallback<Response, Throwable>() {
            @Override
            public void onErrorReceived(Throwable error) {
                // The private fields of the nested class can be set here because it belongs to the
                // same outer class.
                HMHServerError serverError = new HMHServerError();
                serverError.code = -1;
                serverError.message = getHumanReadableMessageForException(error);
                callback.onErrorReceived(serverError);
            }

            @Override
            public void onRequestDidFinished(Request req, Response resp) {

                String rawData = resp.getResponseRawData();
                if (containsHMHServerError(rawData)) {
                    HMHServerError error = parseHMHServerError(rawData);
                    callback.onErrorReceived(error);
                } else {
                    callback.onRequestDidFinished(request, getContentUrlFromRawData(rawData));
                }
            }
        });
    }

    /**
     * Also prints the stack trace. For example, UnknownHostException maps to the dc_network_error
     * string, while IllegalStateException maps to "Unhandled Exception: IllegalStateException".
     */
    private String getHumanReadableMessageForException(Throwable throwable) {
        throwable.printStackTrace();
        String message = null;
        boolean finded = false;
        // The loop checks every listed class; any match sets the same string, so the order of the
        // list does not matter.
        for (Class<? extends Throwable> exceptionClass : NETWORK_EXCEPTIONS) {
            if (exceptionClass.isInstance(throwable)) {
                finded = true;
                message = context.getString(R.string.dc_network_error);
            }
        }
        if (!finded) {
            message = "Unhandled Exception: " + throwable.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Joins the values of the stored cookie headers with ";" and no space, so "a=1" and "b=2"
     * become "a=1;b=2". No Cookie header is added when the array is null or empty.
     */
    private void setCookieToRequest(BundleTokenInfo tokenInfo, Request request) {
        Header[] headers = tokenInfo.getCookie();
        if (headers != null && headers.length > 0) {
            String cookies = "";
            for (int i = 0; i < headers.length; i++) {
                cookies += headers[i].getValue();
                if (i < headers.length - 1) {
                    cookies += ";";
                }
            }
            request.addHeader("Cookie", cookies);
        }
    }

    /**
     * Callback pair with one method for parsed bundle details and one for a failure.
     */
    public interface OnBandleDetailsResponceCallback {
        void onReceiveBundle(BundleData result);

        void onError(Throwable e);
    }

    /**
     * Chooses the key from the cert_user resource rather than from BuildSettings. Clearing writes
     * "", so hasDeviceId returns false afterwards.
     */
    public static void clearDeviceId(Context context) {
        boolean certUser = context.getResources().getBoolean(R.bool.cert_user);
        String key = certUser ? DEVICE_ID_CERT_KEY : DEVICE_ID_KEY;
        Settings.System.putString(context.getContentResolver(), key, "");
    }

    public static String getDeviceId(Context context) {
        boolean certUser = context.getResources().getBoolean(R.bool.cert_user);
        String key = certUser ? DEVICE_ID_CERT_KEY : DEVICE_ID_KEY;
        return Settings.System.getString(context.getContentResolver(), key);
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either one counts as having no id.
     */
    public static boolean hasDeviceId(Context context) {
        return !TextUtils.isEmpty(getDeviceId(context));
    }

    /**
     * Simple XML maps the root element "errors" and its children "bcode" and "messages" onto these
     * fields. The initial values survive when parsing fails.
     */
    @Root(name = "errors")
    public static class HMHServerError {

        @Element(name = "bcode")
        private float code = -1;

        @Element(name = "messages")
        private String message = "Error";

        public float getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Holds the "entity" string from the token response along with its cookies. The token and the
     * bundle id are derived from the entity on the first getter call that finds them null.
     */
    public static class BundleTokenInfo {

        private static final String LOG_TAG = BundleTokenInfo.class.getSimpleName();

        private String entity;
        private String token;
        private String bundleId;

        private Header[] cookies;

        /**
         * A token set earlier through setToken skips parsing altogether.
         */
        public String getToken() {
            if (token == null)
                parseEntity();
            return token;
        }

        /**
         * When the JSON is invalid, the exception is logged and an instance with a null entity is
         * returned.
         */
        public static BundleTokenInfo getInstanceFromJson(String rawData) {
            BundleTokenInfo bundleTokenInfo = new BundleTokenInfo();
            try {
                JSONObject jObject = new JSONObject(rawData);
                bundleTokenInfo.setEntity(jObject.getString("entity"));
            } catch (JSONException exc) {
                Log.e(LOG_TAG, exc.getMessage(), exc);
            }
            return bundleTokenInfo;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setBundleId(String bundleId){
            this.bundleId = bundleId;
        }

        /**
         * If parsing ever fails, bundleId stays null, so every later call tries to parse again.
         */
        public String getBundleId() {
            if (bundleId == null)
                parseEntity();
            return bundleId;
        }

        public void setCookies(Header[] cookie) {
            cookies = cookie;
        }

        public Header[] getCookie() {
            return cookies;
        }


        /**
         * Parse json entities
         */
        private void parseEntity() {
            // The token is the whole entity string, kept undecoded. The Base64-decoded text is
            // split into brace-delimited parts, and the second part must carry a numeric
            // "bundleID", which is stored as decimal text.
            this.token = entity;
            String decodedToken = new String(Base64.decode(entity, Base64.DEFAULT));
            List<String> jsonEntities = parseJsonParts(decodedToken);
            JSONObject jObjectBundle;
            try {
                jObjectBundle = new JSONObject(jsonEntities.get(1));
                bundleId = String.valueOf(jObjectBundle.getLong("bundleID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * return list of {} elements from the given string
         */
        public static List<String> parseJsonParts(String json) {
            // Each part runs from a '{' to the first '}' after it, and the next search starts just
            // past that brace. For example, "x{a}y{b}" yields "{a}" and "{b}".
            List<String> jsonParts = new ArrayList<>();

            int jsonStartIndex = json.indexOf('{');
            int jsonEndIndex = -1;

            while (jsonStartIndex != -1) {
                jsonEndIndex = json.indexOf('}', jsonStartIndex);
                String part = json.substring(jsonStartIndex, jsonEndIndex + 1);
                jsonParts.add(part);

                jsonStartIndex = json.indexOf('{', jsonEndIndex + 1);
            }
            return jsonParts;
        }
    }

    /**
     * An immutable pair returned by the blocking calls. Either field, or both, may be null.
     */
    public static class Result<ResultType, ErrorType> {

        private final ResultType result;
        private final ErrorType error;

        public Result(ResultType result, ErrorType error) {
            this.result = result;
            this.error = error;
        }

        public ResultType getResult() {
            return result;
        }

        public ErrorType getError() {
            return error;
        }
    }
}
