/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http.model;

import com.hjq.http.config.IHttpPostBodyStrategy;

/** JSON sends POST parameters as one JSON object. */
public enum RequestBodyType implements IHttpPostBodyStrategy {
    JSON
}
