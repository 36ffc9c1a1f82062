/*
 * Supplies the HTTP library with its request host and POST body format: the host comes from a
 * system property with a built-in default, and bodies are sent as JSON.
 */
package io.dcloud.uniplugin.http.server;

import com.hjq.http.config.IHttpPostBodyStrategy;
import com.hjq.http.config.IRequestServer;
import com.hjq.http.model.RequestBodyType;

public class ReleaseServer  implements IRequestServer {
    @Override
    public String getHost() {
        return System.getProperty("uniplugin.server.host", "https://app.sample-server.example/api/");
    }
    @Override
    public IHttpPostBodyStrategy getBodyType() {
        return RequestBodyType.JSON;
    }
}
