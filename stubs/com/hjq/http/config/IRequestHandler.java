/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http.config;

import java.lang.reflect.Type;

import okhttp3.Response;

/** Turns a response into the listener's type, or a failure into the throwable the listener gets. */
public interface IRequestHandler {
    Object requestSuccess(IRequestApi api, Response response, Type type) throws Exception;

    Throwable requestFail(IRequestApi api, Throwable throwable);
}
