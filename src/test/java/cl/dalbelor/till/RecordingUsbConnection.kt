/*
 * Records every byte the app sends over USB bulk transfers in Robolectric, while still running
 * ShadowUsbDeviceConnection for the result. All connections append to one shared stream, which a
 * test resets before printing and reads as text after.
 */
package cl.dalbelor.till

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Keeps the bytes sent on any USB connection, which ShadowUsbDeviceConnection drops on release. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
  companion object {
    /**
     * Shared by all instances and tests, so a test must reset it before printing.
     */
    val sent = ByteArrayOutputStream()
  }

  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    // The stream is locked so that writes from different threads cannot interleave.
    synchronized(sent) { sent.write(buffer, offset, length) }
    return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
  }
}
