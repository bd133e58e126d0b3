/*
 * Filled in by the transfer and sent to listeners through a Bundle, so every field must stay
 * serializable; the key ties the response back to the envelopes waiting on its request.
 */
package com.torlator.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a BRHttpRequest: status, headers, body and how the transfer ended.
 */
public class BRHttpResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private int httpStatus;
    private final HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
    /**
     * HttpClientService counts SUCCESS and FAILED_WITH_STALE_CACHE as success when it reports to
     * listeners.
     */
    private RequestResult error;
    private String contentType;
    private String responseData;

    /**
     * @param key the request's cache key
     */
    public BRHttpResponse(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    /** True for a 2xx status. */
    public boolean isHttpStatusOk() {
        // 200 and 204 count; 304 and 404 do not.
        return httpStatus >= 200 && httpStatus < 300;
    }

    public void addHeaders(Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // Each value list is copied into an ArrayList, which is serializable; a repeated name
            // replaces the earlier list.
            headers.put(field.getKey(), new ArrayList<String>(field.getValue()));
        }
    }

    /** The Content-Length header, or -1 when the server sent none. */
    public long getContentLength() {
        for (Map.Entry<String, ArrayList<String>> header : headers.entrySet()) {
            // Names are matched ignoring case and only the first value is read; a value that is
            // not a number throws NumberFormatException.
            if ("Content-Length".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return Long.parseLong(header.getValue().get(0).trim());
            }
        }
        return -1;
    }

    public RequestResult getError() {
        return error;
    }

    public void setError(RequestResult error) {
        this.error = error;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    @Override
    public String toString() {
        // The body is left out of the text.
        return "BRHttpResponse [status=" + httpStatus + ", result=" + error + ", key=" + key + "]";
    }
}
