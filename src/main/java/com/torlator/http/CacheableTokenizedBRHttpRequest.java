/*
 * A request whose sent URL is rewritten by a tokenizer, while its cache key is built from the URL
 * as given. A changing token therefore does not change the key.
 */
package com.torlator.http;

public class CacheableTokenizedBRHttpRequest extends BRHttpRequest {

    private static final long serialVersionUID = -1146835186961454947L;

    private String mCacheFriendlyUrl;
    private UrlTokenizer mTokenizer;

    public interface UrlTokenizer {
        String tokenizeUrl(String urlWithToken);
    }

    public CacheableTokenizedBRHttpRequest(String url, UrlTokenizer tokenizer) {
        super();
        // Must be assigned before the setUrl call below, because this class overrides setUrl to
        // call the tokenizer.
        mTokenizer = tokenizer;
        setUrl(url);
    }

    @Override
    public String getKey() {
        // The key is built once and then reused.
        if (key == null) {
            key = getKeyFromParameters(mCacheFriendlyUrl, getQueryParameters(), getPostParameters(),
                    getMultipartPostParameters(), getMethod(), getStringEntity());
        }
        return key;
    }

    @Override
    public void setUrl(String url) {
        mCacheFriendlyUrl = url;
        super.setUrl(mTokenizer.tokenizeUrl(url));
    }

}
