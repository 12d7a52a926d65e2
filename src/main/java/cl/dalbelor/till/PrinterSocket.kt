/*
 * A closeable printer channel whose connect, ranged write and flush may each throw IOException.
 */
package cl.dalbelor.till

import java.io.Closeable
import java.io.IOException

interface PrinterSocket : Closeable {
    @Throws(IOException::class)
    fun connect()

    @Throws(IOException::class)
    fun write(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    )

    @Throws(IOException::class)
    fun flush()
}
