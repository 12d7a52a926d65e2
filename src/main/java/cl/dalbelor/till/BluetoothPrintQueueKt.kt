package cl.dalbelor.till

/**
 * Example: 10,000 bytes are written as 4096, 4096 and 1808.
 */
internal const val BLUETOOTH_CHUNK_BYTES = 4096

internal const val BLUETOOTH_DEADLINE_MS = 28_000L

/**
 * A connection left unused this long is closed.
 */
internal const val BLUETOOTH_IDLE_MS = 20_000L
