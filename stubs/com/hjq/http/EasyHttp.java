/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http;

import androidx.lifecycle.LifecycleOwner;

/** Entry point: EasyHttp.get(owner) / post(owner).api(api).request(listener). */
public final class EasyHttp {

    private EasyHttp() {
    }

    public static HttpRequest get(LifecycleOwner owner) {
        return new HttpRequest(owner, "GET");
    }

    public static HttpRequest post(LifecycleOwner owner) {
        return new HttpRequest(owner, "POST");
    }
}
