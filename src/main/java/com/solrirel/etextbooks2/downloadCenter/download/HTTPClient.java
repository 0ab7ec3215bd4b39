package com.solrirel.etextbooks2.downloadCenter.download;

import com.solrirel.etextbooks2.exceptions.AuthNetworkException;
import com.solrirel.etextbooks2.exceptions.NetworkException;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP and HTTPS implementation of NetworkClient using Apache HttpClient. The credentials from the
 * NetworkLocation are sent as Basic authentication when the server asks for them. A folder is
 * listed by reading the links of the HTML index the server gives for it.
 */
public class HTTPClient extends NetworkClient {

    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    private final CloseableHttpClient client;
    /**
     * The open download responses by their content stream, so closeConnection can release them.
     */
    private final Map<InputStream, CloseableHttpResponse> connections = new ConcurrentHashMap<InputStream, CloseableHttpResponse>();

    public HTTPClient(final NetworkLocation location) {
        super(location.getLocation());
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (location.getUsername() != null) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(location.getUsername(),
                location.getPassword() == null ? "" : location.getPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        client = builder.build();
    }

    @Override
    public String toString() {
        return String.format("HTTP client. Connect to %s", server);
    }

    public void shutdown() {
        try {
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkStatus(String folderName) throws NetworkException, FileNotFoundException {
        CloseableHttpResponse response = execute(getFolderName(folderName));
        close(response);
    }

    /**
     * For example "b.zip", "Automatic/b.zip" and "/Automatic/b.zip" in the index of
     * "http://host/Automatic/" all give "b.zip"; sub-folders ("x/"), the parent ("../") and links
     * elsewhere are skipped.
     */
    @Override
    public Set<String> getFileList(String folderName) throws NetworkException, FileNotFoundException {
        String folderUrl = getFolderName(folderName);
        CloseableHttpResponse response = execute(folderUrl);
        String index;
        try {
            HttpEntity entity = response.getEntity();
            index = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } finally {
            close(response);
        }

        String folderPath = URI.create(folderUrl.replace(" ", "%20")).getRawPath();
        Set<String> names = new HashSet<String>();
        Matcher matcher = HREF.matcher(index);
        while (matcher.find()) {
            String href = matcher.group(1);
            int end = href.indexOf('?');
            href = end < 0 ? href : href.substring(0, end);
            end = href.indexOf('#');
            href = end < 0 ? href : href.substring(0, end);
            if (href.startsWith(folderUrl)) {
                href = href.substring(folderUrl.length());
            } else if (href.startsWith(folderPath)) {
                href = href.substring(folderPath.length());
            }
            if (href.length() > 0 && href.indexOf('/') < 0 && !href.equals("..") && !href.equals(".")) {
                names.add(Extensions.decode(href));
            }
        }
        return names;
    }

    @Override
    protected void closeConnection(InputStream inputStream) {
        if (inputStream != null) {
            close(connections.remove(inputStream));
        }
    }

    /**
     * filePath is appended to the server root, e.g. "Automatic/b.zip". The size is the reply's
     * Content-Length, or -1 when the server sends none.
     */
    @Override
    protected NetworkClient.NetworkFile openConnection(String filePath) throws FileNotFoundException, NetworkException {
        CloseableHttpResponse response = execute(server + filePath);
        try {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new NetworkException("Empty reply for " + filePath);
            }
            InputStream in = entity.getContent();
            connections.put(in, response);
            return new NetworkFile(entity.getContentLength(), in);
        } catch (IOException e) {
            close(response);
            throw new NetworkException(e.getMessage(), e);
        } catch (NetworkException e) {
            close(response);
            throw e;
        }
    }

    /**
     * Returns the response of a 2xx reply, still open. 404 is FileNotFoundException, 401 and 403
     * (credentials missing or refused) are AuthNetworkException, and any other status or transport
     * failure is NetworkException.
     */
    private CloseableHttpResponse execute(String url) throws NetworkException, FileNotFoundException {
        CloseableHttpResponse response;
        try {
            response = client.execute(new HttpGet(url.replace(" ", "%20")));
        } catch (IOException e) {
            throw new NetworkException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            // A location that is no valid URL.
            throw new AuthNetworkException(e.getMessage(), e);
        }
        int code = response.getStatusLine().getStatusCode();
        if (code >= 200 && code < 300) {
            return response;
        }
        close(response);
        if (code == 404) {
            throw new FileNotFoundException(url);
        } else if (code == 401 || code == 403) {
            throw new AuthNetworkException(response.getStatusLine().toString());
        }
        throw new NetworkException(response.getStatusLine().toString());
    }

    private static void close(CloseableHttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
