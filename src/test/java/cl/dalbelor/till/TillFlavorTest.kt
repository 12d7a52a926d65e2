/*
 * Runs the till flavor under Robolectric: USB printers through UsbManager and the offline PIN MAC
 * through the key store. A printer device built once is attached with or without permission, and
 * RecordingUsbConnection captures the bytes sent. A refused permission is replayed by reading the
 * activity's private service session by reflection and broadcasting the reply intent. Before each
 * test the key store provider and a boot count are installed, because the PIN MAC signs with the
 * key and limits signing per boot.
 */
package cl.dalbelor.till

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.provider.Settings
import androidkeystore.AndroidKeyStoreProvider
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The till flavor: USB printers and the offline PIN MAC. */
@RunWith(RobolectricTestRunner::class)
class TillFlavorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager

  companion object {
    /** An attached receipt printer of the printer class with one bulk-out endpoint. */
    val printer: UsbDevice get() = UsbDevice.Builder(
      "/dev/bus/usb/001/002", 0x04b8, 0x0202, 0, 0, 0, "EPSON", "TM-T20", "1.0",
      arrayOf(UsbConfiguration(1, "printer", 0, 0).apply {
        // USB_CLASS_PRINTER makes the device count as a printer, and endpoint address 0x01 has the
        // direction bit clear, so it is bulk OUT.
        setInterfaces(arrayOf(UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
          setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }))
      }),
      "1", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
      override fun getSerial(packageName: String?) = "1"
    })
    /**
     * Only NUL becomes a space in names, so the hyphen stays.
     */
    const val NAME = "EPSON TM-T20 (04b8:0202)"
  }

  @Before
  fun deviceKeyStore() {
    // Where the device would have them: its key store, and a boot count.
    Security.addProvider(AndroidKeyStoreProvider())
    // The PIN MAC limits count per boot and need this number.
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
  }

  private fun print(page: Page, id: String, printer: String = NAME, bytes: String = "SGVsbG8=") =
    page.post("""{"id":"$id","op":"print","printer":"$printer","bytes":"$bytes"}""")

  @Test
  fun printersListsTheAttachedPrinterAndPrintSendsTheBytesToItsBulkOutEndpoint() {
    shadowOf(usb).addOrUpdateUsbDevice(printer, true)
    val page = Page()
    val listed = page.send("""{"id":"p","op":"printers"}""").getJSONObject("result").getJSONArray("printers").getJSONObject(0)
    assertEquals(NAME, listed.getString("name"))
    assertEquals("usb", listed.getString("kind"))
    assertTrue(listed.getBoolean("default"))
    // The buffer is shared across tests, so it starts empty here.
    RecordingUsbConnection.sent.reset()
    print(page, "q")
    assertTrue(page.await("q").getBoolean("ok"))
    assertEquals("Hello", RecordingUsbConnection.sent.toString(Charsets.UTF_8))
  }

  @Test
  fun aRefusedPermissionAnUnknownNameAndABadPayloadReplyTheirCodes() {
    shadowOf(usb).addOrUpdateUsbDevice(printer, false)
    val page = Page()
    // Bytes without padding are refused as BAD_REQUEST.
    print(page, "bad", bytes = "SGVsbG8")
    assertEquals("BAD_REQUEST", page.await("bad").code())
    // A name that matches no attached printer gives PRINTER_NOT_FOUND.
    print(page, "unknown", printer = "EPSON TM-T88 (04b8:0202)")
    assertEquals("PRINTER_NOT_FOUND", page.await("unknown").code())
    print(page, "refused")
    // The user says no: the service's reply intent comes back without the permission.
    val service = MainActivity::class.java.getDeclaredField("usb").apply { isAccessible = true }.get(page.activity)!!
    // The reply intent must carry the service's own session, read here from a private field.
    val session = service.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(service) as String
    app.sendBroadcast(usbPermissionIntent(app, "cl.dalbelor.till.USB_PERMISSION", session, 1))
    assertEquals("PRINT_FAILED", page.await("refused").code())
  }

  private fun mac(page: Page, id: String, hash: String) = page.call(id, "offline.pin.mac", """{"hash":"$hash"}""")

  @Test
  fun offlinePinMacSignsAValidHashWithTheDeviceKey() {
    val page = Page()
    val first = mac(page, "1", "A".repeat(43) + "=").getJSONObject("result").getString("mac")
    assertEquals(32, java.util.Base64.getDecoder().decode(first).size)
    // The same hash gives the same MAC, and a different hash a different one.
    assertEquals(first, mac(page, "2", "A".repeat(43) + "=").getJSONObject("result").getString("mac"))
    assertNotEquals(first, mac(page, "3", "B".repeat(42) + "A=").getJSONObject("result").getString("mac"))
    // 44 characters without padding decode to 33 bytes, not 32, so the hash is refused.
    assertEquals("BAD_REQUEST", mac(page, "4", "A".repeat(44)).code())
  }

  @Test
  fun theSixthPinMacInTheFirstMinuteAfterBootFails() {
    val page = Page()
    // Five signatures pass in the first minute of this boot; the sixth must fail.
    repeat(5) { assertTrue(mac(page, "ok$it", "A".repeat(43) + "=").getBoolean("ok")) }
    assertEquals("FAILED", mac(page, "sixth", "A".repeat(43) + "=").code())
  }

  @Test
  fun settingsListTheAttachedUsbPrinter() {
    shadowOf(usb).addOrUpdateUsbDevice(printer, true)
    // The summary shows name, device class, interface class and whether it counts as a printer.
    val summary = "EPSON TM-T20 (04b8:0202) · 设备类 0 · 接口类 7 · 打印机：是"
    assertTrue(summary in Page().settings().texts())
  }
}
