package cl.dalbelor.till

import android.webkit.WebView

/**
 * Drops the WebView's resource cache, including the files cached on disk.
 */
fun clearHttpCache(view: WebView) {
    // The cache is per application, so every WebView in the app loses it.
    view.clearCache(true)
}
