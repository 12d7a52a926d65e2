/*
 * Runs the scanner flavor's page bridge under Robolectric against shadowed Bluetooth, broadcasts
 * and dialogs. Each test builds a Page, sends JSON requests, and reads the replies and events from
 * the page's messages. A print waits for the BLUETOOTH_CONNECT permission, then goes to a bonded
 * printer socket. Scans arrive as broadcasts that reach the page only while it is subscribed and
 * the settings scan test is closed.
 */
package cl.dalbelor.till

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The scanner flavor: Bluetooth printers and the barcode scanner. */
@RunWith(RobolectricTestRunner::class)
class ScannerFlavorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

  private fun pairPrinter() {
    // Two bonded devices with different classes; only the first may be listed as a printer.
    val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
    shadowOf(device).setName("Receipt")
    shadowOf(device).setBluetoothClass(BluetoothClass(0x0680))
    val phone = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setBluetoothClass(BluetoothClass(0x020C)) }
    shadowOf(adapter).setBondedDevices(setOf(device, phone))
  }

  /**
   * Sends the code as a broadcast under the given action and extra key.
   */
  private fun scan(code: String, action: String = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED", key: String = "data") =
    app.sendBroadcast(Intent(action).putExtra(key, code))

  @Test
  fun printersAskForBluetoothThenPrintReachesThePairedPrinter() {
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    pairPrinter()
    val page = Page()
    page.post("""{"id":"p","op":"printers"}""")
    // Without the permission the printers request gets no reply yet.
    assertTrue(page.messages().none { it.opt("id") == "p" })
    val asked = shadowOf(page.activity).lastRequestedPermission
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    // Grant code 0 replays the user's consent, which lets the waiting request go on.
    page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
    page.idle()
    val printer = page.messages().last().getJSONObject("result").getJSONArray("printers").also { assertEquals(1, it.length()) }.getJSONObject(0)
    // The name is a fixed prefix, the device name and the last two address octets.
    assertEquals("蓝牙 Receipt (EE:FF)", printer.getString("name"))
    assertEquals("bluetooth", printer.getString("kind"))
    assertTrue(printer.getBoolean("default"))

    page.send("""{"id":"q","op":"print","printer":"蓝牙 Receipt (EE:FF)","bytes":"SGVsbG8="}""")
    assertTrue(page.await("q").getBoolean("ok"))
    // Robolectric hands out one socket for every device.
    val socket = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").createRfcommSocketToServiceRecord(UUID.randomUUID())
    // Reads the five bytes that the print must have written to the shared socket.
    assertEquals("Hello", String(ByteArray(5).also { shadowOf(socket).outputStreamSink.read(it) }))
  }

  @Test
  fun subscribedScansReachThePageUntilUnsubscribed() {
    val page = Page()
    // Before any scan the status reports no mode.
    assertEquals("none", page.call("s0", "scanner.status").getJSONObject("result").getString("mode"))
    page.send("""{"id":"s1","op":"subscribe","event":"scan"}""")
    scan("4006381333931")
    page.idle()
    val event = page.messages().last()
    assertEquals("scan", event.getString("event"))
    assertEquals("""{"code":"4006381333931","source":"sunmi"}""", event.getJSONObject("data").toString())
    // The status then reports the source of the last scan.
    assertEquals("sunmi", page.call("s2", "scanner.status").getJSONObject("result").getString("source"))
    page.send("""{"id":"s3","op":"unsubscribe","event":"scan"}""")
    val count = page.messages().size
    scan("9780201379624")
    page.idle()
    // After unsubscribing, the next scan adds no message.
    assertEquals(count, page.messages().size)
  }

  @Test
  fun shellReloadReloadsAndCacheClearAlsoClearsTheCache() {
    val page = Page()
    page.call("r1", "shell.reload")
    assertEquals(1, page.web.reloadInvocations)
    // A shell reload reloads the page only; cache.clear reloads again and clears disk files too.
    assertFalse(page.web.wasClearCacheCalled())
    page.call("r2", "cache.clear")
    assertEquals(2, page.web.reloadInvocations)
    assertTrue(page.web.didClearCacheIncludeDiskFiles())
  }

  private fun AlertDialog.click(label: String) = views(Button::class.java).single { it.text == label }.performClick()

  @Test
  fun settingsSaveAValidScannerSetUpAndRefuseAnInvalidOne() {
    val page = Page()
    page.send("""{"id":"s","op":"subscribe","event":"scan"}""")
    val settings = page.settings()
    // The dialog's first two fields are the action and the data key.
    val (action, key) = settings.views(EditText::class.java)
    action.setText("com.shop.SCAN")
    key.setText("code")
    settings.click("保存")
    // A key with a space is refused and the error text shown, while the pair saved by the first
    // click stays.
    key.setText("bar code")
    settings.click("保存")
    assertTrue("数据键无效" in settings.texts())
    settings.dismiss()
    scan("12345678", action = "com.shop.SCAN", key = "code")
    page.idle()
    // The custom source shows the first, valid pair took effect.
    assertEquals("custom", page.messages().last().getJSONObject("data").getString("source"))
  }

  @Test
  fun theSettingsScanTestShowsAScanInsteadOfDeliveringItAndListsPairedPrinters() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    pairPrinter()
    val page = Page()
    page.send("""{"id":"s","op":"subscribe","event":"scan"}""")
    val settings = page.settings()
    // The paired printer's entry shows its name, the last two octets and its class.
    assertTrue("Receipt (EE:FF)\n主类：影像／打印" in settings.texts().joinToString())
    settings.click("扫码测试")
    val count = page.messages().size
    scan("4006381333931")
    page.idle()
    // While the scan test runs, a scan is shown in the dialog and not sent to the page.
    assertEquals(count, page.messages().size)
    assertTrue(settings.texts().any { it.startsWith("4006381333931\n来源：sunmi") })
    settings.dismiss()
    scan("9780201379624")
    page.idle()
    // Once the dialog is dismissed, scans reach the page again.
    assertEquals("9780201379624", page.messages().last().getJSONObject("data").getString("code"))
  }
}
