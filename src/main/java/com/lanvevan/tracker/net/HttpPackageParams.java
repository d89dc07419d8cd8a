package com.lanvevan.tracker.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One request: its url (also the key the screens switch on in onResponse) and its form params.
 */
public class HttpPackageParams {
    private final String url;
    private final HashMap<String, String> params;

    public HttpPackageParams(String url, HashMap<String, String> params) {
        this.url = url;
        this.params = params == null ? new HashMap<>() : params;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
