/*
 * Bridges a uni-app JavaScript page to native Android for a file-browsing and upload flow: listing
 * installed apps, folders, gallery images and picked documents, and copying chosen content into
 * the app cache so it has a plain file path. Each JS-facing method builds a fastjson JSONObject
 * and hands it to the caller's UniJSCallback, usually with code 0 on success or -1 with a message.
 * Picker methods store their callback in a shared companion field, launch a system activity, and
 * complete later when onActivityResult routes the matching request code to handlePickedImages or
 * handlePickedFiles. Images and icons are turned into bitmaps, written under the cache directory
 * and also returned as base64 data URLs. Separately, init sets up the Gson error hook, the HTTP
 * client and MMKV storage.
 */
package io.dcloud.uniplugin

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.util.Size

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonToken
import com.hjq.gson.factory.GsonFactory
import com.hjq.gson.factory.ParseExceptionCallback
import com.hjq.http.EasyConfig
import com.hjq.http.config.IRequestServer
import com.tencent.mmkv.MMKV

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uniplugin.http.model.RequestHandler
import io.dcloud.uniplugin.http.server.ReleaseServer

import okhttp3.OkHttpClient

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

class TestModule : UniModule() {

    /**
     * Companion members are shared by every instance of the module, so a pending picker callback
     * stored by one instance is the one answered by whichever instance receives the activity
     * result.
     */
    companion object {
        /**
         * Request codes that onActivityResult compares against to route a result to the image or
         * file handler; they must stay distinct from each other and from REQUEST_CODE.
         */
        private const val REQUEST_CODE_PICK_IMAGES = 1001
        private const val REQUEST_CODE_PICK_FILES = 1002
        /**
         * Each holds the callback of the picker launched last; launching the same picker again
         * before the first result arrives replaces it, so only the newest caller is answered.
         */
        private var pendingImagePickerCallback: UniJSCallback? = null
        private var pendingFilePickerCallback: UniJSCallback? = null
        /**
         * Public and mutable, so other code may change it; onActivityResult reads its current
         * value when it receives a result.
         */
        var REQUEST_CODE = 1000  // 请求码
    }
    var TAG = "TestModule"
    /**
     * Replies with a fixed success object and ignores the options, apart from logging them.
     */
    @UniJSMethod(uiThread = true)
    fun testAsyncFunc(options: JSONObject?, callback: UniJSCallback?) {
        Log.e(TAG, "testAsyncFunc--$options")
        callback?.invoke(JSONObject().apply {
            put("code", "success")
        })
    }

    /**
     * Sync variant: the JSONObject is returned straight to the JS caller rather than passed to a
     * callback.
     */
    @UniJSMethod(uiThread = false)
    fun testSyncFunc(): JSONObject {
        return JSONObject().apply {
            put("code", "success")
        }
    }

    override fun onActivityCreate() {
        super.onActivityCreate()

    }

