/*
 * Checks the pure rules under printing, the page bridge, the scanner and the PIN MAC, each through
 * a small fake or an injected clock, timer or decoder in place of the platform. Failures are
 * compared by their ErrorCode, taken from the thrown PrintFailure by the code helper, or by the
 * value returned. The print path is covered in the order data moves: the origin check, request
 * parsing and base64 decoding, chunked USB writes, the job's once-only finish, the Bluetooth
 * queue, USB printer matching and permission prompts. Scan parsing, delivery and PIN MAC limits
 * follow.
 */
package cl.dalbelor.till

import java.io.IOException
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that printing, the bridge and the scanner rest on. */
class PrintRulesTest {
  /**
   * Returns null when the block completes and the failure's code when it throws PrintFailure; any
   * other exception escapes and fails the test.
   */
  private fun code(block: () -> Unit): ErrorCode? = try { block(); null } catch (failure: PrintFailure) { failure.code }

  @Test
  fun originPolicyAcceptsOnlyItsOwnOrigin() {
    val policy = OriginPolicy("https://pos.tillco.example")
    // Scheme and host compare without regard to case, an explicit 443 matches the https default
    // port, and path and query are ignored.
    assertTrue(policy.allows("https://POS.tillco.example:443/sale?x=1"))
    // Refused in turn: another scheme, another port, user info, a backslash before an @ that puts
    // a second host in the text, and null.
    for (url in listOf("http://pos.tillco.example", "https://pos.tillco.example:8443", "https://user@pos.tillco.example",
      "https://pos.tillco.example\\@evil.example", null)) {
      assertFalse(url, policy.allows(url))
    }
    // Construction itself fails for this host, for an origin that carries a path, and for
    // plain-http loopback unless allowLocal is passed.
    assertTrue(runCatching { OriginPolicy("https://pos.shop.example") }.isFailure)
    assertTrue(runCatching { OriginPolicy("https://pos.tillco.example/path") }.isFailure)
    assertTrue(runCatching { OriginPolicy("http://127.0.0.1:18960") }.isFailure)
    assertTrue(OriginPolicy("http://127.0.0.1:18960", allowLocal = true).allows("http://127.0.0.1:18960/"))
  }

  @Test
  fun printRequestsNeedAValidPrinterNameAndPayload() {
    val print = mapOf("id" to "1", "op" to "print", "printer" to "P", "bytes" to "QQ==")
    assertEquals(BridgeRequest("1", "print", "P", "QQ=="), PrintProtocol.parse(print))
    // Each case breaks one field: no bytes, a printer name with a control character, a non-string
    // extra field, and a 129-character id.
    for (bad in listOf(print - "bytes", print + ("printer" to "a\u0007"), print + ("title" to 3), print + ("id" to "x".repeat(129)))) {
      assertEquals(ErrorCode.BAD_REQUEST, code { PrintProtocol.parse(bad) })
    }
    val decoder = { text: String -> Base64.getDecoder().decode(text) }
    assertEquals(2, PrintProtocol.decode("QUI=", decoder).size)
    // Only strictly padded base64 passes: missing padding, padding inside the text, a character
    // outside the alphabet and padding alone are all BAD_REQUEST.
    for (bad in listOf("QUI", "QU=I", "QUI*", "====")) assertEquals(bad, ErrorCode.BAD_REQUEST, code { PrintProtocol.decode(bad, decoder) })
    // 2,796,204 characters are 699,051 groups of four, which would decode to 2,097,153 bytes; that
    // must give TOO_LARGE rather than BAD_REQUEST.
    assertEquals(ErrorCode.TOO_LARGE, code { PrintProtocol.decode("A".repeat(2_796_204), decoder) })
  }

  /**
   * Logs each requested length and answers with the next scripted count, or with the full length
   * once the script is empty.
   */
  private class Connection(val results: MutableList<Int>) : BulkConnection {
    val lengths = mutableListOf<Int>()
    override fun write(bytes: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
      lengths += length
      return results.removeFirstOrNull() ?: length
    }
  }

