/*
 * Sends the app's form posts and file downloads through one shared okhttp client and hands every
 * answer to an OnStringCallback on the main thread. loadData, postData and sendPostPhotoRequest
 * each build a form or multipart body and go through the same send, which builds the request from
 * serverUrl, tags it and, after a network failure, sends the same body again until its retries run
 * out. downloadFile takes its own path with a GET and no retries. Cookies live in one static
 * per-host map shared by all instances, so a cookie set by one answer goes with later requests
 * from any screen, and cancleByTag stops calls by their tag so that they are never answered.
 */
package com.lanvevan.tracker.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvevan.tracker.common.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Sends the app's requests with okhttp as form posts (multipart for file uploads) and answers on
 * the main thread.
 * The system property {@code tracker.server} (say {@code http://127.0.0.1:8080}), when set,
 * replaces the scheme, host and port of every request.
 */
public class OkgoUtil {
    public static final String SERVER_PROPERTY = "tracker.server";
    /**
     * Cookies per host name, shared by every OkgoUtil; it is only touched inside synchronized
     * blocks because okhttp calls the cookie jar from its own threads.
     */
    private static final Map<String, List<Cookie>> COOKIES = new HashMap<>();
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    synchronized (COOKIES) {
                        List<Cookie> kept = COOKIES.get(url.host());
                        // A new cookie replaces a kept one with the same name, domain and path;
                        // the other kept cookies stay and the new ones are appended. Example: kept
                        // [sid, lang] and an answer that sets sid again gives [lang, new sid].
                        List<Cookie> merged = new ArrayList<>();
                        if (kept != null) {
                            for (Cookie old : kept) {
                                boolean replaced = false;
                                for (Cookie c : cookies) {
                                    if (c.name().equals(old.name()) && c.domain().equals(old.domain())
                                            && c.path().equals(old.path())) {
                                        replaced = true;
                                    }
                                }
                                if (!replaced) {
                                    merged.add(old);
                                }
                            }
                        }
                        merged.addAll(cookies);
                        COOKIES.put(url.host(), merged);
                    }
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    synchronized (COOKIES) {
                        List<Cookie> cookies = COOKIES.get(url.host());
                        // A host with no cookies yet gets an empty list, so okhttp adds no Cookie
                        // header.
                        return cookies == null ? new ArrayList<>() : cookies;
                    }
                }
            })
            .build();
    /**
     * Every answer is posted here so that callbacks can touch views; okhttp runs its Callback on
     * worker threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Sends a request tagged with its callback. */
    public void loadData(OnStringCallback callback, HttpPackageParams params) {
        // The callback doubles as the tag, so cancleByTag(callback) stops all of its requests.
        loadData(callback, callback, params);
    }

    /**
     * Sends a request that changes data on the server (a recharge, a sale) once: it is not
     * retried on a failure, so it can't be carried out twice.
     */
    public void postData(OnStringCallback callback, HttpPackageParams params) {
        send(callback, callback, params, 0);
    }

    public void loadData(OnStringCallback callback, Object tag, HttpPackageParams params) {
        // A request marked notRetry is sent once; any other request is sent again after a network
        // failure, up to DEFAULT_RETRY_COUNT more times.
        send(callback, tag, params, params.isNotRetry() ? 0 : Constants.Config.DEFAULT_RETRY_COUNT);
    }

    private void send(OnStringCallback callback, Object tag, HttpPackageParams params, int retries) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.getParams().entrySet()) {
            // Null values are skipped, so a param put as null is absent from the form, not sent
            // empty.
            if (e.getValue() != null) {
                body.add(e.getKey(), e.getValue());
            }
        }
        send(callback, tag, params, body.build(), retries);
    }

    /**
     * Uploads a file as a multipart form post: the params as text parts and the file under the
     * part name {@code fileKey}, answered like loadData.
     */
    public void sendPostPhotoRequest(OnStringCallback callback, File file, HttpPackageParams params, String fileKey) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.getParams().entrySet()) {
            if (e.getValue() != null) {
                body.addFormDataPart(e.getKey(), e.getValue());
            }
        }
        // The content type is guessed from the file name's extension; an unknown extension or none
        // falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        body.addFormDataPart(fileKey, file.getName(),
                RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file));
        send(callback, callback, params, body.build(), params.isNotRetry() ? 0 : Constants.Config.DEFAULT_RETRY_COUNT);
    }

    private void send(OnStringCallback callback, Object tag, HttpPackageParams params, RequestBody body, int retries) {
        Request request = new Request.Builder().url(serverUrl(params.getUrl())).tag(tag)
                .post(body).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A canceled call also ends up here; it is dropped with no retry and no answer.
                if (call.isCanceled()) {
                    return;
                }
                // Only failures with no HTTP answer (connect errors, timeouts, broken streams) are
                // retried, reusing the same body. Example: with retries at 2, a call that fails
                // three times in a row reaches onError once.
                if (retries > 0) {
                    send(callback, tag, params, body, retries - 1);
                    return;
                }
                mainHandler.post(() -> callback.onError(call, null, e, params));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole body is read here, off the main thread, so the callback receives a
                    // plain string.
                    String text = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful()) {
                        mainHandler.post(() -> callback.onResponse(text, call, response, params));
                    } else {
                        // An answer outside 2xx goes to onError with the response and an
                        // IOException such as "HTTP 500", and it is not retried.
                        IOException e = new IOException("HTTP " + response.code());
                        mainHandler.post(() -> callback.onError(call, response, e, params));
                    }
                } catch (IOException e) {
                    // Reading the body failed; if that was caused by a cancel, nothing is
                    // answered.
                    if (call.isCanceled()) {
                        return;
                    }
                    mainHandler.post(() -> callback.onError(call, response, e, params));
                }
            }
        });
    }

    /**
     * Downloads the URL (a GET) into the file, replacing it, its folder made as needed; answered
     * like loadData with the file's path as the body. An answer that is not 2xx, or one that can't
     * be written, goes to onError and leaves the file as it was.
     */
    public void downloadFile(OnStringCallback callback, HttpPackageParams params, File target) {
        Request request = new Request.Builder().url(serverUrl(params.getUrl())).tag(callback).get().build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    mainHandler.post(() -> callback.onError(call, null, e, params));
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The download is written to a sibling file with ".part" added (map.png becomes
                // map.png.part) and renamed to the target only when complete, so a failed download
                // leaves the target as it was.
                File part = new File(target.getPath() + ".part");
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    File folder = target.getParentFile();
                    // The folder is made only when it is missing; a target with no parent folder
                    // needs none.
                    if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("can't make " + folder);
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                        sink.writeAll(response.body().source());
                    }
                    if (!part.renameTo(target)) {
                        throw new IOException("can't write " + target);
                    }
                    mainHandler.post(() -> callback.onResponse(target.getAbsolutePath(), call, response, params));
                } catch (IOException e) {
                    // The partial file is removed whichever step failed.
                    part.delete();
                    if (!call.isCanceled()) {
                        mainHandler.post(() -> callback.onError(call, response, e, params));
                    }
                } finally {
                    // The response is closed on every path, success or failure.
                    response.close();
                }
            }
        });
    }

    /** Cancels the requests sent with this tag; they are not answered. */
    public void cancleByTag(Object tag) {
        // Both queued and running calls are searched, since a call may not have started yet; tag
        // must not be null because equals is called on it.
        for (Call call : CLIENT.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : CLIENT.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    static HttpUrl serverUrl(String url) {
        // HttpUrl.get throws IllegalArgumentException for a url it can't parse, and the same
        // applies to a malformed tracker.server value.
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return target;
        }
        HttpUrl base = HttpUrl.get(server);
        // Only the scheme, host and port change; path and query stay. Example: with the property
        // pointing at a local http server on port 8080, an https request for /api/login?x=1 keeps
        // /api/login?x=1 but goes over http to that host and port.
        return target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
