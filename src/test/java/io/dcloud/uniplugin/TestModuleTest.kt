/*
 * Calls TestModule through UniHost the way a page would, passing JSON option strings, and checks
 * the JSON answers and side effects. Before each test the server host property is pointed at a
 * fresh standIn, ExampleMediaProvider is registered, a page opens and the module is loaded by
 * name. Picker methods start an activity for result and answer only after
 * host.answerStartedActivity completes it, so their answer lists are read afterwards.
 * containersRequest sends a real EasyHttp request to standIn, which tests use to show that init or
 * the activity hooks configured HTTP.
 */
package io.dcloud.uniplugin

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Environment
import android.provider.MediaStore
import com.alibaba.fastjson.JSONObject
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnHttpListener
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uniplugin.example.ExampleDevice
import io.dcloud.uniplugin.example.ExampleMediaProvider
import io.dcloud.uniplugin.example.UniHost
import io.dcloud.uniplugin.http.api.GetContainersListApi
import io.dcloud.uniplugin.http.model.HttpData
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.CloudStandIn

/** Jobs 1-11: TestModule and TestModule_AppProxy called as the uni-app host calls them. */
@RunWith(RobolectricTestRunner::class)
class TestModuleTest {

    private val standIn = CloudStandIn().start()
    private val host = UniHost()
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var module: UniModule

    @Before
    fun openPage() {
        // Set before the page opens, so module code that reads it sees standIn's address; the
        // media provider is registered before any gallery or document query.
        System.setProperty("uniplugin.server.host", standIn.apiUrl())
        ExampleMediaProvider.register()
        host.openPage()
        module = host.loadModule("TestModule")
    }

    @After
    fun stop() = standIn.close()

    /**
     * host.call returns the answers the module sent back; picker tests read them only after
     * host.answerStartedActivity.
     */
    private fun call(method: String, options: String? = null) = host.call(module, method, options)

    /**
     * single() fails unless exactly one answer came back, and that answer must be a fastjson
     * JSONObject.
     */
    private fun answer(method: String, options: String? = null) = call(method, options).single() as JSONObject

    /**
     * Sends a real EasyHttp GET to standIn and waits on host.runUntil. It returns null if no
     * answer came, and onHttpFail rethrows so request errors fail the test.
     */
    private fun containersRequest(): HttpData<List<GetContainersListApi.ContainerItem>>? {
        var answer: HttpData<List<GetContainersListApi.ContainerItem>>? = null
        EasyHttp.get(host.page).api(GetContainersListApi().setToken("t"))
            .request(object : OnHttpListener<HttpData<List<GetContainersListApi.ContainerItem>>> {
                override fun onHttpSuccess(result: HttpData<List<GetContainersListApi.ContainerItem>>) {
                    answer = result
                }

                override fun onHttpFail(throwable: Throwable) = throw throwable
            })
        host.runUntil { answer != null }
        return answer
    }

    @Test
    fun testMethodsAnswerSuccess() {
        assertEquals("success", answer("testAsyncFunc", "{}").getString("code"))
        assertEquals("success", answer("testSyncFunc").getString("code"))
    }

    @Test
    fun initSetsUpGsonHttpAndMmkv() {
        // The Gson parse callback and EasyHttp's static sConfig are both cleared; the field is set
        // with a null receiver because it is static. The checks below therefore pass only if init
        // sets both again.
        GsonFactory.setParseExceptionCallback(null)
        EasyConfig::class.java.getDeclaredField("sConfig").apply { isAccessible = true }.set(null, null)

        call("init")

        // The value for code is a word, and this parse must log a message containing #code under
        // TestModule_AppProxy, showing that init installed the callback.
        GsonFactory.getSingletonGson().fromJson("""{"code":"zero","message":"m"}""", HttpData::class.java)
        assertTrue(ShadowLog.getLogsForTag("TestModule_AppProxy").any { it.msg.contains("#code") })
        assertTrue(ShadowLog.getLogsForTag("TestModule_AppProxy").any { it.msg.endsWith(File(application.filesDir, "mmkv").path) })
        // Five containers from standIn show that EasyHttp was configured to reach it.
        assertEquals(5, containersRequest()!!.data.size)
    }

