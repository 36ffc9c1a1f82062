/*
 * Keeps the parent's JSON bodies but returns a fixed host, ignoring the system property.
 */
package io.dcloud.uniplugin.http.server;

public class TestServer extends ReleaseServer {
    @Override
    public String getHost() {
        return "https://app.sample-server.example/api/";
    }

}
