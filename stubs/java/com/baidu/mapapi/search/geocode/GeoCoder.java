// Stand-in for the Baidu search SDK (not served here): no Baidu service is reachable, so every reverse lookup answers, on the main thread, that nothing was found.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            throw new IllegalArgumentException("option or location can not be null");
        }
        OnGetGeoCoderResultListener target = listener;
        if (target != null) {
            mainHandler.post(() -> target.onGetReverseGeoCodeResult(
                    new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null)));
        }
        return true;
    }

    /** Frees the search: later searches answer no one. */
    public void destroy() {
        listener = null;
    }
}