  @Test
  fun writePrintBytesChunksAndTellsAFailureFromAnUnknownOutcome() {
    val connection = Connection(mutableListOf())
    writePrintBytes(ByteArray(40_000), connection)
    // 40,000 bytes go out as 16,384 + 16,384 + 7,232, so each chunk is at most 16,384 bytes and
    // the last takes the rest.
    assertEquals(listOf(16_384, 16_384, 7_232), connection.lengths)
    // Zero accepted on the first write means nothing was sent, so the job is a plain failure.
    assertEquals(ErrorCode.PRINT_FAILED, code { writePrintBytes(ByteArray(10), Connection(mutableListOf(0))) })
    // Once a chunk has gone out, a later zero leaves it open whether paper came out, hence
    // PRINT_UNKNOWN.
    assertEquals(ErrorCode.PRINT_UNKNOWN, code { writePrintBytes(ByteArray(20_000), Connection(mutableListOf(16_384, 0))) })
    // A count larger than the request (11 for 10) cannot be trusted, so the outcome is unknown
    // too.
    assertEquals(ErrorCode.PRINT_UNKNOWN, code { writePrintBytes(ByteArray(10), Connection(mutableListOf(11))) })
    // With the third argument's function returning 0L, the write must end as PRINT_FAILED, not as
    // unknown.
    assertEquals(ErrorCode.PRINT_FAILED, code { writePrintBytes(ByteArray(10), connection, { 0L }) })
    val throwing = object : BulkConnection {
      override fun write(bytes: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int = throw IOException()
    }
    // An IOException during a write counts as unknown, since some bytes may already have left.
    assertEquals(ErrorCode.PRINT_UNKNOWN, code { writePrintBytes(ByteArray(10), throwing) })
  }

  @Test
  fun aPrintJobFinishesOnceAndALostJobIsUnknownOnlyAfterItsFirstWrite() {
    var now = 0L
    val untouched = PrintJobState { now }
    assertTrue(untouched.start())
    // Lost before any write began, the job cannot have printed, so it is a plain failure.
    assertEquals(ErrorCode.PRINT_FAILED, untouched.finish(null, lost = true)!!.error)
    // A second finish returns null: a job yields its result only once.
    assertNull(untouched.finish(null, lost = false))
    val written = PrintJobState { now }
    written.start()
    assertTrue(written.beginWrite())
    assertEquals(ErrorCode.PRINT_UNKNOWN, written.finish(null, lost = true)!!.error)
    val late = PrintJobState { now }
    // The job was built at time 0 and started at PRINT_DEADLINE_MS, so the deadline counts from
    // construction and start refuses.
    now = PRINT_DEADLINE_MS
    assertFalse(late.start())
  }

  /**
   * Keeps scheduled actions so the test fires them by hand; cancelling removes the action.
   */
  private class Timer : PrintTimer {
    val actions = mutableListOf<() -> Unit>()
    override fun schedule(delay: Long, action: () -> Unit): CancelPrintTimer {
      actions += action
      return CancelPrintTimer { actions -= action }
    }
  }

  /**
   * When failConnect is set, connect throws after counting the attempt; written lengths are kept
   * for the chunk checks.
   */
  private class Socket(private val failConnect: Boolean = false) : PrinterSocket {
    var connects = 0
    var closed = false
    val written = mutableListOf<Int>()
    override fun connect() { connects++; if (failConnect) throw IOException() }
    override fun write(bytes: ByteArray, offset: Int, length: Int) { written += length }
    override fun flush() = Unit
    override fun close() { closed = true }
  }

  @Test
  fun bluetoothQueueFallsBackToInsecureReusesTheSocketAndExpiresJobs() {
    val opened = mutableListOf<Pair<Boolean, Socket>>()
    val timer = Timer()
    // The executor runs each task inline, and the factory makes the secure socket fail to connect
    // so the insecure fallback is taken.
    val queue = BluetoothPrintQueue({ it.run() }, timer) { secure -> Socket(failConnect = secure).also { opened += secure to it } }
    val replies = mutableListOf<ErrorCode?>()
    queue.submit(ByteArray(10_000), 1_000) { replies += it }
    queue.submit(ByteArray(10), 1_000) { replies += it }
    // One secure attempt, then one insecure socket that the second job reuses without opening a
    // third.
    assertEquals(listOf(true, false), opened.map { it.first })
    assertTrue(opened[0].second.closed)
    // 10,000 bytes go out as 4,096 + 4,096 + 1,808, then the second job's 10 bytes on the same
    // socket.
    assertEquals(listOf(4096, 4096, 1808, 10), opened[1].second.written)
    assertEquals(listOf<ErrorCode?>(null, null), replies)
    // The copy is needed because a firing action may cancel, and so remove, other actions from the
    // list.
    timer.actions.toList().forEach { it() } // the idle timer closes the kept socket
    assertTrue(opened[1].second.closed)

    // A zero timeout expires the job at once, replying PRINT_FAILED.
    queue.submit(ByteArray(1), 0) { replies += it }
    assertEquals(ErrorCode.PRINT_FAILED, replies.last())
    // This executor never runs the task, so only the job's expiry timer, the last one scheduled,
    // can answer it.
    val waiting = BluetoothPrintQueue({ }, timer) { Socket() }
    waiting.submit(ByteArray(1), 1_000) { replies += it }
    timer.actions.last()()
    assertEquals(ErrorCode.PRINT_FAILED, replies.last())
  }

  /**
   * The product text carries a NUL, which listed names show as a space.
   */
  private fun device(key: String, vendor: Int = 0x04b8, product: Int = 0x0202, klass: Int = 0, interfaces: List<Int> = listOf(7)) =
    PrinterDevice(key, vendor, product, "EPSON", "TM\u0000T20", klass, interfaces)

  @Test
  fun usbPrintersAreRecognizedNamedApartAndWrittenToTheirPrinterInterface() {
    val rules = UsbPrinterRules.fromFilterEntries(listOf(
      mapOf("vendor-id" to "1046", "product-id" to "20497"),
      mapOf("vendor-id" to "0x10", "product-id" to "1"),
      mapOf("vendor-id" to "1", "product-id" to "2", "class" to "7"),
    ))
    // Only the decimal pair without a class becomes an exact product; the hex entry and the entry
    // with a class do not.
    assertEquals(setOf(UsbProductId(1046, 20497)), rules.exactProducts)
    val named = PrinterNames.list(listOf(device("b"), device("a"), device("keyboard", interfaces = listOf(3))), rules)
    // The keyboard, whose only interface class is 3, is left out; the rest sort by key and read
    // manufacturer, product, [USB key] and vendor:product in hex.
    assertEquals(listOf("EPSON TM T20 [USB a] (04b8:0202)", "EPSON TM T20 [USB b] (04b8:0202)"), named.map { it.name })
    // With two matching printers, the first listed is not marked default.
    assertFalse(named[0].default)
    // A lone device matched by exact product id is listed and default even though its only
    // interface has class 255.
    assertTrue(PrinterNames.list(listOf(device("a", 1046, 20497, interfaces = listOf(255))), rules).single().default)

    val interfaces = listOf(BulkOutInterface(0, 255, listOf(1)), BulkOutInterface(1, 7, emptyList()), BulkOutInterface(2, 7, listOf(0, 1)))
    // Interface 1 has the printer class but no endpoint, so the target is interface 2's first
    // endpoint.
    assertEquals(BulkOutTarget(2, 0), rules.bulkOutTarget(device("a", interfaces = listOf(255, 7, 7)), interfaces))
    // For an exact product, the vendor-class interface 0 and its endpoint 1 are used.
    assertEquals(BulkOutTarget(0, 1), rules.bulkOutTarget(device("a", 1046, 20497, interfaces = listOf(255)), interfaces.take(2)))
    assertNull(rules.bulkOutTarget(device("a", interfaces = listOf(3)), interfaces))
  }

  @Test
  fun usbPermissionPromptsRunOneAtATimeUntilSettled() {
    val granted = mutableSetOf<String>()
    val asked = mutableListOf<String>()
    val cancelled = mutableListOf<Int>()
    // The arguments are the permission check, the prompt (key and session) and the cancel for a
    // session number.
    val queue = UsbPermissionQueue({ it in granted }, { key, _ -> asked += key }, { cancelled += it })
    val results = mutableListOf<String>()
    queue.await("a") { results += "a:$it" }
    queue.await("b") { results += "b:$it" }
    assertEquals(listOf("a"), asked)
    // Session 2 has not been asked yet, so completing it must change nothing.
    queue.complete(2) // b is not asked yet
    granted += "a"
    // Completing session 1 with a granted then answers a and moves on to prompt b.
    queue.complete(1)
    assertEquals(listOf("a:true"), results)
    assertEquals(listOf("a", "b"), asked)
    // A detached device settles its waiter with false.
    queue.detached("b")
    assertEquals(listOf("a:true", "b:false"), results)
    // Both sessions are cancelled by the time their waiters settle.
    assertEquals(listOf(1, 2), cancelled)
    queue.close()
    // After close, a new waiter is answered false at once without a prompt.
    queue.await("c") { results += "c:$it" }
    assertEquals("c:false", results.last())
  }

  @Test
  fun scanReadingsComeFromKnownVendorKeysAndTheConfiguredOne() {
    val config = ScanConfig("shop.SCAN", "code")
    // A known vendor action is read through its own key, trimmed and tagged with that vendor.
    assertEquals(ScanReading("42", "urovo", "android.intent.ACTION_DECODE_DATA", "barcode"),
      ScanInput.read("android.intent.ACTION_DECODE_DATA", config) { if (it == "barcode") " 42 " else null })
    // A lone 0xe9 byte reads as é, which only a one-byte-per-character decoding gives.
    assertEquals("é", ScanInput.read("shop.SCAN", config) { byteArrayOf(0xe9.toByte()) }!!.code)
    assertEquals("custom", ScanInput.read("shop.SCAN", config) { "x" }!!.source)
    // Refused: a NUL, an empty code, 201 characters, and a left-to-right mark.
    for (bad in listOf("a\u0000b", "", "9".repeat(201), "a\u200Eb")) assertNull(ScanInput.read("shop.SCAN", config) { bad })
    assertNull(ScanInput.read("other.SCAN", config) { "x" })
  }

  @Test
  fun scanDeliveryDropsRepeatsWithinTheWindowAndADeadFrame() {
    var now = 0L
    val sent = mutableListOf<String>()
    // The sink records the frame before check throws for the frame named dead.
    val delivery = ScanDelivery<String>({ now }) { frame, reading -> sent += "$frame:${reading.code}"; check(frame != "dead") }
    fun deliver(code: String) = delivery.deliver(ScanReading(code, "s", "a", "k"))
    delivery.subscribe("page")
    // Not yet in the foreground, so this scan is dropped.
    deliver("1")
    delivery.foreground = true
    deliver("1")
    // The same code again inside the window is dropped.
    deliver("1")
    now = 80
    // 80 ms later the same code is delivered again.
    deliver("1")
    delivery.subscribe("dead")
    deliver("2")
    // The dead frame threw on 2, so 3 is not delivered to any frame.
    deliver("3")
    assertEquals(listOf("page:1", "page:1", "dead:2"), sent)
  }

  @Test
  fun pinMacsAreLimitedPerBootAndWindow() {
    val decode = { text: String -> Base64.getDecoder().decode(text) }
    val encode = { bytes: ByteArray -> Base64.getEncoder().encodeToString(bytes) }
    // 44 characters with one pad are 43 data characters, which decode to 32 bytes.
    assertEquals(32, PinMacPolicy.decode("A".repeat(43) + "=", decode, encode).size)
    // The B sets the last character's low bits, which 32 bytes cannot carry, so re-encoding
    // differs and the hash is refused.
    assertEquals(ErrorCode.BAD_REQUEST, code { PinMacPolicy.decode("A".repeat(42) + "B=", decode, encode) })
    // The boot numbers differ (1 and 2), so the 20 earlier entries are dropped and only now is
    // kept.
    assertEquals(listOf(70_000L), PinMacPolicy.reserve(1, List(20) { it.toLong() }, 2, 70_000))
    // 5,000 is 65,000 ms before now and dropped, while 15,000 is 55,000 ms before and kept.
    assertEquals(listOf(15_000L, 70_000L), PinMacPolicy.reserve(2, listOf(5_000, 15_000), 2, 70_000))
    // Twenty entries within the window exceed the limit.
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(2, List(20) { 60_000L + it }, 2, 70_000) })
    // A recorded time after now fails, as does an unknown boot number.
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(2, listOf(80_000), 2, 70_000) })
    assertEquals(ErrorCode.FAILED, code { PinMacPolicy.reserve(null, listOf(1), 2, 70_000) })
  }
}
