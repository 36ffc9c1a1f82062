/*
 * Checks under Robolectric that each viewer activity is already finishing once create() returns:
 * ScrcpyWsActivity built with no intent at all, and SelfWebRtcActivity with an intent that names
 * its class but carries no extras.
 */
package io.dcloud.uniplugin

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewerStartTest {

    @Test
    fun scrcpyViewerWithoutRouteExtrasClosesItself() {
        val activity = Robolectric.buildActivity(ScrcpyWsActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selfWebRtcViewerWithoutSignalUrlClosesItself() {
        val intent = Intent(RuntimeEnvironment.getApplication(), SelfWebRtcActivity::class.java)
        val activity = Robolectric.buildActivity(SelfWebRtcActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }
}
