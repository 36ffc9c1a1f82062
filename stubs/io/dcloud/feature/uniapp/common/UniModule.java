/* Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): the host that loads this plug-in hands these in. */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

/** Base of a JS module: the host sets mUniSDKInstance and forwards its page's activity events. */
public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
