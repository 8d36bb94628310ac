/*
 * Drives MainActivity under Robolectric from its launcher intent and checks the
 * camera-then-storage permission requests, the WebView it hosts and the file chooser that page
 * opens. Each test starts the activity through start, finds the WebView by walking the view tree,
 * and calls its WebChromeClient's onShowFileChooser with a Page that both describes the input and
 * records every answer. Results go back through the shadow's receiveResult on the ACTION_CHOOSER
 * launch, so the permission launch queued before it has to be skipped first. The Gallery provider
 * supplies MIME types so the copies' extensions can be checked, and FileProvider's root cache is
 * cleared before each test.
 */
package com.valrivel.recipe2kitchen

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The page's file input: what it asks for, and every answer that it gets. */
    private class Page : WebChromeClient.FileChooserParams(), ValueCallback<Array<Uri>> {
        /**
         * Each onReceiveValue call adds one entry, so tests can check that the page was answered
         * exactly once and with what; a null entry is a null answer.
         */
        val answers = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers += value }
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
    }

    /** The gallery: tells each item's MIME type from its path, as /image/png/1. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = uri.path!!.substringBeforeLast('/').removePrefix("/")
        /**
         * The other operations return null or 0 and change nothing.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** FileProvider keeps the roots it first read in a static map; each test has new cache dirs. */
    @Before
    fun forgetFileProviderRoots() {
        // sCache is private, so it is reached by reflection; otherwise a later test would match
        // its files against roots read from an earlier test's cache directories.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * Checks that the manifest's launcher entry points at MainActivity, runs setup to create,
     * start and resume it, then idles the main looper so work posted during setup has run before
     * the test looks.
     */
    private fun start(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun webView(activity: Activity): WebView {
        // Depth-first from the decor view, giving the first WebView found; the !! below fails the
        // test if there is none.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /**
     * Page is passed as both the callback and the params; the result is whether onShowFileChooser
     * took the request.
     */
    private fun openChooser(activity: Activity, page: Page): Boolean =
        webView(activity).let { shadowOf(it).webChromeClient!!.onShowFileChooser(it, page, page) }

    /** The chooser's launch, past the permission request started before it. */
    private fun chooser(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .first { it.intent.action == Intent.ACTION_CHOOSER }

    /**
     * The single initial intent must be the camera capture; its EXTRA_OUTPUT is the Uri the photo
     * will be written to.
     */
    private fun cameraOutput(chooser: Intent) = chooser
        .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        .also { assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action) }
        .getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    /**
     * The URI itself is the failure message, so a wrong authority shows up in the report.
     */
    private fun assertProviderUri(uri: Uri) = assertTrue("$uri", uri.toString().startsWith("content://$AUTHORITY/"))

    @Test
    fun startsFromTheLauncher() {
        val activity = start().get()
        // The first launch is the permission dialog, whose names extra must hold just CAMERA.
        val permissionRequest = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA),
            permissionRequest.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
        // Storage is asked once the camera request is answered.
        val cameraRequest = shadowOf(activity).lastRequestedPermission
        // Even a denied camera answer moves on to the storage request.
        activity.onRequestPermissionsResult(cameraRequest.requestCode, cameraRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals("Recipe2Kitchen", activity.applicationInfo.loadLabel(activity.packageManager))
        assertEquals(R.style.Theme_Recipe2Kitchen, activity.applicationInfo.theme)

        val webView = webView(activity)
        assertEquals("https://www.cookbook-app.example", shadowOf(webView).lastLoadedUrl)
        // The exact-class check means a subclass of WebViewClient would fail.
        assertEquals(WebViewClient::class.java, shadowOf(webView).webViewClient.javaClass)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && !mediaPlaybackRequiresUserGesture)
        }
        // The copies fall back to cacheDir when there is no external cache dir.
        for (dir in listOf(activity.externalCacheDir!!, activity.cacheDir)) {
            assertProviderUri(FileProvider.getUriForFile(activity, AUTHORITY, File(dir, "copy.jpg")))
        }
    }

    @Test
    fun opensTheChooserWithTheCameraAndAnswersNullWhenItCannotStart() {
        val activity = start().get()
        // The first opening goes through: the chooser wraps a multiple-pick GET_CONTENT intent and
        // offers the camera with a FileProvider output.
        assertTrue(openChooser(activity, Page()))
        val chooser = chooser(activity).intent
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertProviderUri(cameraOutput(chooser))

        // With checkActivities(true), starting an activity that nothing resolves throws, so the
        // second chooser cannot launch; onShowFileChooser still returns true and answers the page
        // once, with null.
        shadowOf(activity.application).checkActivities(true)
        val page = Page()
        assertTrue(openChooser(activity, page))
        assertEquals(listOf<Array<Uri>?>(null), page.answers)
    }

    @Test
    fun handsPickedFilesToThePageAsCacheCopiesNamedByType() {
        // Registered before start so the gallery authority resolves when the activity asks for
        // types.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val activity = start().get()
        val types = listOf("image/jpeg", "image/png", "image/webp", "text/plain", "unreadable/item")
        val picked = types.mapIndexed { i, type -> Uri.parse("content://gallery/$type/$i") }
        // Every pick but the last gets a one-byte stream holding its index, so each copy can be
        // matched to its source; unreadable/item gets no stream.
        picked.dropLast(1).forEachIndexed { i, uri ->
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { byteArrayOf(i.toByte()).inputStream() }
        }
        // Opens a fresh chooser, answers it with RESULT_OK and this intent, and requires exactly
        // one non-null answer made only of FileProvider URIs.
        fun copies(result: Intent): List<Uri> {
            val page = Page()
            openChooser(activity, page)
            shadowOf(activity).receiveResult(chooser(activity).intent, Activity.RESULT_OK, result)
            return page.answers.single()!!.onEach { assertProviderUri(it) }.toList()
        }
        // Reads a copy back from externalCacheDir under its last path segment, which must
        // therefore be its file name.
        fun bytes(copy: Uri) = File(activity.externalCacheDir, copy.lastPathSegment!!).readBytes().toList()

        val clip = ClipData.newRawUri("", picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val several = copies(Intent().apply { clipData = clip })
        // Five picks give four copies: jpeg to jpg, png to png, webp to jpg and text/plain to tmp,
        // while the item with no stream yields none.
        assertEquals(listOf("jpg", "png", "jpg", "tmp"), several.map { it.lastPathSegment!!.substringAfterLast('.') })
        // Bytes 0 to 3 show that the copies keep the order of the picks.
        assertEquals(listOf(0, 1, 2, 3).map { listOf(it.toByte()) }, several.map(::bytes))

        // Data with no clipData is a single pick; picked[1] is the png whose byte is 1.
        val one = copies(Intent().setData(picked[1])).single()
        assertTrue(one.toString().endsWith(".png"))
        assertEquals(listOf(1.toByte()), bytes(one))
    }

    @Test
    fun handsTheCameraPhotoToThePage() {
        val activity = start().get()
        val page = Page()
        openChooser(activity, page)
        val chooser = chooser(activity).intent
        // RESULT_OK with null data answers with the camera output Uri alone.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(cameraOutput(chooser)), page.answers.single())

        // A cancelled chooser hands on no camera file.
        val cancelled = Page()
        openChooser(activity, cancelled)
        shadowOf(activity).receiveResult(chooser(activity).intent, Activity.RESULT_CANCELED, null)
        // A cancelled chooser gets one answer, an empty array rather than null.
        assertEquals(0, cancelled.answers.single()!!.size)
    }

    @Test
    fun answersThroughParseResultWhenTheActivityWasRecreated() {
        val controller = start()
        openChooser(controller.get(), Page())
        val requestCode = chooser(controller.get()).requestCode
        // The new instance receives the result of a chooser opened by the old one; the logs must
        // show it used parseResult, which gives no uris for null data, so the count is 0.
        controller.recreate()
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, null)
        val logs = ShadowLog.getLogsForTag("FilePicker").map { it.msg }
        assertTrue(logs.containsAll(listOf("Using parseResult fallback", "Final results count: 0")))
    }

    private companion object {
        const val AUTHORITY = "com.valrivel.recipe2kitchen.provider"
    }
}
