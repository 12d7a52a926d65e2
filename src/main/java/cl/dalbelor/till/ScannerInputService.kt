/*
 * While resumed, it listens for scanner broadcasts, turns each matching one into a reading and
 * posts it to the subscribed web frame as a JSON scan message. The scan config is loaded from and
 * saved to the "scanner" preferences. resume and pause register or unregister the receiver and
 * toggle the delivery's foreground flag, which both the receiver and the delivery check.
 */
package cl.dalbelor.till

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONObject

class ScannerInputService(
  private val context: Context,
  private val pageShown: () -> Boolean = { true },
) {
  private val prefs = context.getSharedPreferences("scanner", Context.MODE_PRIVATE)
  var config = ScanConfig(
    action = prefs.getString("action", null) ?: ScanConfig.DEFAULT_ACTION,
    key = prefs.getString("key", null) ?: "data",
  )
    private set

  private val delivery = ScanDelivery<JavaScriptReplyProxy>({ SystemClock.elapsedRealtime() }) { frame, reading ->
    frame.postMessage(
      JSONObject(mapOf("event" to "scan", "data" to mapOf("code" to reading.code, "source" to reading.source))).toString(),
    )
  }

  // When set, it is called for each reading instead of delivering to the page.
  var onReading: (() -> Unit)? = null

  var last: ScanReading? = null
    private set

  // Wall-clock time of the last accepted reading, 0 before any.
  var lastTime: Long = 0
    private set

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (!delivery.foreground) return
      val action = intent.action ?: return
      // Errors while reading are swallowed, so a malformed broadcast is ignored and leaves last
      // unchanged.
      val reading = runCatching {
        ScanInput.read(action, config) { key -> intent.extras?.get(key) }
      }.getOrNull() ?: return
      last = reading
      lastTime = System.currentTimeMillis()

      onReading?.let { it(); return }
      // A reading that arrives while pageShown returns false is recorded but not delivered.
      if (pageShown()) delivery.deliver(reading)
    }
  }

  fun resume() {
    // The foreground guard stops the receiver from being registered twice, and the filter is built
    // from the config as it is at this moment.
    if (delivery.foreground) return
    val filter = IntentFilter().also { filter ->
      ScanInput.actions(config).forEach(filter::addAction)
    }

    // Android 13 and later require an explicit export flag; scanner broadcasts come from other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    else context.registerReceiver(receiver, filter)
    delivery.foreground = true
  }

  fun pause() {
    if (!delivery.foreground) return
    delivery.foreground = false
    context.unregisterReceiver(receiver)
  }

  fun configure(next: ScanConfig) {
    // Pausing before the change and resuming after it rebuilds the filter for the new action,
    // while a service that is not registered just stores the config.
    if (next == config) return
    val registered = delivery.foreground
    if (registered) pause()

    config = next
    prefs.edit().putString("action", config.action).putString("key", config.key).apply()
    if (registered) resume()
  }

  fun subscribe(frame: JavaScriptReplyProxy) = delivery.subscribe(frame)

  fun unsubscribe(frame: JavaScriptReplyProxy) = delivery.unsubscribe(frame)

  fun clearSubscription() = delivery.clear()

  // Reports the last accepted reading's source and action, or mode none with JSON nulls before any
  // reading.
  fun status(): Map<String, Any> =
    last?.let { mapOf("mode" to "broadcast", "source" to it.source, "action" to it.action) }
      ?: mapOf("mode" to "none", "source" to JSONObject.NULL, "action" to JSONObject.NULL)
}
