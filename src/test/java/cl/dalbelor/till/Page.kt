package cl.dalbelor.till

import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity in Robolectric, with its page posting to the bridge as dalbelor-bridge.js would. */
internal class Page {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity get() = controller.get()
  val web get() = shadowOf(activity.webView)

  init {
    web.performSuccessfulPageLoadClientCallbacks()
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Posts [request] as the page's DalbelorNative.postMessage and returns the last message back. */
  fun send(request: String): JSONObject {
    val port = web.getJavascriptInterface("DalbelorNative")
    port.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(port, request)
    idle()
    return lastMessage()
  }

  fun call(id: String, op: String, args: String = "{}") = send("""{"id":"$id","op":"$op","args":$args}""")

  fun lastMessage(): JSONObject {
    val script = web.lastEvaluatedJavascript
    val data = script.substringAfter("{data: ").removeSuffix("}))")
    return JSONObject(JSONTokener(data).nextValue() as String)
  }
}
