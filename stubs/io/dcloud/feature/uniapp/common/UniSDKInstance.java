/* Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): the host that loads this plug-in hands these in. */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

/** The host page a module instance belongs to. */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
