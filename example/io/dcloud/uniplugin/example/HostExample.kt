package io.dcloud.uniplugin.example

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dcloud.uniplugin.ScrcpyWsActivity
import io.dcloud.uniplugin.SelfWebRtcActivity
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.webrtc.DataChannel
import org.webrtc.SurfaceViewRenderer
import standin.CloudStandIn
import uni.dcloud.io.uniplugin_module.R

/**
 * The start: does the uni-app host's part and no more, against the local stand-in servers. Run it
 * with the README's start command; it prints each JS callback, then what the viewer and the stand-in
 * did.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    private val standIn = CloudStandIn().start()

    @After
    fun stop() = standIn.close()

    @Test
    fun run() {
        System.setProperty("uniplugin.server.host", standIn.apiUrl())
        val host = UniHost()
        val application = host.startApplication()
        // Registered after the application exists and before the ExampleDevice helpers insert
        // through the content resolver.
        ExampleMediaProvider.register()
        ExampleDevice.installApp(application, "com.example.notes", "Notes")
        ExampleDevice.installApp(application, "com.example.camera", "Camera")
        val photos = listOf(ExampleDevice.addImage(application, "beach.jpg"), ExampleDevice.addImage(application, "forest.jpg"))
        val document = ExampleDevice.addDocument(application, "report.txt", "quarterly numbers")
        // Files under external storage for listLocalFiles and prepareLocalUploadFile. Download is
        // a folder, so a listing holds both a folder and files.
        val root = Environment.getExternalStorageDirectory()
        File(root, "Download").mkdirs()
        File(root, "Download/readme.txt").writeText("hello from the device")
        File(root, "notes.md").writeText("# notes")

        val page = host.openPage()
        // Prints what the hooks class logged under its tag while the application started.
        println("hooks: " + ShadowLog.getLogsForTag("TestModule_AppProxy").joinToString { it.msg })
        val module = host.loadModule("TestModule")

        fun show(method: String, options: String?, answers: List<Any?>) =
            println("$method(${options ?: ""}) -> ${answers.joinToString().take(600)}")
        // call prints straight away. For a picker the answer list is still empty at that point; it
        // fills once answerStartedActivity runs, and show prints it again.
        fun call(method: String, options: String? = null) = host.call(module, method, options).also { show(method, options, it) }

        call("testAsyncFunc", "{}")
        call("testSyncFunc")
        // init answers through no callback, so it is called directly, and its effect is read from
        // the hooks class's last log line.
        host.call(module, "init")
        println("init() -> no callback; set up EasyHttp, Gson and " + ShadowLog.getLogsForTag("TestModule_AppProxy").last().msg)
        call("listInstalledApps", """{"includeSystem":false}""")
        call("listLocalFiles", """{"path":"${root.absolutePath}"}""")
        // A folder that does not exist, to print the module's answer for a missing path.
        call("listLocalFiles", """{"path":"${root.absolutePath}/no-such-folder"}""")
        val pickedFiles = call("pickLocalFiles", "{}")
        // Answers the picker's startActivityForResult with the document's URI. The page hands the
        // result to its modules, and that result fills pickedFiles.
        host.answerStartedActivity(Activity.RESULT_OK, Intent().apply { data = document })
        show("pickLocalFiles result", null, pickedFiles)
        call("listGalleryImages", """{"limit":10}""")
        val pickedImages = call("pickGalleryImages", "{}")
        // The two photos arrive as ClipData, the multi-select shape, instead of as a single data
        // URI.
        host.answerStartedActivity(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("photos", photos[0]).apply { addItem(ClipData.Item(photos[1])) }
        })
        show("pickGalleryImages result", null, pickedImages)
        call("prepareGalleryImage", """{"contentUri":"${photos[0]}","name":"beach-copy.jpg"}""")
        call("prepareLocalUploadFile", """{"path":"${root.absolutePath}/notes.md"}""")
        // Options with a name but no path, to print the module's answer for that case.
        call("prepareLocalUploadFile", """{"name":"missing-path.txt"}""")
        call("prepareTextUploadFile", """{"content":"text for the cloud","name":"note.txt"}""")
        // Hands request code 1000 with a "respond" extra straight to the first module, with no
        // started activity. Its reaction is read from the module's log.
        page.modules.first().onActivityResult(1000, Activity.RESULT_OK, Intent().putExtra("respond", "done"))
        println("onActivityResult(1000, respond) -> log: " + ShadowLog.getLogsForTag("TestModule").last().msg)
        // Calls once with an empty token and once with a real one, so that both answers are
        // printed.
        call("gotoUniAppWithToken", """{"token":"","padCode":"PAD-A1"}""")
        call("gotoUniAppWithToken", """{"token":"demo-token","padCode":"PAD-A1"}""")

        // The intent the page was asked to start. Robolectric does not launch it, so the viewer
        // activity is built from it by hand.
        val intent = host.nextStartedActivity() ?: error("gotoUniAppWithToken opened nothing")
        println("viewer asked for: ${intent.component?.className} extras=${intent.extras?.keySet()?.sorted()}")
        val controller = Robolectric.buildActivity(ScrcpyWsActivity::class.java, intent).setup()
        val viewer = controller.get()
        val texture = viewer.findViewById<TextureView>(R.id.tv_texture)
        // Robolectric gives a TextureView no surface, so one is attached and the listener is told
        // it is available at 720x1280.
        val surfaceTexture = SurfaceTexture(0)
        texture.setSurfaceTexture(surfaceTexture)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surfaceTexture, 720, 1280)
        // The condition never holds, so this simply pumps the main looper for 6 seconds of real
        // time while the viewer routes and connects.
        host.runUntil(6000) { false }
        tap(texture)
        listOf(R.id.btnBack, R.id.btnHome, R.id.btnRecent).forEach { viewer.findViewById<View>(it).performClick() }
        host.runUntil(1000) { false }
        // statsQueuedFrames is private, so it is read by reflection.
        val queued = ScrcpyWsActivity::class.java.getDeclaredField("statsQueuedFrames").apply { isAccessible = true }.getInt(viewer)
        println("viewer status: '${viewer.findViewById<TextView>(R.id.tv_status).text}' frames queued=$queued finishing=${viewer.isFinishing}")
        // Only the lines about the route, the socket opening, the video settings and keyframe
        // requests are printed from the viewer's log.
        println("viewer log: " + ShadowLog.getLogsForTag("ScrcpyWsActivity").map { it.msg }
            .filter { it.contains("route_refresh") || it.contains("on_open") || it.contains("SetVideoSettings") || it.contains("request_keyframe send") }
            .joinToString("\n  ", prefix = "\n  "))
        controller.pause().stop().destroy()

        // A device that the stand-in routes as self_webrtc: the ws_room viewer hands it on.
        call("gotoUniAppWithToken", """{"token":"demo-token","padCode":"PAD-W4"}""")
        // Builds the viewer from the page's newly started intent, then waits up to runUntil's
        // default 5 seconds for it to finish. The redirect is taken from the viewer's own shadow,
        // not from the page.
        val router = Robolectric.buildActivity(ScrcpyWsActivity::class.java, host.nextStartedActivity()).setup()
        host.runUntil { router.get().isFinishing }
        val webrtcIntent = shadowOf(router.get()).nextStartedActivity ?: error("no redirect for PAD-W4")
        println("viewer for PAD-W4 redirected to ${webrtcIntent.component?.className} signal_url=${webrtcIntent.getStringExtra("signal_url")}")
        router.pause().stop().destroy()
        val webrtc = Robolectric.buildActivity(SelfWebRtcActivity::class.java, webrtcIntent).setup()
        val status = webrtc.get().findViewById<TextView>(R.id.tv_status)
        // Waits, up to 5 seconds, until the status reads "video attached" and has been hidden.
        host.runUntil { status.visibility == View.GONE && status.text == "video attached" }
        val container = webrtc.get().findViewById<ViewGroup>(R.id.video_container)
        // Taps the first SurfaceViewRenderer found among the video container's children.
        tap((0 until container.childCount).map { container.getChildAt(it) }.first { it is SurfaceViewRenderer })
        // These ids are looked up by name at run time. The orientation printed below shows the
        // effect of btnRotate.
        listOf("btnBack", "btnHome", "btnRecent", "btnRotate").forEach {
            webrtc.get().findViewById<View>(webrtc.get().resources.getIdentifier(it, "id", webrtc.get().packageName)).performClick()
        }
        println("webrtc viewer status: '${status.text}' orientation=${webrtc.get().requestedOrientation}, signalling: " +
            ShadowLog.getLogsForTag("SelfWebRtcActivity").map { it.msg }.filter { it.startsWith("step=handleSignalMessage") })
        // Every log line written under DataChannel.TAG.
        println("webrtc stand-in: " + ShadowLog.getLogsForTag(DataChannel.TAG).joinToString("\n  ", prefix = "\n  ") { it.msg })
        webrtc.pause().stop().destroy()
        println("stand-in received:" + standIn.received.joinToString("\n  ", prefix = "\n  "))
    }

    /**
     * A 50 ms tap at the view's centre. Both events share one down time, as the two halves of one
     * gesture do.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
    }
}