    /**
     * Routes results in order: image picker, file picker, then a native page that returned a
     * "respond" extra; only results matching none of these reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_PICK_IMAGES) {
            handlePickedImages(resultCode, data)
            return
        }
        if (requestCode == REQUEST_CODE_PICK_FILES) {
            handlePickedFiles(resultCode, data)
            return
        }
        // A REQUEST_CODE result without data or without the "respond" extra falls through to super
        // instead of being consumed here.
        if (requestCode == REQUEST_CODE && data != null && data.hasExtra("respond")) {
            val respond = data.getStringExtra("respond")
            Log.e(TAG, "原生页面返回----$respond")
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // 登录Token跳转到响应Activity
    @UniJSMethod(uiThread = true)
    fun gotoUniAppWithToken(options: JSONObject?, callback: UniJSCallback?) {
        Log.e(TAG, "gotoUniAppWithToken--$options")

        // 检查 mUniSDKInstance 是否可用
        if (mUniSDKInstance == null || mUniSDKInstance.context !is Activity) {
            // Returning here never invokes the callback, so the JS side gets no reply when there
            // is no Activity context.
            return
        }

        try {
            // 1. 解析参数中的 token
            val token = options?.getString("token")

            // 可选：获取 padCode（如果需要，否则默认空）
            val padCode = options?.getString("padCode") ?: ""

            // A missing key and an empty string are both rejected; padCode, by contrast, falls
            // back to an empty string.
            if (token.isNullOrEmpty()) {
                Log.e(TAG, "Token is null or empty")
                callback?.invoke(JSONObject().apply {
                    put("code", "error")
                    put("message", "Token is required")
                })
                return
            }

            try {
                // 构建目标Intent
                val intent = Intent(mUniSDKInstance.context, ScrcpyWsActivity::class.java)
                // ScrcpyWsActivity reads these extra keys, so renaming them here breaks the
                // hand-off.
                intent.putExtra("auth_token", token)
                intent.putExtra("pad_code", padCode)

                // 以新任务启动，并清除目标之上的 Activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                Log.e(TAG, "startActivity target=ScrcpyWsActivity (pre-route) padCode=$padCode")
                // Success is reported as soon as startActivity returns without throwing, before
                // the target activity has actually started.
                mUniSDKInstance.context.startActivity(intent)
                callback?.invoke(JSONObject().apply {
                    put("code", "success")
                    put("message", "跳转成功")
                })
            } catch (e: Throwable) {
                // 捕获启动异常
                Log.e(TAG, "launch ScrcpyWsActivity failed", e)
                callback?.invoke(JSONObject().apply {
                    put("code", "error")
                    put("message", "启动失败: ${e.message ?: "unknown"}")
                })

            }
        } catch (e: Exception) {
            Log.e(TAG, "gotoUniAppWithToken error: ${e.message}", e)
            callback?.invoke(JSONObject().apply {
                put("code", "error")
                put("message", e.message)
            })
        }
    }

    /**
     * Runs the three setups in a fixed order; call it once before any code that depends on
     * GsonFactory, EasyConfig or MMKV.
     */
    @UniJSMethod(uiThread = true)
    fun init(){
        initGson()

        // 初始化网络请求
        initHttp()

        // 初始化存储
        initMMKV()
    }

    /**
     * Runs off the UI thread because it loads a label and an icon for every package and writes
     * each icon to disk.
     */
    @UniJSMethod(uiThread = false)
    fun listInstalledApps(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        val apps = JSONArray()

        try {
            val packageManager = mUniSDKInstance.context.packageManager
            // Defaults to user apps only when the key is absent.
            val includeSystem = options?.getBoolean("includeSystem") ?: false
            val packages = packageManager.getInstalledPackages(0)

            // Each package passes four filters (has ApplicationInfo, system flag allowed, has a
            // launcher entry, APK file exists) before it becomes a JSON entry; the survivors are
            // sorted by label, ignoring case.
            packages
                .mapNotNull { packageInfo ->
                    val applicationInfo = packageInfo.applicationInfo ?: return@mapNotNull null
                    val isSystemApp = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    if (!includeSystem && isSystemApp) return@mapNotNull null

                    // Packages with no launchable activity, such as pure services, are dropped.
                    val launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName)
                    if (launchIntent == null) return@mapNotNull null

                    // publicSourceDir is preferred; if both paths are null the empty path fails
                    // the exists() check and the app is skipped.
                    val sourcePath = applicationInfo.publicSourceDir ?: applicationInfo.sourceDir ?: ""
                    val sourceFile = File(sourcePath)
                    if (!sourceFile.exists()) return@mapNotNull null

                    val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                    JSONObject().apply {
                        put("type", "app")
                        put("name", appName)
                        put("packageName", packageInfo.packageName)
                        put("versionName", packageInfo.versionName ?: "")
                        put("size", sourceFile.length())
                        put("path", "file://${sourceFile.absolutePath}")
                        // Reads back the label stored just above, so an app labelled "Notes" gets
                        // the file name "Notes.apk".
                        put("fileName", "${get("name")}.apk")
                        // The same icon is delivered twice: inline as a 144x144 PNG data URL, and
                        // as a file written under the cache directory.
                        put(
                            "icon",
                            drawableToDataUrl(
                                packageManager.getApplicationIcon(applicationInfo),
                                144
                            )
                        )
                        // Icons are cached by package name, so each call overwrites the previous
                        // icon file for that app.
                        put(
                            "iconPath",
                            saveDrawableToCache(
                                packageManager.getApplicationIcon(applicationInfo),
                                "cloud_disk/app_icons/${packageInfo.packageName}.png",
                                144,
                                Bitmap.CompressFormat.PNG
                            )
                        )
                    }
                }
                .sortedWith { first, second ->
                    first.getString("name").compareTo(second.getString("name"), ignoreCase = true)
                }
                .forEach { apps.add(it) }

            response.put("code", 0)
            response.put("data", apps)
        } catch (e: Throwable) {
            Log.e(TAG, "listInstalledApps failed", e)
            // Apps gathered before the failure are still returned in data alongside code -1.
            response.put("code", -1)
            response.put("message", e.message ?: "list installed apps failed")
            response.put("data", apps)
        }

