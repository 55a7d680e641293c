/*
 * Sends asynchronous POSTs through one shared OkHttpClient and passes each result to a
 * ResultCallback on the main thread. Gson parses the result into the type argument of the
 * callback's subclass. postAsync wraps JSON or raw bytes in a body. post records the call with its
 * tag in sPendingCalls and enqueues it. OkHttp's callback thread reads and parses the reply, and
 * deliver posts the outcome to the main looper. There the call is removed from sPendingCalls
 * before the callback runs. A call that cancelTag has already removed is dropped silently.
 * sPendingCalls is shared by caller, worker and main threads, so every access locks on it.
 */
package com.evdazo.f3.android.corea.manager;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 网络请求管理：异步 POST，结果按回调的泛型解析后在主线程回调
 */
public class HttpManager {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Gson sGson = new Gson();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /** 尚未回调的请求及其 tag */
    private static final Map<Call, Object> sPendingCalls = new HashMap<>();

    public static abstract class ResultCallback<T> {
        /**
         * Read from the runtime class's generic superclass, so only a subclass with a concrete
         * type argument works. For example, the anonymous new Got<Response4Java<JsonElement>>() {
         * } yields Response4Java<JsonElement>. A class with no type argument on its superclass
         * fails this cast as soon as it is constructed.
         */
        final Type mType = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }

    public static void postAsync(String url, String json, ResultCallback callback, Object tag) {
        post(url, RequestBody.create(JSON, json), callback, tag);
    }

    public static void postAsync(String url, byte[] data, ResultCallback callback, Object tag) {
        post(url, RequestBody.create(OCTET_STREAM, data), callback, tag);
    }

    /**
     * 取消 tag 的所有请求，它们不再回调
     */
    public static void cancelTag(Object tag) {
        synchronized (sPendingCalls) {
            Iterator<Map.Entry<Call, Object>> it = sPendingCalls.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Call, Object> entry = it.next();
                // Tags are matched by identity, not equals, so the caller must pass the very same
                // object it used in postAsync.
                if (entry.getValue() == tag) {
                    entry.getKey().cancel();
                    // Removing the entry is what silences the callback: a reply already queued on
                    // the main looper finds no entry in deliver and is dropped.
                    it.remove();
                }
            }
        }
    }

    private static void post(String url, RequestBody body, final ResultCallback callback, Object tag) {
        final Request request = new Request.Builder().url(url).post(body).build();
        final Call call = sClient.newCall(request);
        synchronized (sPendingCalls) {
            // Registered before enqueue, so the entry exists by the time any delivery for this
            // call runs.
            sPendingCalls.put(call, tag);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                deliver(call, callback, request, e, null);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // The body is read in full before the status is checked, which also releases
                    // the response.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        // A non-2xx status joins the network-failure path; for example, a 404
                        // reaches onError as "HTTP 404".
                        throw new IOException("HTTP " + response.code());
                    }
                    // Parsing runs on the worker thread. A body that does not fit mType, such as a
                    // string where an Integer is expected, throws JsonParseException and goes to
                    // onError.
                    deliver(call, callback, request, null, sGson.fromJson(body, callback.mType));
                } catch (IOException | JsonParseException e) {
                    deliver(call, callback, request, e, null);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(final Call call, final ResultCallback callback, final Request request,
                                final Exception error, final Object result) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sPendingCalls) {
                    // Null here means cancelTag already took the call, so neither callback runs.
                    // Otherwise the entry is cleared, so each call is delivered at most once.
                    if (sPendingCalls.remove(call) == null) {
                        return;
                    }
                }
                if (error != null) {
                    callback.onError(request, error);
                } else {
                    callback.onResponse(result);
                }
            }
        });
    }
}
