/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http.config;

/** How a POST request's parameters are put into its body. */
public interface IHttpPostBodyStrategy {
}
