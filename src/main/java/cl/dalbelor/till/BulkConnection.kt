/*
 * A bulk write of a byte range with a timeout, returning an Int.
 */
package cl.dalbelor.till

internal interface BulkConnection {
  fun write(bytes: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int
}
