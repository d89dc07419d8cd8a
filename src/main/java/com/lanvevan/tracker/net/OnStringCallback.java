package com.lanvevan.tracker.net;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Answers of OkgoUtil, always on the main thread.
 */
public interface OnStringCallback {
    void onResponse(String body, Call call, Response response, HttpPackageParams params);

    void onError(Call call, Response response, Throwable e, HttpPackageParams params);
}
