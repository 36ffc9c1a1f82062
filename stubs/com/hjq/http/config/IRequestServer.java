/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http.config;

/** The server every request goes to. */
public interface IRequestServer {
    String getHost();

    IHttpPostBodyStrategy getBodyType();
}
