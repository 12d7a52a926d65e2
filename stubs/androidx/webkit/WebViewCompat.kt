// Stand-in for androidx.webkit (not served by Maven Central): the web message listener and the
// document-start script, built on a plain android.webkit.WebView. Origins are matched exactly
// ("*" matches any); a plain WebView can't tell frames apart, so every message counts as the main
// frame's.
package androidx.webkit

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        )
    }

    /** The page calls `<jsObjectName>.postMessage(text)`; the listener gets it on the WebView's thread. */
    @JvmStatic
    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener,
    ) {
        val proxy = JavaScriptReplyProxy(webView, jsObjectName)
        webView.addJavascriptInterface(Port { text ->
            webView.post {
                val origin = originOf(webView.url)
                if (origin != null && allows(allowedOriginRules, origin)) {
                    listener.onPostMessage(webView, WebMessageCompat(text), Uri.parse(origin), true, proxy)
                }
            }
        }, jsObjectName)
    }

    /** Runs [script] when a page of an allowed origin starts loading, after the WebView's own client. */
    @JvmStatic
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>) {
        val client = webView.webViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                client.shouldOverrideUrlLoading(view, request)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                client.onPageStarted(view, url, favicon)
                val origin = originOf(url)
                if (origin != null && allows(allowedOriginRules, origin)) view.evaluateJavascript(script, null)
            }

            override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(view, url)
        }
    }

    private class Port(private val receive: (String?) -> Unit) {
        @JavascriptInterface
        fun postMessage(message: String?) = receive(message)
    }

    private fun allows(rules: Set<String>, origin: String) = "*" in rules || origin in rules

    private fun originOf(url: String?): String? {
        val uri = Uri.parse(url ?: return null)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") return null
        return if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
    }
}
