package com.valrivel.recipe2kitchen

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.valrivel.recipe2kitchen.ui.theme.Recipe2KitchenTheme
import java.io.File

class MainActivity : ComponentActivity() {

    // request permissions launchers
    private lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var storagePermissionLauncher: ActivityResultLauncher<String>
    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * Shared between onShowFileChooser and the picker result; holds at most one pending chooser.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraImageUri: Uri? = null

    /**
     * Launchers are registered here because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register permission launchers
        // Only one permission request may run at a time, so storage is asked once the camera
        // request is answered. The grants are requested on every onCreate and nothing else waits
        // on the outcome.
        cameraPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        storagePermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // Register file picker launcher
        filePickerLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                Log.d("FilePicker", "Result code: ${result.resultCode}")
                Log.d("FilePicker", "Has data: ${result.data != null}")
                Log.d("FilePicker", "Has clipData: ${result.data?.clipData != null}")
                Log.d("FilePicker", "ClipData count: ${result.data?.clipData?.itemCount ?: 0}")
                Log.d("FilePicker", "Has single data: ${result.data?.data != null}")

                // Branch order matters: a multi-select result carries its items in clipData, a
                // single pick in data, and a camera capture returns neither because the image goes
                // to the EXTRA_OUTPUT file; a cancelled chooser returns neither and no photo.
                val results: Array<Uri> = when {
                    // Multiple files from clipData - copy each into a cache file
                    result.data?.clipData != null -> {
                        val clipData = result.data!!.clipData!!
                        val uriList = mutableListOf<Uri>()
                        Log.d("FilePicker", "Processing ${clipData.itemCount} files from clipData")
                        // Items whose copy fails are skipped, so the array can be shorter than the
                        // selection, or empty.
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            item?.uri?.let { contentUri ->
                                Log.d("FilePicker", "Processing URI $i: $contentUri")
                                val fileUri = convertContentUriToFileUri(contentUri)
                                if (fileUri != null) {
                                    Log.d("FilePicker", "Converted to: $fileUri")
                                    uriList.add(fileUri)
                                } else {
                                    Log.e("FilePicker", "Failed to convert URI: $contentUri")
                                }
                            }
                        }
                        Log.d("FilePicker", "Total URIs processed: ${uriList.size}")
                        uriList.toTypedArray()
                    }
                    // Single file from data - copy it into a cache file
                    result.data?.data != null -> {
                        Log.d("FilePicker", "Processing single file from data")
                        val contentUri = result.data!!.data!!
                        val fileUri = convertContentUriToFileUri(contentUri)
                        if (fileUri != null) {
                            arrayOf(fileUri)
                        } else {
                            emptyArray()
                        }
                    }
                    // Camera image
                    result.resultCode == RESULT_OK && cameraImageUri != null -> {
                        Log.d("FilePicker", "Using camera image")
                        arrayOf(cameraImageUri!!)
                    }
                    // Fallback to parseResult
                    else -> {
                        Log.d("FilePicker", "Using parseResult fallback")
                        // Reached when the chooser was cancelled or cameraImageUri is null; a null
                        // parse yields an empty array, never null.
                        WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                            ?: emptyArray()
                    }
                }

                Log.d("FilePicker", "Final results count: ${results.size}")
                // The pending callback gets exactly one answer and is then cleared, and
                // cameraImageUri is reset so a later result is not taken for an earlier camera
                // shot.
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
                cameraImageUri = null
            }

        // Request permissions
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)

        setContent {
            Recipe2KitchenTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    WebViewContent(modifier = Modifier.fillMaxSize().padding(innerPadding))
                }
            }
        }
    }

    // Copies the content behind a content:// URI into a cache file and returns a FileProvider URI for it
    private fun convertContentUriToFileUri(contentUri: Uri): Uri? {
        return try {
            // The stream is opened before the temp file is created, so an unreadable URI leaves no
            // file behind and returns null.
            val inputStream = contentResolver.openInputStream(contentUri)
            if (inputStream == null) {
                return null
            }
            
            // Get the file extension from the content URI
            val mimeType = contentResolver.getType(contentUri)
            // jpeg and png are tested before the generic image/ prefix; e.g. "image/webp" gives
            // ".jpg", and a null or non-image type gives ".tmp".
            val extension = when {
                mimeType?.startsWith("image/jpeg") == true -> ".jpg"
                mimeType?.startsWith("image/png") == true -> ".png"
                mimeType?.startsWith("image/") == true -> ".jpg"
                else -> ".tmp"
            }
            
            // Create a temporary file in the app's cache directory
            val tempFile = File.createTempFile("gallery_image_", extension, externalCacheDir ?: cacheDir)
            
            // Copy the content from the content URI to the temp file
            inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            
            // Return the FileProvider URI for the temp file
            // getUriForFile throws if the authority or the cache directory is not covered by a
            // declared FileProvider; the catch turns that into null.
            return FileProvider.getUriForFile(
                this,
                "com.valrivel.recipe2kitchen.provider",
                tempFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    @Composable
    fun WebViewContent(modifier: Modifier = Modifier) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // A plain WebViewClient keeps link navigation inside this WebView.
                    webViewClient = WebViewClient()
                    webChromeClient = object : WebChromeClient() {
                        override fun onShowFileChooser(
                            webView: WebView,
                            filePathCallback: ValueCallback<Array<Uri>>,
                            fileChooserParams: FileChooserParams
                        ): Boolean {
                            this@MainActivity.filePathCallback = filePathCallback

                            Log.d("FilePicker", "onShowFileChooser called")
                            Log.d("FilePicker", "FileChooserParams mode: ${fileChooserParams.mode}")
                            Log.d("FilePicker", "FileChooserParams acceptTypes: ${fileChooserParams.acceptTypes?.joinToString()}")

                            // Camera intent
                            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            // A new camera file is created on every chooser open, before the user
                            // picks a source.
                            val photoFile = File.createTempFile("camera_photo", ".jpg", externalCacheDir)
                            cameraImageUri = FileProvider.getUriForFile(
                                this@MainActivity,
                                "com.valrivel.recipe2kitchen.provider",
                                photoFile
                            )
                            // The camera app writes the photo to this URI, which is why the result
                            // handler falls back to cameraImageUri.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)

                            // Content (gallery/file picker) intent - use fileChooserParams' intent
                            val contentIntent = fileChooserParams.createIntent()
                            // Multiple selection is requested whatever fileChooserParams.mode
                            // says; the clipData branch handles the result.
                            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                            Log.d("FilePicker", "Set EXTRA_ALLOW_MULTIPLE to true")

                            // Chooser
                            val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                                putExtra(Intent.EXTRA_INTENT, contentIntent)
                                // Adds the camera as an extra choice next to the content picker.
                                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                            }

                            try {
                                filePickerLauncher.launch(chooserIntent)
                            } catch (e: Exception) {
                                Log.e("FilePicker", "Error launching file picker", e)
                                // Answers the callback with null so the page's file input is
                                // released, and returns true as the callback has been answered.
                                filePathCallback.onReceiveValue(null)
                                this@MainActivity.filePathCallback = null
                                cameraImageUri = null
                                return true
                            }
                            // True tells the WebView that the callback will be answered later from
                            // filePickerLauncher.
                            return true
                        }
                    }

                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        allowFileAccess = true
                        setGeolocationEnabled(true)
                        mediaPlaybackRequiresUserGesture = false
                    }

                    // The factory runs once per AndroidView, so recomposition does not reload the
                    // page.
                    loadUrl("https://www.cookbook-app.example")
                }
            },
            modifier = modifier
        )
    }
}
