/*
 * Registers as a uni-app hook proxy and, once the host application is created, listens to activity
 * lifecycle events. On each activity creation it configures the EasyHttp client, installs a Gson
 * parse-failure logger and initializes MMKV storage. onCreate must run before any activity is
 * created, because initHttp reads the stored application and configures nothing while it is null.
 * The remaining lifecycle callbacks do nothing.
 */
package io.dcloud.uniplugin

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonToken
import com.hjq.gson.factory.GsonFactory
import com.hjq.gson.factory.ParseExceptionCallback
import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestServer
import com.tencent.mmkv.MMKV

import io.dcloud.feature.uniapp.UniAppHookProxy
import io.dcloud.uniplugin.http.model.RequestHandler
import io.dcloud.uniplugin.http.server.ReleaseServer

import okhttp3.OkHttpClient

class TestModule_AppProxy : UniAppHookProxy, Application.ActivityLifecycleCallbacks  {

    /**
     * Set only in onCreate. While it is null, initHttp skips the EasyConfig setup.
     */
    private var application: Application? = null

    private var hasStarted = false

    override fun onSubProcessCreate(application: Application) {

    }

    /**
     * Stores the application and registers this object, so onActivityCreated then runs for every
     * activity the app creates.
     */
    override fun onCreate(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }


    /**
     * Runs all three initializers on every activity creation, not once per process. If two
     * activities are created, the HTTP config, the Gson callback and the MMKV initialization each
     * run twice.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        initHttp()
        initGson()
        initMMKV(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Registers an anonymous callback with GsonFactory. Each of its three hooks builds a message
     * from the type token, the field name and the JSON token actually found, then only logs it, so
     * these parse mismatches raise nothing here.
     */
    fun initGson() {
        GsonFactory.setParseExceptionCallback(
            object : ParseExceptionCallback {
                /**
                 * 当通过解析插件无法将json解析成对象的时候回调（例如字段类型不一致）
                 *
                 * @param typeToken        要解析的类型
                 * @param fieldName        要解析的字段名
                 * @param jsonToken        当前json类型
                 */
                override fun onParseObjectException(
                    typeToken: TypeToken<*>?,
                    fieldName: String?,
                    jsonToken: JsonToken?
                ) {
                    handlerGsonParseException(
                        "解析对象异常：" + typeToken + "#" +
                                fieldName + "，后台返回的类型为：" + jsonToken
                    )
                }

                /**
                 * 当通过解析插件无法将json中的数组元素解析成对象的时候回调（例如 User[] 数组里面有一个对象类型不一致）
                 *
                 * @param typeToken         当前条目的类型
                 * @param fieldName         要解析的字段名
                 * @param listItemJsonToken 条目类型
                 */
                override fun onParseListItemException(
                    typeToken: TypeToken<*>?,
                    fieldName: String?,
                    listItemJsonToken: JsonToken?
                ) {
                    handlerGsonParseException(
                        "解析 List 异常：" + typeToken + "#" +
                                fieldName + "，后台返回的条目类型为：" + listItemJsonToken
                    )
                }

                /**
                 * 当通过解析插件无法将json中的Map元素解析成对象的时候回调（例如 Map<String, Emp> 数组里面有一个对象类型不一致）
                 *
                 * @param typeToken        当前条目的类型
                 * @param fieldName        要解析的字段名
                 * @param mapItemKey       条目 key
                 * @param mapItemJsonToken 条目类型
                 */
                override fun onParseMapItemException(
                    typeToken: TypeToken<*>?,
                    fieldName: String?,
                    mapItemKey: String?,
                    mapItemJsonToken: JsonToken?
                ) {
                    handlerGsonParseException(
                        "解析 Map 异常：" + typeToken + "#" + fieldName + "，mapItemKey = " + mapItemKey +
                                "，后台返回的条目类型为：" + mapItemJsonToken
                    )
                }

                // Logs at debug level under the class tag. A null message is logged as an empty
                // string.
                private fun handlerGsonParseException(message: String?) {
                    Log.d("TestModule_AppProxy", message ?: "")
                }
            }
        )
    }


    /**
     * Builds a default OkHttpClient and a ReleaseServer, then passes them with a RequestHandler to
     * EasyConfig. Logging is off, with one retry after 2000 ms, and into() applies the settings.
     */
    fun initHttp() {
        val server: IRequestServer = ReleaseServer()
        val okHttpClient = OkHttpClient.Builder()
            .build()
        application?.let { application ->
            EasyConfig.with(okHttpClient)
                .setLogEnabled(false)
                .setServer(server)
                .setHandler(RequestHandler(application))
                .setRetryCount(1)
                .setRetryTime(2000)
                .into()
        }
    }

    /**
     * Initializes MMKV with the application context rather than the activity itself, and logs the
     * root directory that initialize returns.
     */
    fun initMMKV(activity: Activity) {
        val rootDir: String = MMKV.initialize(activity.applicationContext)
        Log.d("TestModule_AppProxy", "MMKV 初始化完成，根目录: $rootDir")
    }
}
