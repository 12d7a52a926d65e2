/*
 * Runs a JSON request bridge between a page in a WebView and native till services, limited to the
 * one origin the policy names. Each message is checked for size, parsed, routed by its "op" field
 * and answered through the same reply proxy. Requests other than hello, printers and print are
 * validated and handled inline. Those three go through PrintProtocol.parse and reach the USB or
 * Bluetooth printer service. After the listener is added, a bridge script read from the app's
 * assets is injected at document start for the same origin.
 */
package cl.dalbelor.till

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Stateless holder. Each install call keeps its own OfflinePinMac, nativeKind and callbacks inside
 * the listener closure it registers.
 */
object NativeBridge {
    /**
     * Registers the "DalbelorNative" listener and injects the bridge script, both limited to the
     * single policy origin. Throws IllegalStateException if this WebView lacks either required
     * feature.
     */
    internal fun install(
        context: Context,
        webView: WebView,
        policy: OriginPolicy,
        usb: UsbPrinterService?,
        bluetooth: BluetoothPrinterService? = null,
        scanner: ScannerInputService? = null,
        requestBluetooth: ((() -> Unit) -> Unit) = { it() },
        updateGuard: (ready: Boolean, busy: Boolean, language: String, requestId: String?) -> Unit = { _, _, _, _ -> },
        startPrint: () -> Boolean = { true },
        finishPrint: () -> Unit = {},
        reload: (Boolean) -> Unit = {},
    ) {
        // Both checks throw before anything is registered, so an unsupported WebView gets neither
        // the listener nor the injected script.
        check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
        check(WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
        // One origin set scopes both the listener and the injected script. The listener also
        // rechecks each source against the policy and silently drops any it refuses.
        val origins = setOf(policy.origin)
        // Created once per install and shared by every later offline.pin.mac request. When a
        // scanner is given it stays null and that op replies UNSUPPORTED.
        val offlinePinMac = if (scanner == null) OfflinePinMac(context) else null
        // Used for device.info "kind" and for the hello "app" value, giving
        // "dalbelor-android-till" or "dalbelor-android-scanner".
        val nativeKind = if (scanner == null) "android-till" else "android-scanner"
        WebViewCompat.addWebMessageListener(
            webView, "DalbelorNative", origins,
        ) { _, message, source, isMainFrame, replyProxy ->
            if (!policy.allows(source.toString())) return@addWebMessageListener
            // Taken before any parsing; only the Bluetooth print path receives it.
            val receivedAt = SystemClock.elapsedRealtime()
            // No id is known yet, so these errors reply with a null id. Null data is BAD_REQUEST,
            // text over the cap is TOO_LARGE, and any JSON parse error is BAD_REQUEST.
            val root = try {
                val text = message.data ?: fail(ErrorCode.BAD_REQUEST)
                // The cap is compared against the string's character count, not its UTF-8 byte
                // size.
                if (text.length > 2804396) {
                    fail(ErrorCode.TOO_LARGE)
                }
                JSONObject(text)
            } catch (failure: PrintFailure) {
                replyWith(replyProxy, PrintProtocol.error(null, failure.code))
                return@addWebMessageListener
            } catch (_: Exception) {
                replyWith(replyProxy, PrintProtocol.error(null, ErrorCode.BAD_REQUEST))
                return@addWebMessageListener
            }
            val rawId = root.opt("id")
            // An id that is not a string of 1 to 128 characters, such as the number 7, becomes
            // null, so error replies then carry no id.
            val requestId = if (rawId is String && rawId.length in 1..128) rawId else null
            try {
                val op = root.opt("op") as? String ?: fail(ErrorCode.BAD_REQUEST)
                // Ops other than these three need a valid id and exactly three top-level keys: op,
                // id and either event or args.
                if (op !in setOf("hello", "printers", "print")) {
                    if (requestId == null) fail(ErrorCode.BAD_REQUEST)
                    if (root.length() != 3) fail(ErrorCode.BAD_REQUEST)
                    if (op == "subscribe" || op == "unsubscribe") {
                        if (scanner == null) fail(ErrorCode.UNSUPPORTED)
                        // An event other than "scan" is UNSUPPORTED rather than BAD_REQUEST. The
                        // same replyProxy object is what subscribe and unsubscribe receive.
                        if (root.opt("event") != "scan") fail(ErrorCode.UNSUPPORTED)
                        if (op == "subscribe") {
                            scanner.subscribe(replyProxy)
                        } else {
                            scanner.unsubscribe(replyProxy)
                        }
                        replyWith(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
                        return@addWebMessageListener
                    }
                    val args = root.opt("args") as? JSONObject ?: fail(ErrorCode.BAD_REQUEST)
                    // This measures the args as org.json re-serialises them, not the caller's
                    // original text.
                    if (args.toString().toByteArray(Charsets.UTF_8).size > 65536) {
                        fail(ErrorCode.BAD_REQUEST)
                    }
                    when (op) {
                        "scanner.status" -> {
                            if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
                            if (scanner == null) fail(ErrorCode.UNSUPPORTED)
                            replyWith(replyProxy, PrintProtocol.success(requestId, scanner.status()))
                            return@addWebMessageListener
                        }
                        "device.info" -> {
                            if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
                            val display = context.resources.displayMetrics
                            val userAgent = webView.settings.userAgentString
                            // Takes the first "Chrome/" token up to the next space, or "WebView"
                            // if the user agent has none.
                            val engine = Regex("Chrome/[^ ]+").find(userAgent)?.value ?: "WebView"
                            replyWith(replyProxy, PrintProtocol.success(requestId, mapOf(
                                "kind" to nativeKind,
                                "version" to BuildConfig.VERSION_NAME,
                                "os" to "android",
                                "osVersion" to Build.VERSION.RELEASE,
                                "model" to Build.MODEL,
                                "engine" to engine,
                                "screen" to mapOf(
                                    "width" to display.widthPixels,
                                    "height" to display.heightPixels,
                                    "scale" to display.density,
                                ),
                            )))
                            return@addWebMessageListener
                        }
                        "offline.pin.mac" -> {
                            if (args.length() != 1) fail(ErrorCode.BAD_REQUEST)
                            val hash = args.opt("hash") as? String ?: fail(ErrorCode.BAD_REQUEST)
                            // fail never returns; its result stands in for a non-null value, so a
                            // till built with a scanner stops here.
                            val service = offlinePinMac ?: fail(ErrorCode.UNSUPPORTED)
                            replyWith(replyProxy, PrintProtocol.success(
                                requestId,
                                mapOf("mac" to service.mac(hash)),
                            ))
                            return@addWebMessageListener
                        }
                        "update.guard" -> {
                            val count = args.length()
                            // Only the main frame may send this. ready, busy and language are
                            // required, and requestId is optional. The key loop below rejects four
                            // keys that lack requestId.
                            if (!isMainFrame || count !in 3..4) {
                                fail(ErrorCode.BAD_REQUEST)
                            }
                            val readyValid = args.opt("ready") is Boolean
                            val busyValid = args.opt("busy") is Boolean
                            // Any language other than "zh" or "es", including a non-string, is
                            // rejected.
                            val languageValid = args.opt("language").let { it is String && it in setOf("zh", "es") }
                            val guardRequestId = if (args.has("requestId")) {
                                (args.opt("requestId") as? String)
                                    ?.takeIf { it.length in 1..128 }
                                    ?: fail(ErrorCode.BAD_REQUEST)
                            } else null
                            for (key in args.keys().asSequence()) {
                                if (key !in setOf("ready", "busy", "language", "requestId")) {
                                    fail(ErrorCode.BAD_REQUEST)
                                }
                            }
                            if (!readyValid || !busyValid || !languageValid) fail(ErrorCode.BAD_REQUEST)
                            // The typed getters read values whose types were already checked
                            // above. The ok reply follows only after updateGuard returns.
                            updateGuard(
                                args.getBoolean("ready"),
                                args.getBoolean("busy"),
                                args.getString("language"),
                                guardRequestId,
                            )
                            replyWith(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
                            return@addWebMessageListener
                        }
                        "cache.clear", "shell.reload" -> {
                            if (scanner == null) fail(ErrorCode.UNSUPPORTED)
                            if (args.length() != 0) fail(ErrorCode.BAD_REQUEST)
                            // The ok reply is posted first. The reload is then queued on the
                            // WebView's thread after this handler returns, with true for
                            // cache.clear and false for shell.reload.
                            replyWith(replyProxy, PrintProtocol.success(requestId, mapOf("ok" to true)))
                            webView.post { reload(op == "cache.clear") }
                            return@addWebMessageListener
                        }
                        else -> fail(ErrorCode.UNSUPPORTED)
                    }
                }
                // Explicit JSON nulls become Kotlin nulls before the map is handed to
                // PrintProtocol.parse.
                val values = root.keys().asSequence().associateWith { key ->
                    root.opt(key).takeIf { it != JSONObject.NULL }
                }
                val request = PrintProtocol.parse(values)
                when (request.op) {
                    "hello" -> replyWith(replyProxy, PrintProtocol.success(
                        request.id,
                        mapOf(
                            "app" to "dalbelor-$nativeKind",
                            "api" to 1,
                            "version" to BuildConfig.VERSION_NAME,
                            "os" to "android",
                        ),
                    ))
                    "printers" -> {
                        // A lambda, so the reply can be sent either at once or later from
                        // requestBluetooth. Bluetooth is preferred; without it, usb must be
                        // non-null or checkNotNull throws.
                        val replyPrinters = {
                            val printers = bluetooth?.printers() ?: checkNotNull(usb).printers()
                            replyWith(replyProxy, PrintProtocol.success(request.id, mapOf("printers" to printers)))
                        }
                        // Bluetooth listing may first need the caller to grant access.
                        if (bluetooth == null) replyPrinters() else requestBluetooth(replyPrinters)
                    }
                    "print" -> {
                        // A refused start replies PRINT_FAILED without calling finishPrint, since
                        // nothing was started.
                        if (!startPrint()) fail(ErrorCode.PRINT_FAILED)
                        // Makes finishPrint run at most once, whether a completion callback or a
                        // thrown exception comes first. Each call to complete still sends its own
                        // reply.
                        var done = false
                        try {
                            val complete = { code: ErrorCode? ->
                                if (!done) { done = true; finishPrint() }
                                replyWith(
                                    replyProxy,
                                    if (code == null) PrintProtocol.success(request.id, mapOf("ok" to true))
                                    else PrintProtocol.error(request.id, code),
                                )
                            }
                            if (bluetooth != null) {
                                // The !! operators assume parse filled printer and bytes for a
                                // print request. A null throws, and the catch below finishes the
                                // print before rethrowing.
                                bluetooth.print(request.printer!!, request.bytes!!, receivedAt, complete)
                            } else {
                                checkNotNull(usb).print(request.printer!!, request.bytes!!, complete)
                            }
                        } catch (failure: Exception) {
                            // Rethrown so the outer handlers still send an error reply.
                            if (!done) { done = true; finishPrint() }
                            throw failure
                        }
                    }
                }
            } catch (failure: PrintFailure) {
                // Errors after parsing carry requestId when it was valid. A PrintFailure keeps its
                // own code, and any other exception becomes BAD_REQUEST.
                replyWith(replyProxy, PrintProtocol.error(requestId, failure.code))
            } catch (_: Exception) {
                replyWith(replyProxy, PrintProtocol.error(requestId, ErrorCode.BAD_REQUEST))
            }
        }
        // The version is inserted as a quoted JSON string literal, so 1.2 becomes "1.2" with
        // quotes. The scanner flag is inserted as the bare word true or false.
        val bridge = context.assets.open("dalbelor-bridge.js").bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
            .replace("__DALBELOR_VERSION_JSON__", JSONObject.quote(BuildConfig.VERSION_NAME))
            .replace("__DALBELOR_SCANNER__", (scanner != null).toString())
        // Runs at the start of every document from the allowed origin.
        WebViewCompat.addDocumentStartJavaScript(webView, bridge, origins)
    }

    /**
     * Any failure in serialising or posting is swallowed by runCatching, so an undeliverable reply
     * is lost and never reaches the listener's catch blocks.
     */
    private fun replyWith(proxy: JavaScriptReplyProxy, value: Map<String, Any?>) {
        runCatching { proxy.postMessage(JSONObject(value).toString()) }
    }
}
