/*
 * Provides pure checks for the PIN MAC: strict hash decoding and a sliding-window attempt limit
 * keyed to the boot count.
 */
package cl.dalbelor.till

internal object PinMacPolicy {
    const val LIMIT = 20
    const val WINDOW_MS = 60_000L

    fun decode(hash: String, decode: (String) -> ByteArray, encode: (ByteArray) -> String): ByteArray {
        // Forty-three base64 characters plus one '=' encode exactly 32 bytes. The re-encode
        // comparison rejects non-canonical trailing bits.
        if (!hash.matches(Regex("^[A-Za-z0-9+/]{43}=$"))) fail(ErrorCode.BAD_REQUEST)
        val bytes = try { decode(hash) } catch (e: IllegalArgumentException) { fail(ErrorCode.BAD_REQUEST) }
        if (bytes.size != 32 || encode(bytes) != hash) fail(ErrorCode.BAD_REQUEST)
        return bytes
    }

    fun reserve(previousBoot: Int?, attempts: List<Long>, boot: Int, now: Long): List<Long> {
        // Stored timestamps must be non-negative, ascending and at most LIMIT in number.
        if (boot < 0 || now < 0 || previousBoot?.let { it < 0 } == true || attempts.size > LIMIT || attempts.any { it < 0 } || attempts.zipWithNext().any { (older, newer) -> older > newer }) fail(ErrorCode.FAILED)
        val current = when {
            previousBoot == null -> if (attempts.isEmpty()) emptyList() else fail(ErrorCode.FAILED)
            // elapsedRealtime restarts on reboot, so earlier timestamps no longer apply.
            previousBoot != boot -> emptyList()
            attempts.any { it > now } -> fail(ErrorCode.FAILED)
            else -> attempts.filter { now - it < WINDOW_MS }
        }
        // Within the first window after boot only a smaller number of attempts is allowed.
        return if (current.size >= if (now < WINDOW_MS) 5 else LIMIT) fail(ErrorCode.FAILED) else current + now
    }
}
