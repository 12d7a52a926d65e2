/*
 * Turns a scanner broadcast's action and extras into a ScanReading by trying the Zebra key first,
 * then the vendor keys, then the configured custom key. Each extra may be a string or a byte
 * array. It is decoded and trimmed, and it is kept only if it has 1 to 200 code points and none of
 * the rejected character types.
 */
package cl.dalbelor.till

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

// The built-in vendor broadcasts are always recognized; only the custom action and extra key are configurable.
object ScanInput {
  private const val ZEBRA_KEY = "com.symbol.datawedge.data_string"

  private val builtIn: Map<String, Pair<String, List<String>>> = mapOf(
    "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED" to ("sunmi" to listOf("data")),
    "android.intent.ACTION_DECODE_DATA" to ("urovo" to listOf("barcode_string", "barcode")),
    "nlscan.action.SCANNER_RESULT" to ("newland" to listOf("SCAN_BARCODE1", "scan_result_one_bytes")),
  )

  /**
   * This is a set union, so a configured action equal to a built-in or default action collapses
   * into one entry.
   */
  fun actions(config: ScanConfig): Set<String> = builtIn.keys + config.action + ScanConfig.DEFAULT_ACTION

  fun read(action: String, config: ScanConfig, extra: (String) -> Any?): ScanReading? {
    // A default-action broadcast without a usable Zebra value falls through, and it reaches the
    // custom key when the configured action is also the default.
    if (action == ScanConfig.DEFAULT_ACTION) code(extra(ZEBRA_KEY))?.let { return ScanReading(it, "zebra", action, ZEBRA_KEY) }

    // Vendor keys are tried in the listed order, and the first one that yields a valid code wins;
    // if none does, the custom check still runs.
    builtIn[action]?.let { (source, keys) ->
      keys.firstNotNullOfOrNull { key -> code(extra(key))?.let { ScanReading(it, source, action, key) } }
        ?.let { return it }
    }
    if (action != config.action) return null
    return code(extra(config.key))?.let { ScanReading(it, "custom", action, config.key) }
  }

  private fun code(raw: Any?): String? =
    // Bytes that are not valid UTF-8 fall back to Latin-1, which decodes any byte.
    when (raw) {
      is String -> raw
      is ByteArray -> try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString()
      } catch (err: CharacterCodingException) {
        String(raw, Charsets.ISO_8859_1)
      }
      else -> null
    }?.trim()?.takeIf { text ->
      text.codePointCount(0, text.length) in 1..200 && text.codePoints().allMatch {
        // Reject control, format, surrogate, unassigned and separator characters.
        Character.getType(it) !in setOf(
          Character.CONTROL.toInt(),
          Character.FORMAT.toInt(),
          Character.SURROGATE.toInt(),
          Character.UNASSIGNED.toInt(),
          Character.LINE_SEPARATOR.toInt(),
          Character.PARAGRAPH_SEPARATOR.toInt(),
        )
      }
    }
}