    @Test
    fun gotoUniAppWithTokenOpensTheViewerOrAnswersAnError() {
        // Without a token the call answers error and starts nothing. With a token it opens
        // ScrcpyWsActivity, carrying token and padCode as auth_token and pad_code.
        assertEquals("error", answer("gotoUniAppWithToken", """{"padCode":"PAD-A1"}""").getString("code"))
        assertNull(host.nextStartedActivity())

        assertEquals("success", answer("gotoUniAppWithToken", """{"token":"tk","padCode":"PAD-A1"}""").getString("code"))
        val intent = host.nextStartedActivity()!!
        assertEquals(ScrcpyWsActivity::class.java.name, intent.component!!.className)
        assertEquals("tk", intent.getStringExtra("auth_token"))
        assertEquals("PAD-A1", intent.getStringExtra("pad_code"))
    }

    @Test
    fun listInstalledAppsListsLaunchableAppsByName() {
        ExampleDevice.installApp(application, "com.example.zoo", "zoo")
        ExampleDevice.installApp(application, "com.example.atlas", "Atlas")
        ExampleDevice.installApp(application, "com.example.system", "System UI")
        // Marks com.example.system as a system app in the package manager's record, so
        // includeSystem decides whether it is listed.
        shadowOf(application.packageManager).getInternalMutablePackageInfo("com.example.system")
            .applicationInfo!!.apply { flags = flags or ApplicationInfo.FLAG_SYSTEM }

        val apps = answer("listInstalledApps", """{"includeSystem":false}""").getJSONArray("data")
        assertEquals(listOf("Atlas", "zoo"), apps.map { (it as JSONObject).getString("name") })
        val atlas = apps.getJSONObject(0)
        assertEquals(4096L, atlas.getLongValue("size"))
        assertTrue(atlas.getString("icon").startsWith("data:image/png;base64,"))
        assertTrue(File(atlas.getString("iconPath").removePrefix("file://")).isFile)
        assertEquals(3, answer("listInstalledApps", """{"includeSystem":true}""").getJSONArray("data").size)
    }

    @Test
    fun listLocalFilesPutsFoldersFirstAndFallsBackToTheRoot() {
        val root = Environment.getExternalStorageDirectory()
        File(root, "b.txt").writeText("b")
        File(root, "Zeta").mkdirs()
        File(root, ".hidden").writeText("h")
        File(root, "a.txt").writeText("aa")

        // The requested folder does not exist, so the listing falls back to the storage root and
        // reports that path.
        val listing = answer("listLocalFiles", """{"path":"${root.absolutePath}/missing"}""")
        assertEquals(root.absolutePath, listing.getString("path"))
        val entries = listing.getJSONArray("data").map { it as JSONObject }
        // The folder Zeta comes before the files, which follow by name. .hidden is left out, and
        // a.txt has size 2 for its two bytes.
        assertEquals(listOf("Zeta", "a.txt", "b.txt"), entries.map { it.getString("name") })
        assertEquals(2L, entries[1].getLongValue("size"))
    }

    @Test
    fun pickLocalFilesAnswersThePickedDocuments() {
        val report = ExampleDevice.addDocument(application, "report.txt", "numbers")
        val answers = call("pickLocalFiles", "{}")
        // The document picker starts for result and stays pending until host.answerStartedActivity
        // delivers the document uri.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(host.page).peekNextStartedActivityForResult().intent.action)

        host.answerStartedActivity(Activity.RESULT_OK, Intent().setData(report))

        val file = (answers.single() as JSONObject).getJSONArray("data").getJSONObject(0)
        assertEquals("report.txt", file.getString("name"))
        // Size 7 is the byte length of "numbers", and the extension is the part of the name after
        // its dot.
        assertEquals(7L, file.getLongValue("size"))
        assertEquals("txt", file.getString("extension"))
    }