        callback?.invoke(response)
    }

    /**
     * Lists one directory level; the JS side navigates by calling again with the returned path or
     * parentPath.
     */
    @UniJSMethod(uiThread = false)
    fun listLocalFiles(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        val files = JSONArray()

        try {
            // Shared external storage root; it is both the default start folder and the fallback
            // for a bad path.
            val rootPath = Environment.getExternalStorageDirectory().absolutePath
            val requestedPath = options?.getString("path")
            val startDirectory = if (requestedPath.isNullOrBlank()) rootPath else requestedPath
            // A path that does not exist or is a file silently falls back to the root, and the
            // reply's path field shows which folder was really listed.
            val currentDirectory = File(startDirectory).let { directory ->
                if (!directory.exists() || !directory.isDirectory) File(rootPath) else directory
            }

            // listFiles returns null when the folder cannot be read; the chain then adds nothing
            // and the reply is still code 0 with an empty list.
            currentDirectory.listFiles()
                ?.filter { !it.isHidden }
                ?.sortedWith(
                    compareByDescending<File> { it.isDirectory }
                        .thenBy { it.name.lowercase(Locale.getDefault()) }
                )
                ?.forEach { file ->
                    files.add(
                        JSONObject().apply {
                            put("type", "file")
                            put("name", file.name)
                            put("path", "file://${file.absolutePath}")
                            put("rawPath", file.absolutePath)
                            put("isDirectory", file.isDirectory)
                            // Directories always report size 0 rather than the size of their
                            // contents.
                            put("size", if (file.isFile) file.length() else 0L)
                            put("modifiedAt", file.lastModified())
                            put("extension", file.extension.lowercase(Locale.getDefault()))
                        }
                    )
                }

            response.put("code", 0)
            response.put("path", currentDirectory.absolutePath)
            // Null when the listed folder is the filesystem root, which tells the JS side there is
            // no parent to go up to.
            response.put("parentPath", currentDirectory.parentFile?.absolutePath)
            response.put("rootPath", rootPath)
            response.put("data", files)
        } catch (e: Throwable) {
            Log.e(TAG, "listLocalFiles failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "list files failed")
            response.put("data", files)
        }

        callback?.invoke(response)
    }

    /**
     * Opens the system document picker allowing multiple selection; the reply arrives later
     * through handlePickedFiles.
     */
    @UniJSMethod(uiThread = true)
    fun pickLocalFiles(options: JSONObject?, callback: UniJSCallback?) {
        try {
            // A non-Activity context cannot call startActivityForResult, so the method fails fast
            // with code -1.
            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                callback?.invoke(
                    JSONObject().apply {
                        put("code", -1)
                        put("message", "activity is null")
                    }
                )
                return
            }

            // Must be stored before the picker launches, because the result can only find the
            // caller through this field.
            pendingFilePickerCallback = callback
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            // The result is delivered to this module's onActivityResult, keyed by
            // REQUEST_CODE_PICK_FILES.
            activity.startActivityForResult(intent, REQUEST_CODE_PICK_FILES)
        } catch (e: Throwable) {
            Log.e(TAG, "pickLocalFiles failed", e)
            pendingFilePickerCallback = null
            callback?.invoke(
                JSONObject().apply {
                    put("code", -1)
                    put("message", e.message ?: "pick local files failed")
                }
            )
        }
    }

    /**
     * Reads the MediaStore image table newest first, up to limit rows, and builds a thumbnail for
     * each row.
     */
    @UniJSMethod(uiThread = false)
    fun listGalleryImages(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        val images = JSONArray()

        try {
            val resolver = mUniSDKInstance.context.contentResolver
            // fastjson's getIntValue yields 0 for a missing key, so a missing, zero or negative
            // limit becomes 300.
            val limit = options?.getIntValue("limit")?.takeIf { it > 0 } ?: 300
            // From Q onward the external volume URI is requested by name; older releases use the
            // fixed external constant.
            val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED
            )
            // DATE_MODIFIED DESC puts the most recently changed images first, so the limit keeps
            // the newest ones.
            val sortOrder = "${MediaStore.Images.Media.DATE_MODIFIED} DESC"

            resolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                var count = 0

                // Stops after limit rows; with limit 300 and 1000 images only the first 300 in
                // sort order are returned.
                while (cursor.moveToNext() && count < limit) {
                    val id = cursor.getLong(idColumn)
                    val imageUri = ContentUris.withAppendedId(collection, id)
                    // DISPLAY_NAME can be null, so a name is made from the row id; id 42 becomes
                    // "image_42.jpg".
                    val name = cursor.getString(nameColumn) ?: "image_${id}.jpg"
                    images.add(
                        JSONObject().apply {
                            put("type", "image")
                            put("id", id)
                            put("name", name)
                            put("size", cursor.getLong(sizeColumn))
                            // MediaStore stores DATE_MODIFIED in seconds, and the JS side gets
                            // milliseconds: 5 becomes 5000.
                            put("modifiedAt", cursor.getLong(modifiedColumn) * 1000)
                            put("contentUri", imageUri.toString())
                            put("path", imageUri.toString())
                            // A failing thumbnail does not drop the row; it is logged and the
                            // bitmap becomes null.
                            val thumbnailBitmap = runCatching {
                                loadImageThumbnailBitmap(imageUri, id)
                            }.onFailure { error ->
                                Log.w(TAG, "save image thumbnail failed: $imageUri", error)
                            }.getOrNull()
                            // If no bitmap was made, the thumbnail field holds the content URI
                            // itself so the page still has something to show.
                            put(
                                "thumbnail",
                                thumbnailBitmap?.let { bitmap ->
                                    saveBitmapToCache(
                                        bitmap,
                                        "cloud_disk/thumbs/$id.jpg",
                                        Bitmap.CompressFormat.JPEG,
                                        82
                                    )
                                } ?: imageUri.toString()
                            )
                            // thumbnailData is left out entirely when there is no bitmap, so the
                            // JS side must check for its presence.
                            thumbnailBitmap?.let {
                                put("thumbnailData", bitmapToDataUrl(it, Bitmap.CompressFormat.JPEG, 82))
                            }
                        }
                    )
                    count += 1
                }
            }

            response.put("code", 0)
            response.put("data", images)
        } catch (e: Throwable) {
            Log.e(TAG, "listGalleryImages failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "list gallery images failed")
            response.put("data", images)
        }

        callback?.invoke(response)
    }

    /**
     * Opens a multi-image picker; the reply arrives later through handlePickedImages.
     */
    @UniJSMethod(uiThread = true)
    fun pickGalleryImages(options: JSONObject?, callback: UniJSCallback?) {
        try {
            val activity = mUniSDKInstance.context as? Activity
            if (activity == null) {
                callback?.invoke(
                    JSONObject().apply {
                        put("code", -1)
                        put("message", "activity is null")
                    }
                )
                return
            }

            // Stored before launch so handlePickedImages can find the caller; it is reset in the
            // catch below if launching throws.
            pendingImagePickerCallback = callback
            // Here a missing or non-positive limit means 0, meaning no caller cap.
            val limit = options?.getIntValue("limit")?.takeIf { it > 0 } ?: 0
            // Android 13 and later get the system photo picker; older releases fall back to the
            // document picker.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent(MediaStore.ACTION_PICK_IMAGES).apply {
                    type = "image/*"
                    val maxLimit = MediaStore.getPickImagesMaxLimit()
                    // With limit 1 the max extra is left off, which keeps the picker in
                    // single-select mode; limit 5 with a system max of 100 sends 5, and limit 0
                    // sends the system max.
                    if (limit != 1) putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, if (limit > 0) minOf(limit, maxLimit) else maxLimit)
                }
            } else {
                // This path ignores limit; multiple selection is always on.
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                }
            }

            activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGES)
        } catch (e: Throwable) {
            Log.e(TAG, "pickGalleryImages failed", e)
            pendingImagePickerCallback = null
            callback?.invoke(
                JSONObject().apply {
                    put("code", -1)
                    put("message", e.message ?: "pick gallery images failed")
                }
            )
        }
    }

    @UniJSMethod(uiThread = false)
    fun prepareGalleryImage(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        try {
            val contentUri = options?.getString("contentUri")
            if (contentUri.isNullOrBlank()) {
                response.put("code", -1)
                response.put("message", "contentUri is required")
                callback?.invoke(response)
                return
            }

            // A blank name is treated like a missing one and replaced by a timestamped JPEG name.
            val name = options?.getString("name")?.takeUnless { it.isBlank() }
                ?: "image_${System.currentTimeMillis()}.jpg"
            // The timestamp prefix keeps repeated copies of the same name from overwriting each
            // other.
            val copiedPath = copyUriToCache(Uri.parse(contentUri), "cloud_disk/images/${System.currentTimeMillis()}_$name")
            response.put("code", 0)
            response.put("data", JSONObject().apply { put("path", copiedPath) })
            // The path is set both inside data and at the top level, so callers reading either
            // field get the same value.
            response.put("path", copiedPath)
        } catch (e: Throwable) {
            Log.e(TAG, "prepareGalleryImage failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "prepare gallery image failed")
        }

        callback?.invoke(response)
    }

    @UniJSMethod(uiThread = false)
    fun prepareLocalUploadFile(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        try {
            val sourcePath = options?.getString("path")
            if (sourcePath.isNullOrBlank()) {
                response.put("code", -1)
                response.put("message", "path is required")
                callback?.invoke(response)
                return
            }

            val specifiedName = options?.getString("name")?.takeUnless { it.isBlank() }
            // The default name is the text after the last '/' and then after the last ':';
            // "document/image:17" gives "17", and a path ending in '/' gives a timestamped name.
            val defaultName = sourcePath.substringAfterLast('/').substringAfterLast(':').ifBlank {
                "upload_${System.currentTimeMillis()}"
            }
            val fileName = specifiedName ?: defaultName
            // The copy gets a timestamp prefix, so the same source can be prepared more than once
            // without overwriting.
            val copiedPath = copyAnyPathToCache(
                sourcePath,
                "cloud_disk/uploads/${System.currentTimeMillis()}_$fileName"
            )

            response.put("code", 0)
            response.put("data", JSONObject().apply { put("path", copiedPath) })
            response.put("path", copiedPath)
        } catch (e: Throwable) {
            Log.e(TAG, "prepareLocalUploadFile failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "prepare local upload file failed")
        }

        callback?.invoke(response)
    }

    /**
     * Writes the given string to a cache file so text can be uploaded like any other file.
     */
    @UniJSMethod(uiThread = false)
    fun prepareTextUploadFile(options: JSONObject?, callback: UniJSCallback?) {
        val response = JSONObject()
        try {
            val content = options?.getString("content")
            // Only null or empty content is rejected; whitespace-only content is written as it is.
            if (content.isNullOrEmpty()) {
                response.put("code", -1)
                response.put("message", "content is required")
                callback?.invoke(response)
                return
            }

            val name = options?.getString("name")?.takeUnless { it.isBlank() }
                ?: "upload_${System.currentTimeMillis()}.txt"
            // The text is stored as UTF-8 bytes.
            val copiedPath = writeTextToCache(
                content,
                "cloud_disk/uploads/${System.currentTimeMillis()}_$name"
            )
            response.put("code", 0)
            response.put("data", JSONObject().apply { put("path", copiedPath) })
            response.put("path", copiedPath)
        } catch (e: Throwable) {
            Log.e(TAG, "prepareTextUploadFile failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "prepare text upload file failed")
        }

        callback?.invoke(response)
    }

    private fun saveImageThumbnail(uri: Uri, id: Long): String {
        return saveBitmapToCache(
            loadImageThumbnailBitmap(uri, id),
            "cloud_disk/thumbs/$id.jpg",
            Bitmap.CompressFormat.JPEG,
            82
        )
    }

    /**
     * Throws when no thumbnail comes back; every caller wraps the call in runCatching and falls
     * back to the URI.
     */
    private fun loadImageThumbnailBitmap(uri: Uri, id: Long): Bitmap {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q onward the thumbnail comes from the URI at up to 260x260, and the id argument
            // is not used.
            mUniSDKInstance.context.contentResolver.loadThumbnail(uri, Size(260, 260), null)!!
        } else {
            // Below Q the lookup is by MediaStore row id at MINI_KIND size, and the uri argument
            // is not used.
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(
                mUniSDKInstance.context.contentResolver,
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null
            )!!
        }
    }

    private fun saveDrawableToCache(
        drawable: Drawable,
        relativePath: String,
        targetSize: Int,
        format: Bitmap.CompressFormat
    ): String {
        val bitmap = drawableToBitmap(drawable, targetSize)
        return saveBitmapToCache(bitmap, relativePath, format, 90)
    }

    /**
     * Icons are always encoded as full-quality PNG, so transparency survives in the data URL.
     */
    private fun drawableToDataUrl(drawable: Drawable, targetSize: Int): String {
        val bitmap = drawableToBitmap(drawable, targetSize)
        return bitmapToDataUrl(bitmap, Bitmap.CompressFormat.PNG, 100)
    }

    /**
     * Builds a "data:<mime>;base64,..." string; NO_WRAP keeps the base64 text on one line, as a
     * data URL needs.
     */
    private fun bitmapToDataUrl(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): String {
        val output = ByteArrayOutputStream()
        bitmap.compress(format, quality, output)
        // Callers here pass only PNG or JPEG; any format other than PNG is labelled image/jpeg.
        val mime = if (format == Bitmap.CompressFormat.PNG) "image/png" else "image/jpeg"
        val encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
        return "data:$mime;base64,$encoded"
    }

    /**
     * Always returns a targetSize x targetSize bitmap, stretched if the source is not square.
     */
    private fun drawableToBitmap(drawable: Drawable, targetSize: Int): Bitmap {
        return when {
            // A drawable that already wraps a bitmap is scaled straight from it, without drawing
            // onto a canvas.
            drawable is BitmapDrawable && drawable.bitmap != null -> {
                Bitmap.createScaledBitmap(drawable.bitmap, targetSize, targetSize, true)
            }

            else -> {
                // Drawables with no intrinsic size, such as plain colours, report -1 and are drawn
                // at targetSize; others are drawn at their own size, 192x192 for example, and then
                // scaled down to 144x144.
                val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else targetSize
                val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else targetSize
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                }.let { Bitmap.createScaledBitmap(it, targetSize, targetSize, true) }
            }
        }
    }

    /**
     * Keeps relativePath's subfolders, so "cloud_disk/thumbs/42.jpg" lands in
     * cacheDir/cloud_disk/thumbs and replaces any earlier file with that name.
     */
    private fun saveBitmapToCache(
        bitmap: Bitmap,
        relativePath: String,
        format: Bitmap.CompressFormat,
        quality: Int
    ): String {
        // mkdirs creates the subfolders on first use; without it the FileOutputStream would fail.
        val outputFile = File(mUniSDKInstance.context.cacheDir, relativePath)
        outputFile.parentFile?.mkdirs()
        // use closes the stream even if compress throws.
        FileOutputStream(outputFile).use { output ->
            bitmap.compress(format, quality, output)
        }
        return "file://${outputFile.absolutePath}"
    }

    private fun copyUriToCache(uri: Uri, relativePath: String): String {
        // The regex also replaces '/', so "cloud_disk/images/123_a.jpg" becomes the flat name
        // "cloud_disk_images_123_a.jpg" directly in cacheDir, and parentFile is cacheDir itself.
        val safePath = relativePath.replace(Regex("""[\\/:*?"<>|]"""), "_")
        val outputFile = File(mUniSDKInstance.context.cacheDir, safePath)
        outputFile.parentFile?.mkdirs()
        // If the resolver returns a null stream, nothing is copied and the output file is left
        // empty.
        mUniSDKInstance.context.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(outputFile).use { output ->
                input?.copyTo(output)
            }
        }
        return "file://${outputFile.absolutePath}"
    }

    /**
     * Same flattened naming as copyUriToCache, but it chooses the source by scheme.
     */
    private fun copyAnyPathToCache(path: String, relativePath: String): String {
        val safePath = relativePath.replace(Regex("""[\\/:*?"<>|]"""), "_")
        val outputFile = File(mUniSDKInstance.context.cacheDir, safePath)
        outputFile.parentFile?.mkdirs()

        if (path.startsWith("content://")) {
            mUniSDKInstance.context.contentResolver.openInputStream(Uri.parse(path)).use { input ->
                FileOutputStream(outputFile).use { output ->
                    input?.copyTo(output)
                }
            }
        } else {
            val localPath = path.removePrefix("file://")
            FileInputStream(File(localPath)).use { input ->
                FileOutputStream(outputFile).use { output ->
                    input.copyTo(output)
                }
            }
        }

        return "file://${outputFile.absolutePath}"
    }

    /**
     * Stores the file under the same flattened name scheme as the copy helpers.
     */
    private fun writeTextToCache(content: String, relativePath: String): String {
        val safePath = relativePath.replace(Regex("""[\\/:*?"<>|]"""), "_")
        val outputFile = File(mUniSDKInstance.context.cacheDir, safePath)
        outputFile.parentFile?.mkdirs()
        FileOutputStream(outputFile).use { output ->
            output.write(content.toByteArray(Charsets.UTF_8))
        }
        return "file://${outputFile.absolutePath}"
    }

    /**
     * Runs when the image picker returns and always answers the callback stored by
     * pickGalleryImages.
     */
    private fun handlePickedImages(resultCode: Int, data: Intent?) {
        // The field is read and cleared before any work, so a later result cannot answer the same
        // caller twice.
        val callback = pendingImagePickerCallback
        pendingImagePickerCallback = null
        val response = JSONObject()
        val images = JSONArray()

        try {
            // Cancelling is not an error: the caller gets code 0 with an empty list.
            if (resultCode != Activity.RESULT_OK || data == null) {
                response.put("code", 0)
                response.put("data", images)
                callback?.invoke(response)
                return
            }

            // Multi-select results come in clipData and single-select results in data; both are
            // collected because either or both may be set.
            val uris = mutableListOf<Uri>()
            data.clipData?.let { clipData ->
                for (index in 0 until clipData.itemCount) {
                    uris.add(clipData.getItemAt(index).uri)
                }
            }
            // Some pickers fill both clipData and data with the same URI, so the list is
            // de-duplicated by string.
            data.data?.let { uris.add(it) }

            // Each URI has its own try, so one unreadable image is logged and skipped without
            // losing the others.
            uris.distinctBy { it.toString() }.forEachIndexed { index, uri ->
                try {
                    // The index keeps fallback names distinct within one batch, such as
                    // "image_<ms>_0.jpg" and "image_<ms>_1.jpg".
                    val name = getDisplayName(uri) ?: "image_${System.currentTimeMillis()}_${index}.jpg"
                    images.add(
                        JSONObject().apply {
                            put("type", "image")
                            put("id", uri.toString())
                            put("name", name)
                            put("size", getUriSize(uri))
                            put("modifiedAt", System.currentTimeMillis())
                            put("contentUri", uri.toString())
                            put("path", uri.toString())
                            // 缓存文件名用 thumbnailId，Q 以下的缩略图按媒体库 id 查找
                            val thumbnailId = System.currentTimeMillis() + index
                            // Media-store URIs end in a numeric id, sometimes after a type prefix:
                            // "image:37" gives 37; other authorities, or a non-numeric tail, give
                            // -1.
                            val mediaId = uri.lastPathSegment?.substringAfterLast(':')
                                ?.takeIf { uri.authority == MediaStore.AUTHORITY || uri.authority == "com.android.providers.media.documents" }
                                ?.toLongOrNull() ?: -1L
                            // The media id is only used below Q; from Q onward the thumbnail is
                            // loaded from the URI.
                            val thumbnailBitmap = runCatching {
                                loadImageThumbnailBitmap(uri, mediaId)
                            }.onFailure { error ->
                                Log.w(TAG, "save picked image thumbnail failed: $uri", error)
                            }.getOrNull()
                            // Falls back to the content URI when no thumbnail could be made, as
                            // listGalleryImages does.
                            put(
                                "thumbnail",
                                thumbnailBitmap?.let { bitmap ->
                                    saveBitmapToCache(
                                        bitmap,
                                        "cloud_disk/thumbs/$thumbnailId.jpg",
                                        Bitmap.CompressFormat.JPEG,
                                        82
                                    )
                                } ?: uri.toString()
                            )
                            thumbnailBitmap?.let {
                                put("thumbnailData", bitmapToDataUrl(it, Bitmap.CompressFormat.JPEG, 82))
                            }
                        }
                    )
                } catch (e: Throwable) {
                    // Items that fail are left out of data, and the reply still reports code 0.
                    Log.w(TAG, "handle picked image item failed: $uri", e)
                }
            }

            response.put("code", 0)
            response.put("data", images)
        } catch (e: Throwable) {
            Log.e(TAG, "handlePickedImages failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "handle picked images failed")
            response.put("data", images)
        }

        callback?.invoke(response)
    }

    /**
     * The file-picker counterpart of handlePickedImages, with the same callback clearing, cancel
     * handling and URI collection, but without per-item error isolation.
     */
    private fun handlePickedFiles(resultCode: Int, data: Intent?) {
        val callback = pendingFilePickerCallback
        pendingFilePickerCallback = null
        val response = JSONObject()
        val files = JSONArray()

        try {
            if (resultCode != Activity.RESULT_OK || data == null) {
                response.put("code", 0)
                response.put("data", files)
                callback?.invoke(response)
                return
            }

            val uris = mutableListOf<Uri>()
            data.clipData?.let { clipData ->
                for (index in 0 until clipData.itemCount) {
                    uris.add(clipData.getItemAt(index).uri)
                }
            }
            data.data?.let { uris.add(it) }

            // Unlike the image handler, a failure on one URI here ends the loop and the whole
            // reply becomes code -1 with the items gathered so far.
            uris.distinctBy { it.toString() }.forEach { uri ->
                val name = getDisplayName(uri) ?: "file_${System.currentTimeMillis()}"
                files.add(
                    JSONObject().apply {
                        put("type", "file")
                        put("name", name)
                        put("path", uri.toString())
                        put("rawPath", uri.toString())
                        put("contentUri", uri.toString())
                        put("isDirectory", false)
                        put("size", getUriSize(uri))
                        put("modifiedAt", System.currentTimeMillis())
                        // Takes the text after the last dot and lowercases it: "report.PDF" gives
                        // "pdf", and a name without a dot gives "".
                        put("extension", name.substringAfterLast('.', "").lowercase(Locale.getDefault()))
                    }
                )
            }

            response.put("code", 0)
            response.put("data", files)
        } catch (e: Throwable) {
            Log.e(TAG, "handlePickedFiles failed", e)
            response.put("code", -1)
            response.put("message", e.message ?: "handle picked files failed")
            response.put("data", files)
        }

        callback?.invoke(response)
    }

    /**
     * Returns null when the provider gives no cursor or no rows; a provider without the column
     * throws, and the caller's catch handles it.
     */
    private fun getDisplayName(uri: Uri): String? {
        mUniSDKInstance.context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                return cursor.getString(nameIndex)
            }
        }
        return null
    }

    /**
     * Returns 0 when the size cannot be found, so 0 can mean either unknown or empty.
     */
    private fun getUriSize(uri: Uri): Long {
        mUniSDKInstance.context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                return cursor.getLong(sizeIndex)
            }
        }
        return 0L
    }




    /**
     * Installs a process-wide GsonFactory callback that turns field type mismatches into debug log
     * lines.
     */
    fun initGson(){
        // Gson 解析异常监听器
        GsonFactory.setParseExceptionCallback(object : ParseExceptionCallback {
            // Each override formats the type, field and JSON token type that did not match into
            // one message.
            override fun onParseObjectException(typeToken: TypeToken<*>, fieldName: String, jsonToken: JsonToken) {
                handlerGsonParseException("解析对象异常：" + typeToken + "#" + fieldName + "，后台返回的类型为：" + jsonToken)
            }

            override fun onParseListItemException(typeToken: TypeToken<*>, fieldName: String, listItemJsonToken: JsonToken) {
                handlerGsonParseException("解析 List 异常：" + typeToken + "#" + fieldName + "，后台返回的条目类型为：" + listItemJsonToken)
            }

            override fun onParseMapItemException(typeToken: TypeToken<*>, fieldName: String, mapItemKey: String, mapItemJsonToken: JsonToken) {
                handlerGsonParseException("解析 Map 异常：" + typeToken + "#" + fieldName + "，mapItemKey = " + mapItemKey + "，后台返回的条目类型为：" + mapItemJsonToken)
            }


            /**
             * Gson 解析异常回调处理
             */
            private fun handlerGsonParseException(message: String?) {
                // A null message is logged as an empty string.
                Log.d("TestModule_AppProxy", message?:"")
            }
        })
    }

    /**
     * Configures EasyConfig once with a default OkHttp client, a ReleaseServer base and a
     * RequestHandler bound to this context.
     */
    fun initHttp(){
        val server: IRequestServer = ReleaseServer()
        // One retry after 2000 ms, with request logging off; into() applies the settings.
        EasyConfig.with(OkHttpClient.Builder().build())
            // 是否打印日志
            .setLogEnabled(false)
            // 设置服务器配置
            .setServer(server)
            // 设置请求处理策略
            .setHandler(RequestHandler(mUniSDKInstance.context))
            // 设置请求重试次数
            .setRetryCount(1)
            // 设置请求重试时间
            .setRetryTime(2000)
            // 启用配置
            .into()
    }

    /**
     * MMKV must be initialized before any MMKV instance is opened; it returns the storage root
     * directory, which is logged.
     */
    fun initMMKV(){
        // 初始化本地存储框架
        val rootDir = MMKV.initialize(mUniSDKInstance.context)
        Log.d("TestModule_AppProxy", "MMKV 初始化完成，根目录: $rootDir")
    }





}
