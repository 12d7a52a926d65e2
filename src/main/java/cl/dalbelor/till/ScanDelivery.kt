/*
 * Forwards scan readings to the one subscribed frame while foreground is set. It drops a code
 * repeated within 80 ms of when it was last accepted, and it drops the frame if sending to it
 * throws.
 */
package cl.dalbelor.till

class ScanDelivery<Frame>(
  private val now: () -> Long,
  private val send: (Frame, ScanReading) -> Unit,
) {
  var foreground = false
  private var frame: Frame? = null
  private val recent = LinkedHashMap<String, Long>()

  fun subscribe(next: Frame) {
    frame = next
  }

  fun unsubscribe(previous: Frame) {
    if (frame === previous) frame = null
  }

  fun clear() {
    frame = null
  }

  fun deliver(reading: ScanReading) {
    if (!foreground) return
    val time = now()
    // Forget codes older than the duplicate window, then drop a code already seen within it.
    recent.entries.removeAll { time - it.value >= DUPLICATE_WINDOW_MS }
    if (reading.code in recent) return
    recent[reading.code] = time
    val target = frame ?: return
    // A failed send unsubscribes that frame, so readings are dropped until subscribe is called
    // again.
    runCatching { send(target, reading) }.onFailure { unsubscribe(target) }
  }

  companion object {
    private const val DUPLICATE_WINDOW_MS = 80L
  }
}
