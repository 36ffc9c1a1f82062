/*
 * Exercises RtcUtils' layout maths, UuidFileUtils' id file and two http/api requests under
 * Robolectric. The request test points the server host property at a MockWebServer. It configures
 * EasyHttp with ReleaseServer and RequestHandler, and enqueues one canned reply per request in the
 * order the requests are sent. It then checks each recorded request's path, Authorization header
 * and body. Last, it pumps the main looper until the success callback has delivered the parsed
 * route.
 */
package io.dcloud.uniplugin

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import io.dcloud.uniplugin.bean.RtcMessageBean
import io.dcloud.uniplugin.example.UniHost
import io.dcloud.uniplugin.http.api.GetInstanceGroupDevicesApi
import io.dcloud.uniplugin.http.api.GetRTCTokenApi
import io.dcloud.uniplugin.http.model.HttpData
import io.dcloud.uniplugin.http.model.RequestHandler
import io.dcloud.uniplugin.http.server.ReleaseServer
import io.dcloud.uniplugin.utils.RtcUtils
import io.dcloud.uniplugin.utils.UuidFileUtils
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 21-23: RtcUtils, UuidFileUtils and the http/api requests through the EasyHttp replacement. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun rtcUtilsFitTheVideoAndMeasureTheFreeArea() {
        // Builds a LoadRtc from a width and a height; the boolean is true when the video is
        // portrait.
        fun loadRtc(width: Int, height: Int) = RtcMessageBean.LoadRtc(height, height > width, "", width)
        // A 720x1280 video in a 1080x1600 area fills the height, so its width is 1600 × 720 / 1280
        // = 900.
        assertEquals(RtcUtils.ContainerSize(900, 1600, 1080, 1600), RtcUtils.calculateContainerSize(loadRtc(720, 1280), 1080, 1600))
        // A 1280x720 video fills the width, so its height is 1080 × 720 / 1280 = 607.5, truncated
        // to 607.
        assertEquals(RtcUtils.ContainerSize(1080, 607, 1080, 1600), RtcUtils.calculateContainerSize(loadRtc(1280, 720), 1080, 1600))
        // A zero width gives null, not a size.
        assertNull(RtcUtils.calculateContainerSize(loadRtc(0, 1280), 1080, 1600))

        val density = context.resources.displayMetrics.density
        // With a null first argument, the bottom controls' height is 120 dp converted to pixels.
        assertEquals((120 * density).toInt(), RtcUtils.calculateBottomControlsHeight(null, context.resources))

        // Measured at exactly 1080x2000, with 50 px of top padding and 30 px of bottom padding.
        val root = FrameLayout(context).apply {
            setPadding(0, 50, 0, 30)
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        }
        // 2000 − 100 − 60 − 50 − 30 = 1760, so both heights and both paddings come off the
        // measured height. With hasPaddingTop the asserted height is 60 more, 1820.
        assertEquals(1080 to 1760, RtcUtils.calculateAvailableSize(root, 100, 60))
        assertEquals(1080 to 1820, RtcUtils.calculateAvailableSize(root, 100, 60, hasPaddingTop = true))

        val params = RelativeLayout.LayoutParams(1, 1)
        RtcUtils.applyContainerSize(params, RtcUtils.ContainerSize(900, 1600, 1080, 1600))
        // The container takes the computed size and gets a CENTER_IN_PARENT rule.
        assertEquals(listOf(900, 1600, RelativeLayout.TRUE), listOf(params.width, params.height, params.rules[RelativeLayout.CENTER_IN_PARENT]))
    }

    @Test
    fun uuidFileKeepsOneIdUntilDeletedAndIgnoresABlankFile() {
        // The same id is answered for as long as the file exists.
        val first = UuidFileUtils.getOrCreateUuid(context)
        assertEquals(first, UuidFileUtils.getOrCreateUuid(context))
        assertEquals(first, UuidFileUtils.readUuid(context))

        UuidFileUtils.deleteUuidFile(context)
        assertEquals(false, UuidFileUtils.uuidFileExists(context))
        val second = UuidFileUtils.getOrCreateUuid(context)
        assertNotEquals(first, second)

        // A .uuid file holding only whitespace reads as no id, and getOrCreateUuid then answers a
        // new one.
        File(context.getExternalFilesDir(null), ".uuid").writeText("  \n")
        assertNull(UuidFileUtils.readUuid(context))
        assertNotEquals(second, UuidFileUtils.getOrCreateUuid(context))
    }

    @Test
    fun requestsSendRenamedFieldsAndTheBearerHeader() {
        val server = MockWebServer().apply { start() }
        System.setProperty("uniplugin.server.host", server.url("/api/").toString())
        // Process-wide EasyHttp setup, pointing at the server host set just above.
        EasyConfig.with(OkHttpClient()).setServer(ReleaseServer()).setHandler(RequestHandler(context)).into()
        val page = Robolectric.buildActivity(UniHost.HostPage::class.java).setup().get()
        // Replies are served in the order they are enqueued: the first goes to the RTC token POST,
        // the second to the devices GET.
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"app_id":"a","token":"t","room_id":"r","user_id":"u","rtc_vendor":"ws_room"}}"""))
        server.enqueue(MockResponse().setBody("""{"code":0,"data":[]}"""))

        var route: GetRTCTokenApi.RtcTokenBean? = null
        // setToken is called twice, the second time with "Bearer " already in it, and the header
        // stays "Bearer abc". The vendor list is trimmed, lowercased, stripped of duplicates and
        // blanks, and has volc put first, as the body check below shows.
        EasyHttp.post(page).api(
            GetRTCTokenApi().setToken("abc").setToken("Bearer abc").setUuid("u1").setPadCode("P1")
                .setSupportedVendors(listOf(" Tencent", "WS_ROOM", "tencent", ""))
        ).request(object : OnHttpListener<HttpData<GetRTCTokenApi.RtcTokenBean>> {
            override fun onHttpSuccess(result: HttpData<GetRTCTokenApi.RtcTokenBean>) {
                route = result.data
            }

            // Any failure is rethrown rather than swallowed.
            override fun onHttpFail(throwable: Throwable) = throw throwable
        })
        // takeRequest blocks until the server has recorded the request.
        val post = server.takeRequest()
        assertEquals("/api/v1/rtc/apply_for_rtc_token", post.path)
        assertEquals("Bearer abc", post.getHeader("Authorization"))
        assertEquals("""{"uuid":"u1","pad_code":"P1","supported_vendors":["volc","tencent","ws_room"]}""", post.body.readUtf8())
        // The success callback runs only while the main looper is pumped, so a new UniHost's
        // runUntil pumps it until route is set.
        UniHost().runUntil { route != null }
        assertEquals("ws_room", route!!.rtc_vendor)

        EasyHttp.get(page).api(GetInstanceGroupDevicesApi().setToken("xyz").setGroupId(7))
            .request(object : OnHttpListener<HttpData<List<Any>>> {
                override fun onHttpSuccess(result: HttpData<List<Any>>) {}
                override fun onHttpFail(throwable: Throwable) = throw throwable
            })
        val get = server.takeRequest()
        // The group id is sent as a query parameter on the GET.
        assertEquals("/api/v1/instance_groups/devices?group_id=7", get.path)
        assertEquals("Bearer xyz", get.getHeader("Authorization"))
        server.shutdown()
    }
}
