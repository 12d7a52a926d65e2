// Stand-in for androidx.webkit (not served by Maven Central): only the members this app calls.
// Both features are provided by WebViewCompat below on any android.webkit.WebView.
package androidx.webkit

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean =
        feature == WEB_MESSAGE_LISTENER || feature == DOCUMENT_START_SCRIPT
}
