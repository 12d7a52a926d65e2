// Stand-in for androidx.webkit (not served by Maven Central): replies to the page that posted.
package androidx.webkit

import android.webkit.WebView
import org.json.JSONObject

class JavaScriptReplyProxy internal constructor(
    private val webView: WebView,
    private val jsObjectName: String,
) {
    /**
     * Delivers [message] to the page as a MessageEvent of type [jsObjectName] on window, on the
     * WebView's thread.
     */
    fun postMessage(message: String) {
        val script = "window.dispatchEvent(new MessageEvent(${JSONObject.quote(jsObjectName)}, " +
            "{data: ${JSONObject.quote(message)}}))"
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