    @Test
    fun listGalleryImagesListsNewestFirstUpToTheLimit() {
        // DATE_MODIFIED is set to 1000, 1001 and 1002 seconds, so three.jpg is the newest.
        listOf("one.jpg", "two.jpg", "three.jpg").forEachIndexed { index, name ->
            val uri = ExampleDevice.addImage(application, name)
            application.contentResolver.update(uri, android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DATE_MODIFIED, 1000L + index)
            }, null, null)
        }

        val images = answer("listGalleryImages", """{"limit":2}""").getJSONArray("data").map { it as JSONObject }
        assertEquals(listOf("three.jpg", "two.jpg"), images.map { it.getString("name") })
        // Limit 2 keeps the two newest. modifiedAt is in milliseconds: 1002 s × 1000 = 1002000.
        assertEquals(1002_000L, images[0].getLongValue("modifiedAt"))
    }

    @Test
    fun pickGalleryImagesAnswersEachPickedImageOnce() {
        val first = ExampleDevice.addImage(application, "first.jpg")
        val second = ExampleDevice.addImage(application, "second.jpg")
        val answers = call("pickGalleryImages", """{"limit":5}""")
        val picker = shadowOf(host.page).peekNextStartedActivityForResult().intent
        // The limit of 5 becomes EXTRA_PICK_IMAGES_MAX.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        assertEquals(5, picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1))

        // first appears both in clipData and as data, yet it is answered only once, in clipData
        // order.
        host.answerStartedActivity(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("images", first).apply { addItem(ClipData.Item(second)) }
            data = first
        })

        val images = (answers.single() as JSONObject).getJSONArray("data").map { it as JSONObject }
        assertEquals(listOf("first.jpg", "second.jpg"), images.map { it.getString("name") })
    }

    @Test
    fun prepareMethodsCopyIntoTheCacheAndCheckTheirFields() {
        val image = ExampleDevice.addImage(application, "photo.jpg")
        val source = File(application.filesDir, "notes.md").apply { writeText("# notes") }

        val copiedImage = answer("prepareGalleryImage", """{"contentUri":"$image","name":"copy.jpg"}""").getString("path")
        assertEquals(application.cacheDir, File(copiedImage.removePrefix("file://")).parentFile)
        assertTrue(File(copiedImage.removePrefix("file://")).length() > 0)
        val copiedFile = answer("prepareLocalUploadFile", """{"path":"file://${source.path}"}""").getString("path")
        // The local file copy keeps its name after an underscore, and the text content is written
        // as given.
        assertTrue(copiedFile.endsWith("_notes.md"))
        assertEquals("# notes", File(copiedFile.removePrefix("file://")).readText())
        val text = answer("prepareTextUploadFile", """{"content":"hello","name":"n.txt"}""").getString("path")
        assertEquals("hello", File(text.removePrefix("file://")).readText())

        // A missing contentUri, a missing path and empty content each answer code -1.
        assertEquals(-1, answer("prepareGalleryImage", """{"name":"x.jpg"}""").getIntValue("code"))
        assertEquals(-1, answer("prepareLocalUploadFile", "{}").getIntValue("code"))
        assertEquals(-1, answer("prepareTextUploadFile", """{"content":""}""").getIntValue("code"))
    }

    @Test
    fun activityResultWithRespondIsLogged() {
        // An activity result carrying a respond extra is logged with that value after ----.
        module.onActivityResult(1000, Activity.RESULT_OK, Intent().putExtra("respond", "back"))
        assertTrue(ShadowLog.getLogsForTag("TestModule").any { it.msg.endsWith("----back") })
    }

    @Test
    fun hooksSetUpEachCreatedActivity() {
        // With sConfig cleared, the application starts again and two more pages open after the one
        // from @Before. The test expects two MMKV logs from the proxy, and HTTP working again.
        EasyConfig::class.java.getDeclaredField("sConfig").apply { isAccessible = true }.set(null, null)
        host.startApplication()
        host.openPage()
        host.openPage()

        assertEquals(2, ShadowLog.getLogsForTag("TestModule_AppProxy").count { it.msg.startsWith("MMKV") })
        assertEquals(5, containersRequest()!!.data.size)
    }
}
