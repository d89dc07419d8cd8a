package com.lanvevan.tracker.net;

import java.util.Map;

/**
 * One request: its url (also the key the screens switch on in onResponse) and its form params.
 */
public class HttpPackageParams {
    private final String url;
    private final Map<String, String> params;
    private boolean notRetry;

    public HttpPackageParams(String url, Map<String, String> params) {
        this.url = url;
        this.params = params == null ? new java.util.HashMap<>() : params;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * A request that is polled again anyway is not retried when it fails.
     */
    public void setNotRetry(boolean notRetry) {
        this.notRetry = notRetry;
    }

    public boolean isNotRetry() {
        return notRetry;
    }
}
