// Stand-in for the WebView provider (Chromium), which Robolectric lacks: its
// WebChromeClient.FileChooserParams.parseResult, used in the app's runs through robolectric.properties.
package com.valrivel.recipe2kitchen.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The uri(s) that a RESULT_OK intent carries, in its data or its clipData; otherwise null. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clipData = data.clipData ?: return null
            return Array(clipData.itemCount) { clipData.getItemAt(it).uri }
        }
    }
}
