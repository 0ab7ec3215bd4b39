/*
 * Fluent builder for Apache HttpClient requests. The static get or post factory fixes the method,
 * put adds name/value parameters and addHeader adds headers, then build produces an HttpGet or
 * HttpPost. For GET, the parameters are URL-encoded in UTF-8 into a query string. For POST, they
 * become a form-encoded body, or a JSON string body if setAsJsonEntity(true) was called. A raw
 * string given to putJson takes priority over the parameters when the JSON body is built. Headers
 * are added to the built request in insertion order.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import com.solrirel.etextbooks2.util.Extensions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    
    private static final String DEFAULT_CHARSET = "UTF-8";
    
    private final Type type;
    private final String url;
    private final List<NameValuePair> params;
    private final List<Header> headers;
    /**
     * Only POST reads this flag in build. When true, toJson() is sent as a string body instead of
     * the form body.
     */
    private boolean entityAsJson;
    
    public enum Type {
        GET, POST
    }
    
    /**
     * Raw JSON body from putJson. When it is non-empty, toJson returns it and ignores params.
     */
    private String json;
    
    private Request(Type type, String url) {
        this.type = type;
        this.url = url;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<Header>();
    }
    
    public static Request post(String url) {
        return new Request(Type.POST, url);
    }
    
    public static Request get(String url) {
        return new Request(Type.GET, url);
    }
    
    public Request setAsJsonEntity(boolean entityAsJson) {
        this.entityAsJson = entityAsJson;
        return this;
    }
    
    /**
     * Each call appends a pair, so a repeated key appears more than once in the query or form
     * body.
     */
    public Request put(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
        return this;
    }
    
    public Request addHeader(String name, String value) {
        return addHeader(new BasicHeader(name, value));
    }
    
    public Request addHeader(Header header) {
        headers.add(header);
        return this;
    }
    
    /**
     * Entity constructors can throw UnsupportedEncodingException, which reaches the caller through
     * the IOException clause.
     */
    public HttpRequestBase build() throws IOException {
        HttpRequestBase request;
        if (type == Type.GET) {
            // A '?' is always appended, so a GET with no parameters ends in a bare '?'. For
            // example, put("q","a b") gives url?q=a+b.
            request = new HttpGet(url + "?" + buildQuery());
        } else {
            request = new HttpPost(url);
            org.apache.http.HttpEntity entity = entityAsJson ? new StringEntity(toJson()) : new UrlEncodedFormEntity(params);
            ((HttpPost) request).setEntity(entity);
        }
        for (Header header : headers) {
            request.addHeader(header);
        }
        return request;
    }
    
    private String buildQuery() {
        StringBuilder query = new StringBuilder();
        // Polling a copied queue leaves params intact for later builds. An '&' is added only while
        // another pair remains, so put a then b yields a&b with no trailing separator.
        Queue<NameValuePair> parameters = new ArrayDeque<NameValuePair>(params);
        while (!parameters.isEmpty()) {
            query.append(encode(parameters.poll(), DEFAULT_CHARSET));
            if (parameters.peek() != null) {
                query.append("&");
            }
        }
        return query.toString();
    }
    
    /**
     * A null value emits only the encoded name, so put("flag", null) gives flag; otherwise the
     * result is name=value with both parts encoded in UTF-8.
     */
    private String encode(NameValuePair param, String charset) {
        try {
            return new StringBuilder()
                    .append(param.getValue() == null ? URLEncoder.encode(param.getName(), DEFAULT_CHARSET)
                            : String.format("%s=%s", URLEncoder.encode(param.getName(), DEFAULT_CHARSET), URLEncoder.encode(param.getValue(), DEFAULT_CHARSET)))
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public Request putJson(String json) {
        this.json = json;
        return this;
    }
    
    /**
     * With no raw JSON, the method builds an object from params. For a repeated name the last
     * value wins, and JSONObject.put with a null value leaves that name out.
     */
    public String toJson() {
        String json = null;
        if (Extensions.isNotEmpty(this.json)) {
            json = this.json;
        } else {
            try {
                JSONObject obj = new JSONObject();
                for (NameValuePair param : params) {
                    obj.put(param.getName(), param.getValue());
                }
                json = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request [url=");
        sb.append(url);
        sb.append(", type=");
        sb.append(type);
        sb.append(", params=");
        sb.append(params);
        sb.append(", headers=");
        sb.append(headers);
        sb.append(", json=");
        sb.append(json);
        sb.append("]");
        return sb.toString();
    }
    
    public String getUrl() {
        return url;
    }
    
    /**
     * Always form-encodes params, whatever the JSON settings. It returns null if the encoding is
     * unsupported.
     */
    public HttpEntity getEntity() {
        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }
    
}
