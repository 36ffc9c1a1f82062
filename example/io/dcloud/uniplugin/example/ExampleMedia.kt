/*
 * Fakes the Android media store and fills the example device for Robolectric runs.
 * ExampleMediaProvider keeps each inserted row in memory under an increasing id. It remembers the
 * collection path each row was inserted into and keeps the row's bytes in a cache file named after
 * that id. A query answers either one row by id or a whole collection, newest first. ExampleDevice
 * installs launcher apps through the shadow package manager and writes images and documents
 * through the content resolver. Because those writes go through the resolver, register must run
 * before addImage or addDocument.
 */
package io.dcloud.uniplugin.example

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The example device's media store (authority "media"): rows kept in memory, each with its bytes in
 * a file. Gallery images and picked documents come from what the example puts here.
 */
class ExampleMediaProvider : ContentProvider() {

    /**
     * Keyed by id, in insertion order; each value holds the caller's columns plus _ID and
     * DATE_MODIFIED.
     */
    private val rows = linkedMapOf<Long, ContentValues>()
    /**
     * The collection path each id was inserted under, so that a collection query returns only that
     * collection's rows.
     */
    private val collections = mutableMapOf<Long, String?>()
    /**
     * Ids start at 1 and only grow, so a deleted row's id is never handed out again.
     */
    private var nextId = 1L

    override fun onCreate() = true

    /**
     * The row's backing file. Its folder is created on every call, so openFile and the SIZE column
     * work before anything has been written.
     */
    private fun fileOf(id: Long) = File(context!!.cacheDir, "example-media/$id").apply { parentFile?.mkdirs() }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The id is taken before the row is stored, so the first insert into a collection answers
        // a URI ending in /1.
        val id = nextId++
        collections[id] = uri.path
        rows[id] = ContentValues(values ?: ContentValues()).apply {
            put(MediaStore.MediaColumns._ID, id)
            // A row given no timestamp gets the current time in seconds, the value the query's
            // newest-first sort compares.
            if (!containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // A collection URI's last segment is not a number, so parseId throws; the throw becomes
        // -1, which selects the collection branch below.
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        // Rows with IS_PENDING=1 are hidden, and a row without that column counts as 0.
        // sortedByDescending is stable, so rows with equal DATE_MODIFIED keep their insertion
        // order.
        val matching = (if (id >= 0) listOfNotNull(rows[id]) else rows.filterKeys { collections[it] == uri.path }.values)
            .filter { (it.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0) == 0 }
            .sortedByDescending { it.getAsLong(MediaStore.MediaColumns.DATE_MODIFIED) ?: 0L }
        // With no projection, the cursor has the columns _ID, DISPLAY_NAME and SIZE.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
        return MatrixCursor(columns).apply {
            // SIZE is never read from the row; it is the current length of the row's file, so it
            // reflects whatever openFile's writers stored. Every other column comes from the row,
            // and is null when the row lacks it.
            matching.forEach { row ->
                addRow(columns.map { column ->
                    if (column == MediaStore.MediaColumns.SIZE) fileOf(row.getAsLong(MediaStore.MediaColumns._ID)).length() else row.get(column)
                })
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // parseId throws on a collection URI, so update works on single rows only. An unknown id
        // answers 0.
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        // Merges the new values into the stored row, so later queries see them. For example,
        // setting IS_PENDING to 0 makes a hidden row visible.
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    /**
     * The MIME type stored at insert, or null for an unknown id.
     */
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(ContentUris.parseId(uri))
        // Opening a row that was never written creates an empty file, so a read yields zero bytes
        // instead of failing.
        if (!file.exists()) file.createNewFile()
        // parseMode turns mode strings such as "r" or "w" into the matching open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /**
         * Attaches an instance under the "media" authority, so the Robolectric content resolver
         * routes MediaStore URIs to it.
         */
        fun register(): ExampleMediaProvider = Robolectric.setupContentProvider(ExampleMediaProvider::class.java, "media")
    }
}

/** What the example puts on the Robolectric device: apps, media rows and files. */
object ExampleDevice {

    /** Installs an app with a launcher activity and an apk file, as listInstalledApps looks for. */
    fun installApp(context: Context, packageName: String, label: String) {
        // Writes a 4096-byte apk file so that sourceDir points at a real file with a size.
        val apk = File(context.cacheDir, "apps/$packageName.apk").apply {
            parentFile?.mkdirs()
            writeBytes(ByteArray(4096) { it.toByte() })
        }
        val packageManager = shadowOf(context.packageManager)
        // Registers the package, its version name and its label with the shadow package manager,
        // so package queries report them.
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                sourceDir = apk.absolutePath
                publicSourceDir = apk.absolutePath
                nonLocalizedLabel = label
            }
        })
        // The launcher activity is named <package>.MainActivity. The MAIN plus LAUNCHER filter
        // makes it appear in launcher-intent queries.
        val launcher = ComponentName(packageName, "$packageName.MainActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /** Adds a JPEG to the media store and answers its content URI. */
    fun addImage(context: Context, name: String, color: Int = Color.rgb(0x12, 0xD3, 0xC8)): Uri {
        // Inserts first because the returned URI carries the id that openOutputStream maps to the
        // row's file.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        })!!
        // A 64x48 bitmap of one colour is compressed as a quality-90 JPEG into the row's file, so
        // the row's SIZE becomes that JPEG's length.
        context.contentResolver.openOutputStream(uri)!!.use { output ->
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.JPEG, 90, output)
        }
        return uri
    }

    /** Adds a document to the media store, as a document picker would hand it over. */
    fun addDocument(context: Context, name: String, text: String): Uri {
        // Goes into the external files collection, not the images one, so a query on the images
        // collection does not list it.
        val uri = context.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
        })!!
        // toByteArray encodes the text as UTF-8.
        context.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray()) }
        return uri
    }
}
