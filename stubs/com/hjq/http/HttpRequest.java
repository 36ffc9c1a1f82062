/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.hjq.http.annotation.HttpHeader;
import com.hjq.http.annotation.HttpRename;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.listener.OnHttpListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request: the api's fields become headers (@HttpHeader) or parameters (named by @HttpRename),
 * sent as the query of a GET or the body of a POST to the server host plus getApi(). The response
 * goes through the configured handler into the listener's type; results reach the listener on the
 * main thread unless its owner is destroyed. Network failures are retried as configured.
 */
public final class HttpRequest {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final LifecycleOwner owner;
    private final String method;
    private IRequestApi api;

    HttpRequest(LifecycleOwner owner, String method) {
        this.owner = owner;
        this.method = method;
    }

    public HttpRequest api(IRequestApi api) {
        this.api = api;
        return this;
    }

    public <T> void request(OnHttpListener<T> listener) {
        EasyConfig config = EasyConfig.getInstance();
        Type type = listenerType(listener.getClass());
        Request request;
        try {
            request = build(config);
        } catch (Exception e) {
            deliverFail(listener, config.getHandler().requestFail(api, e));
            return;
        }
        execute(config, request, type, listener, config.getRetryCount());
    }

    private <T> void execute(EasyConfig config, Request request, Type type, OnHttpListener<T> listener, int retriesLeft) {
        if (config.isLogEnabled()) {
            Log.d("EasyHttp", request.method() + " " + request.url());
        }
        config.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retriesLeft > 0 && !isDestroyed()) {
                    MAIN.postDelayed(() -> execute(config, request, type, listener, retriesLeft - 1), config.getRetryTime());
                    return;
                }
                deliverFail(listener, config.getHandler().requestFail(api, e));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) {
                try (Response closing = response) {
                    Object result = config.getHandler().requestSuccess(api, closing, type);
                    MAIN.post(() -> {
                        if (!isDestroyed()) {
                            listener.onHttpSuccess((T) result);
                        }
                    });
                } catch (Throwable t) {
                    deliverFail(listener, config.getHandler().requestFail(api, t));
                }
            }
        });
    }

    private void deliverFail(OnHttpListener<?> listener, Throwable throwable) {
        MAIN.post(() -> {
            if (!isDestroyed()) {
                listener.onHttpFail(throwable);
            }
        });
    }

    /**
     * Here a destroyed owner only keeps results from reaching the listener, while the call and any
     * retry already posted still run; EasyHttp also cancels the owner's calls when it is
     * destroyed.
     */
    private boolean isDestroyed() {
        return owner != null && owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    private Request build(EasyConfig config) throws IllegalAccessException {
        IRequestServer server = config.getServer();
        Map<String, Object> params = new LinkedHashMap<>();
        Request.Builder builder = new Request.Builder();
        for (Class<?> c = api.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(api);
                if (value == null) {
                    continue;
                }
                HttpRename rename = field.getAnnotation(HttpRename.class);
                String name = rename != null ? rename.value() : field.getName();
                if (field.isAnnotationPresent(HttpHeader.class)) {
                    builder.header(name, String.valueOf(value));
                } else {
                    params.put(name, value);
                }
            }
        }
        HttpUrl url = HttpUrl.get(server.getHost() + api.getApi());
        if ("GET".equals(method)) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        // The body is always JSON here, and the server's getBodyType() is never read; in EasyHttp
        // that strategy picks the body, and RequestBodyType.FORM sends the parameters
        // form-encoded.
        RequestBody body = RequestBody.create(new Gson().toJson(params), JSON);
        return builder.url(url).post(body).build();
    }

    /** The T of the OnHttpListener<T> that the listener's class implements, or Object. */
    private static Type listenerType(Class<?> listenerClass) {
        for (Class<?> c = listenerClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                        && ((ParameterizedType) type).getRawType() == OnHttpListener.class) {
                    return ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }
}
