/* Stub: replacement for the EasyHttp library (com.hjq.http), written from this plug-in's calls. */
package com.hjq.http;

import com.hjq.http.config.IRequestHandler;
import com.hjq.http.config.IRequestServer;

import okhttp3.OkHttpClient;

/** The global request configuration, built with with(client)...into(). */
public final class EasyConfig {

    private static volatile EasyConfig sConfig;

    private final OkHttpClient client;
    private IRequestServer server;
    private IRequestHandler handler;
    private boolean logEnabled = true;
    private int retryCount;
    private long retryTime = 2000;

    private EasyConfig(OkHttpClient client) {
        this.client = client;
    }

    public static EasyConfig with(OkHttpClient client) {
        return new EasyConfig(client);
    }

    static EasyConfig getInstance() {
        EasyConfig config = sConfig;
        if (config == null) {
            throw new IllegalStateException("EasyConfig is not set up: call EasyConfig.with(client)...into() first");
        }
        return config;
    }

    public EasyConfig setLogEnabled(boolean enabled) {
        this.logEnabled = enabled;
        return this;
    }

    public EasyConfig setServer(IRequestServer server) {
        this.server = server;
        return this;
    }

    public EasyConfig setHandler(IRequestHandler handler) {
        this.handler = handler;
        return this;
    }

    public EasyConfig setRetryCount(int count) {
        this.retryCount = Math.max(0, count);
        return this;
    }

    public EasyConfig setRetryTime(long millis) {
        this.retryTime = Math.max(0, millis);
        return this;
    }

    public void into() {
        // Only the server and handler are checked here, so a null client gets through and fails
        // later, at the first request's newCall; EasyHttp's into() also rejects a null
        // OkHttpClient.
        if (server == null || handler == null) {
            throw new IllegalArgumentException("EasyConfig needs a server and a handler");
        }
        sConfig = this;
    }

    OkHttpClient getClient() {
        return client;
    }

    IRequestServer getServer() {
        return server;
    }

    IRequestHandler getHandler() {
        return handler;
    }

    boolean isLogEnabled() {
        return logEnabled;
    }

    int getRetryCount() {
        return retryCount;
    }

    long getRetryTime() {
        return retryTime;
    }
}
