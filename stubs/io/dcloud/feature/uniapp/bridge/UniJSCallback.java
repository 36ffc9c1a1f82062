/* Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): the host that loads this plug-in hands these in. */
package io.dcloud.feature.uniapp.bridge;

/** Hands a result back to the JS caller. */
public interface UniJSCallback {
    void invoke(Object data);
}
