package io.dcloud.uniplugin.example

import androidx.appcompat.app.AppCompatActivity
import android.app.Application
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniAppHookProxy
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.feature.uniapp.common.UniSDKInstance
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Does the uni-app runtime's part under Robolectric: reads the plug-in's registration (package.json),
 * starts the application through the hooks class, opens a host page, loads the module on it and calls
 * its JS methods with JSON options, forwarding the page's activity results to the module.
 */
class UniHost(registrationFile: File = File("package.json")) {

    /** A page of the host app; like the runtime, it hands its activity results to its modules. */
    class HostPage : AppCompatActivity() {
        val modules = mutableListOf<UniModule>()

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            modules.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }

    private val android: JSONObject =
        JSON.parseObject(registrationFile.readText()).getJSONObject("_dp_nativeplugin").getJSONObject("android")

    lateinit var page: HostPage
        private set

    fun startApplication(): Application {
        // A device has been up a while when the app starts; Robolectric's clock starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val application = RuntimeEnvironment.getApplication()
        val hooks = Class.forName(android.getString("hooksClass")).getDeclaredConstructor().newInstance()
        (hooks as UniAppHookProxy).onCreate(application)
        return application
    }

    fun openPage(): HostPage {
        page = Robolectric.buildActivity(HostPage::class.java).setup().get()
        return page
    }

    fun loadModule(name: String): UniModule {
        val entry = android.getJSONArray("plugins").map { it as JSONObject }
            .first { it.getString("type") == "module" && it.getString("name") == name }
        val module = Class.forName(entry.getString("class")).getDeclaredConstructor().newInstance() as UniModule
        module.mUniSDKInstance = UniSDKInstance(page)
        module.onActivityCreate()
        page.modules += module
        return module
    }

    /**
     * Calls a JS method as the runtime does. The list collects what the method answers through its
     * callback, now or later (a picker answers once its result comes back), and a sync method's value.
     */
    fun call(module: UniModule, method: String, options: String? = null): MutableList<Any?> {
        val target = module.javaClass.methods.first { it.name == method && it.isAnnotationPresent(UniJSMethod::class.java) }
        val answers = mutableListOf<Any?>()
        val arguments = target.parameterTypes.map { type ->
            when (type) {
                JSONObject::class.java -> options?.let { JSON.parseObject(it) }
                UniJSCallback::class.java -> UniJSCallback { answers += it }
                else -> null
            }
        }
        val value = target.invoke(module, *arguments.toTypedArray())
        if (target.returnType != Void.TYPE) answers += value
        return answers
    }

    /** Runs the main looper, as the app's main thread would, until the condition holds or time is up. */
    fun runUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return true
    }

    /** The activity the page started last, if any. */
    fun nextStartedActivity(): Intent? = shadowOf(page).nextStartedActivity

    /** Answers the page's last startActivityForResult as the started activity would. */
    fun answerStartedActivity(resultCode: Int, data: Intent?) {
        val started = shadowOf(page).nextStartedActivityForResult
            ?: throw IllegalStateException("the page started no activity for a result")
        shadowOf(page).receiveResult(started.intent, resultCode, data)
    }
}
