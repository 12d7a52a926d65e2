package cl.dalbelor.till

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.Executor

/** MainActivity in Robolectric, with its page posting to the bridge as dalbelor-bridge.js would. */
internal class Page(fetch: (URI) -> InputStream = { throw IOException("offline") }) {
  val controller: ActivityController<MainActivity>

  init {
    AppUpdates.fetch = fetch
    AppUpdates.background = Executor { it.run() }
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  val activity: MainActivity get() = controller.get()
  val web get() = shadowOf(activity.webView) as RecordingWebView

  init {
    // The page loads the origin once more, now with the WebViewClient's callbacks.
    web.performSuccessfulPageLoadClientCallbacks()
    activity.webView.loadUrl(web.lastLoadedUrl)
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Posts [request] as the page's DalbelorNative.postMessage would. */
  fun post(request: String) {
    val port = web.getJavascriptInterface("DalbelorNative")
    port.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(port, request)
    idle()
  }

  fun send(request: String): JSONObject {
    post(request)
    return messages().last()
  }

  /** Waits for the reply to [id] that a worker thread sends. */
  fun await(id: String): JSONObject {
    repeat(500) {
      idle()
      messages().lastOrNull { it.opt("id") == id }?.let { return it }
      Thread.sleep(10)
    }
    error("no reply to $id")
  }

  fun call(id: String, op: String, args: String = "{}") = send("""{"id":"$id","op":"$op","args":$args}""")

  /** Every message the bridge delivered to the page, oldest first. */
  fun messages(): List<JSONObject> = web.scripts.filter { it.startsWith("window.dispatchEvent(new MessageEvent(") }.map {
    JSONObject(JSONTokener(it.substringAfter("{data: ").removeSuffix("}))")).nextValue() as String)
  }
}

internal fun JSONObject.code(): String = getJSONObject("error").getString("code")

/** Opens the settings with the menu key. */
internal fun Page.settings(): AlertDialog {
  activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
  idle()
  return ShadowAlertDialog.getLatestAlertDialog()
}

internal fun <T : View> AlertDialog.views(type: Class<T>): List<T> {
  fun walk(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
  return walk(window!!.decorView).filterIsInstance(type)
}

internal fun AlertDialog.texts() = views(TextView::class.java).map { it.text.toString() }
