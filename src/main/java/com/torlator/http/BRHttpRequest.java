/*
 * Describes one HTTP transfer as plain serializable data: subclasses fill the protected fields,
 * and the service reads them back through the getters. getKey hashes the fields that pick the
 * response into a key. HttpClientService uses that key to name cache files and to join identical
 * requests already in flight.
 */
package com.torlator.http;

import com.torlator.tools.MD5;
import com.torlator.tools.NetworkTools.BRMultipartPostDataParameter;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request as HttpTransferTask runs it. Serializable, so it can travel in an intent to
 * HttpClientService. Subclasses set the protected fields; the defaults make a plain GET.
 */
public class BRHttpRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Cache key; computed on first use and cleared when the URL changes. */
    protected String key;
    protected String url;
    /**
     * The method is part of the key, so the same URL with another method gets another cache entry.
     */
    protected BRHttpMethod method = BRHttpMethod.AUTO;
    protected Map<String, String> queryParameters;
    protected Map<String, String> postParameters;
    /**
     * Headers are left out of the key, so requests that differ only in headers share a cache entry
     * and an in-flight transfer.
     */
    protected Map<String, String> headers;
    protected List<BRMultipartPostDataParameter> multipartPostParameters;
    /** Raw body, sent when there are no post parameters. */
    protected String stringEntity;
    protected String stringEntityCharset = "UTF-8";
    protected String stringEntityContentType;
    /**
     * Set by performHttpRequest from NetworkTools; not part of the key.
     */
    protected String userAgent;
    /** Connect and read timeout in ms. */
    protected int timeout = 10000;
    /** Raw resource ids for HTTPS with a bundled keystore; 0 uses the system CAs only. */
    protected int certResId;
    protected int keystoreResId;
    /** String resource id of the keystore password. */
    protected int keystorePasswordResId;
    /** Buffer a multipart upload whole to send its exact length, instead of streaming it in chunks. */
    protected boolean bufferUpload;
    /** When set, the body is written to this file instead of kept in the response. */
    protected String downloadFilePath;
    protected int attempts = 1;
    protected int retryDelayMs = 2000;
    protected boolean doNotCache;
    /** Skip the stale cached body when every attempt fails. */
    protected boolean forceDownload;
    /** Queue priority; a higher value runs first. */
    protected int priority;

    /**
     * MD5 of everything that selects the response: method, URL, parameters, parts and body.
     * Null if MD5 is unavailable.
     */
    public static String getKeyFromParameters(String url, Map<String, String> query, Map<String, String> post,
            List<BRMultipartPostDataParameter> multipart, BRHttpMethod method, String entity) {
        // Null members append as the text "null", so a request with no query, post data or body
        // still gets a key, built from its method and URL.
        StringBuilder sb = new StringBuilder().append(method).append(url).append(query).append(post).append(entity);
        if (multipart != null) {
            for (BRMultipartPostDataParameter part : multipart) {
                // Only the field and file name of each part go into the key; the part contents do
                // not.
                sb.append(part.fieldName).append(part.fileName);
            }
        }
        try {
            // The same input string gives the same key, so identical requests share one cache file
            // and one transfer.
            return MD5.hashString(sb.toString());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public String getKey() {
        // Fields changed after this first hashing, for example through setMethod, do not show in
        // the key until key is set to null again.
        if (key == null) {
            key = getKeyFromParameters(url, queryParameters, postParameters, multipartPostParameters, method,
                    stringEntity);
        }
        return key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        key = null;
    }

    public BRHttpMethod getMethod() {
        return method;
    }

    public void setMethod(BRHttpMethod method) {
        this.method = method;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public Map<String, String> getPostParameters() {
        return postParameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public List<BRMultipartPostDataParameter> getMultipartPostParameters() {
        return multipartPostParameters;
    }

    public String getStringEntity() {
        return stringEntity;
    }

    public String getStringEntityCharset() {
        return stringEntityCharset;
    }

    public String getStringEntityContentType() {
        return stringEntityContentType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getCertResId() {
        return certResId;
    }

    public int getKeystoreResId() {
        return keystoreResId;
    }

    public int getKeystorePasswordResId() {
        return keystorePasswordResId;
    }

    public boolean isBufferUpload() {
        return bufferUpload;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public int getAttempts() {
        return attempts;
    }

    public int getRetryDelayMs() {
        return retryDelayMs;
    }

    public boolean isDoNotCache() {
        return doNotCache;
    }

    public boolean isForceDownload() {
        return forceDownload;
    }

    /**
     * Read by QueuedTask to order the pending queue.
     */
    public int getPriority() {
        return priority;
    }
}
