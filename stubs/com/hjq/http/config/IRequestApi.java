/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http.config;

/** A request: its path below the server host; its fields are the parameters and headers. */
public interface IRequestApi {
    String getApi();
}
