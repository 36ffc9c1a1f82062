package io.dcloud.uniplugin.http.model;

import android.content.Context;

import com.hjq.gson.factory.GsonFactory;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestHandler;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Parses each response body into the type the listener asks for with GsonFactory's Gson, and fails
 * the request with the body's message when its code is not 0.
 */
public final class RequestHandler implements IRequestHandler {

    public RequestHandler(Context context) {
    }

    @Override
    public Object requestSuccess(IRequestApi api, Response response, Type type) throws Exception {
        ResponseBody body = response.body();
        String text = body == null ? "" : body.string();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + api.getApi() + ": " + text);
        }
        Object result = GsonFactory.getSingletonGson().fromJson(text, type);
        if (result instanceof HttpData && ((HttpData<?>) result).getCode() != 0) {
            HttpData<?> data = (HttpData<?>) result;
            throw new IllegalStateException(data.getMessage() != null ? data.getMessage() : "code " + data.getCode());
        }
        return result;
    }

    @Override
    public Throwable requestFail(IRequestApi api, Throwable throwable) {
        return throwable;
    }
}
