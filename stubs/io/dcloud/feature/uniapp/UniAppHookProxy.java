/* Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): the host that loads this plug-in hands these in. */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** The hooks class the host calls when the application's process starts. */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
