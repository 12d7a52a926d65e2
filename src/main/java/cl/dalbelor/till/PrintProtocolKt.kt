@file:JvmName("PrintProtocolKt")

package cl.dalbelor.till

const val MAX_PRINT_BYTES = 2 * 1024 * 1024

const val USB_CHUNK_BYTES = 16 * 1024

const val USB_TIMEOUT_MS = 10_000

internal fun fail(code: ErrorCode): Nothing = throw PrintFailure(code)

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
        // Runs before every chunk, so the caller can mark the job dispatched or refuse further
        // output.
        if (!beforeWrite()) {
            stop(offset)
        }
        val written =
            try {
                // Each write waits at most 10 s, or less if the deadline is closer.
                connection.write(bytes, offset, length, minOf(USB_TIMEOUT_MS.toLong(), remaining).toInt())
            } catch (_: Exception) {
                // A thrown write may have sent some bytes, so it is PRINT_UNKNOWN even at offset
                // 0.
                fail(ErrorCode.PRINT_UNKNOWN)
            }
        if (written < 0 || written > length) {
            fail(ErrorCode.PRINT_UNKNOWN)
        }
        // A zero-byte write counts as a stall and is not retried.
        if (written == 0) {
            stop(offset)
        }
        offset += written
    }
}

/**
 * If nothing was sent the job cleanly failed; after partial output the printer state is unknown.
 */
private fun stop(offset: Int): Nothing = fail(if (offset > 0) ErrorCode.PRINT_UNKNOWN else ErrorCode.PRINT_FAILED)
