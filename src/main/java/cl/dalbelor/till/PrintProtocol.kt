/*
 * Validates bridge request maps, builds reply maps, and checks and writes print data. parse needs
 * printer and bytes only for the print op. decode rejects oversized or malformed base64 both
 * before and after calling the supplied decoder. writePrintBytes sends chunks under a deadline and
 * reports stops as PRINT_FAILED or PRINT_UNKNOWN through PrintFailure.
 */
package cl.dalbelor.till

internal object PrintProtocol {
    fun validName(value: String): Boolean {
        // Rejects C0 control characters and DEL; non-ASCII characters pass.
        return value.isNotEmpty() && value.length <= 256 && value.all { it.code >= 0x20 && it.code != 0x7f }
    }

    fun parse(fields: Map<String, Any?>): BridgeRequest {
        val id = fields["id"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        if (id.isEmpty() || id.length > 128) {
            fail(ErrorCode.BAD_REQUEST)
        }
        val op = fields["op"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        if (op !in setOf("hello", "printers", "print")) {
            fail(ErrorCode.BAD_REQUEST)
        }
        if (op != "print") {
            return BridgeRequest(id, op)
        }

        val printer = fields["printer"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        val bytes = fields["bytes"] as? String ?: fail(ErrorCode.BAD_REQUEST)
        // A title may be absent but otherwise must be a string; it is not forwarded.
        if (!validName(printer) || (fields["title"] != null && fields["title"] !is String)) {
            fail(ErrorCode.BAD_REQUEST)
        }
        return BridgeRequest(id, op, printer, bytes)
    }

    fun success(id: String, result: Map<String, Any?>): Map<String, Any?> = mapOf("id" to id, "ok" to true, "result" to result)

    fun error(
        id: String?,
        code: ErrorCode,
    ): Map<String, Any?> = mapOf("id" to id, "ok" to false, "error" to mapOf("code" to code.name))

    fun decode(
        value: String,
        decoder: (String) -> ByteArray,
    ): ByteArray {
        // Longest base64 text that can still decode to at most MAX_PRINT_BYTES
        if (value.length > MAX_PRINT_BYTES.floorDiv(3) * 4 + 4) {
            fail(ErrorCode.TOO_LARGE)
        }
        if (value.isEmpty() || value.length % 4 != 0) {
            fail(ErrorCode.BAD_REQUEST)
        }

        val padding = if (value.endsWith("==")) 2 else if (value.endsWith("=")) 1 else 0
        // Example: 8 characters ending in "==" give 8 / 4 * 3 - 2 = 4 bytes.
        val expectedBytes = value.length / 4 * 3 - padding
        if (expectedBytes > MAX_PRINT_BYTES) {
            fail(ErrorCode.TOO_LARGE)
        }
        value.forEachIndexed { index, character ->
            val validAlphabet = character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' || character == '+' || character == '/'
            // Only the last padding positions may hold '='; every earlier character must be in the
            // standard base64 alphabet.
            if (index < value.length - padding) {
                if (!validAlphabet) {
                    fail(ErrorCode.BAD_REQUEST)
                }
            } else if (character != '=') {
                fail(ErrorCode.BAD_REQUEST)
            }
        }
        val decoded =
            try {
                decoder(value)
            } catch (_: IllegalArgumentException) {
                fail(ErrorCode.BAD_REQUEST)
            }
        // The size check catches a decoder that reads the text differently from the checks above.
        if (decoded.size != expectedBytes || decoded.isEmpty()) {
            fail(ErrorCode.BAD_REQUEST)
        }
        return decoded
    }
}

const val MAX_PRINT_BYTES = 2 * 1024 * 1024

const val USB_CHUNK_BYTES = 16 * 1024

const val USB_TIMEOUT_MS = 10_000

internal fun fail(code: ErrorCode): Nothing = throw PrintFailure(code)

/**
 * Every write is allowed here, and by default time never runs out.
 */
internal fun writePrintBytes(
    bytes: ByteArray,
    connection: BulkConnection,
    remainingMs: () -> Long = { Long.MAX_VALUE },
) = writePrintBytes(bytes, connection, remainingMs) { true }

internal fun writePrintBytes(
    bytes: ByteArray,
    connection: BulkConnection,
    remainingMs: () -> Long,
    beforeWrite: () -> Boolean,
) {
    if (bytes.isEmpty()) {
        fail(ErrorCode.BAD_REQUEST)
    }
    if (bytes.size > MAX_PRINT_BYTES) {
        fail(ErrorCode.TOO_LARGE)
    }
    var offset = 0
    while (offset < bytes.size) {
        val remaining = remainingMs()
        if (remaining <= 0 || Thread.currentThread().isInterrupted) {
            stop(offset)
        }
        val length = minOf(USB_CHUNK_BYTES, bytes.size - offset)
        if (!beforeWrite()) {
            stop(offset)
        }
        val written =
            try {
                // The timeout is the smaller of USB_TIMEOUT_MS and the time left, so 4000 ms left
                // gives 4000.
                connection.write(bytes, offset, length, minOf(USB_TIMEOUT_MS.toLong(), remaining).toInt())
            } catch (_: Exception) {
                fail(ErrorCode.PRINT_UNKNOWN)
            }
        // A count outside 0..length cannot be trusted, so the outcome is unknown.
        if (written < 0 || written > length) {
            fail(ErrorCode.PRINT_UNKNOWN)
        }
        // A zero-byte write stops the job rather than retrying the chunk.
        if (written == 0) {
            stop(offset)
        }
        offset += written
    }
}

/**
 * After any accepted byte the printer may hold part of the job, so the result is unknown rather
 * than failed.
 */
private fun stop(offset: Int): Nothing = fail(if (offset > 0) ErrorCode.PRINT_UNKNOWN else ErrorCode.PRINT_FAILED)
