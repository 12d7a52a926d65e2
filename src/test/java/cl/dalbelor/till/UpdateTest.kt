/*
 * Runs the whole self-update under Robolectric, from the manifest fetch to the install result
 * toast. Each Page gets a fetcher that returns a manifest for the manifest URL and the APK bytes
 * for any other URL. The page must report through update.guard, first to be asked and then with
 * the asked requestId, before the prompt appears. Installs run against a package archive that
 * mirrors the manifest and shares the app's signing certificate, and a running print or a missing
 * install permission stops them.
 */
package cl.dalbelor.till

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.provider.Settings
import java.io.File
import java.net.URI
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The self-update, from the manifest check to the install's result. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
  private val app = RuntimeEnvironment.getApplication()
  private val apk = "new build".toByteArray()
  private val signature = Signature("0a0b0c0d")

  @Before
  fun signedInstall() {
    // The installed app is given the signature the downloaded archive will carry, so signer checks
    // can match.
    val own = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    own.signingInfo = own.signingInfo ?: SigningInfo()
    shadowOf(own.signingInfo).setSignatures(arrayOf(signature))
    shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
  }

  private fun page(versionCode: Int = 5, channel: String = "production", sha: String = sha256(apk)) = Page { url ->
    val manifest = """{"product":"${BuildConfig.UPDATE_PRODUCT}","packageName":"${app.packageName}","channel":"$channel",
      "versionCode":$versionCode,"versionName":"1.0.3","url":"https://www.shop.example/app.apk","sha256":"$sha",
      "releaseNotes":{"zh":["新增：快速结账"],"es":["Nuevo: cobro rápido"]}}"""
    (if (url == URI(BuildConfig.UPDATE_MANIFEST_URL)) manifest.toByteArray() else apk).inputStream()
  }

  /**
   * Lower-case hex, the form the manifest carries.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun report(page: Page, busy: Boolean = false, requestId: String? = null) = page.call(
    "g", "update.guard",
    """{"ready":true,"busy":$busy,"language":"es"${requestId?.let { ""","requestId":"$it"""" } ?: ""}}""",
  )

  /**
   * Each ask is a dispatched update event script that the page would see.
   */
  private fun asks(page: Page) = page.web.scripts.filter { it.startsWith("window.dispatchEvent(new CustomEvent(\"dalbelor:update\"") }

  /**
   * Pulls the quoted requestId from the latest ask, or null when none was asked.
   */
  private fun requestId(page: Page) = asks(page).lastOrNull()?.let { Regex("requestId: \"([^\"]+)\"").find(it)!!.groupValues[1] }

  /** The page's guard round-trip, then the prompt. */
  private fun prompt(page: Page): AlertDialog {
    // The first report leads to an ask; the second answers it with the asked id, which opens the
    // prompt.
    report(page)
    report(page, requestId = requestId(page)!!)
    return ShadowAlertDialog.getLatestAlertDialog()
  }

  private fun downloadedApk() {
    // The archive's package, version, product, channel and signer match the manifest and the
    // installed app.
    shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "update.apk").path, PackageInfo().apply {
      packageName = app.packageName
      longVersionCode = 5
      versionName = "1.0.3"
      applicationInfo = ApplicationInfo().apply {
        metaData = Bundle().apply {
          putString("cl.dalbelor.update.product", BuildConfig.UPDATE_PRODUCT)
          putString("cl.dalbelor.update.channel", "production")
        }
      }
      signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    })
  }

  private fun install(dialog: AlertDialog, page: Page) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    page.idle()
  }

  @Test
  fun aNewerVersionIsPromptedAfterTheGuardAndInstallsWithTheResultShown() {
    val page = page()
    downloadedApk()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    val dialog = prompt(page)
    assertEquals("Nuevo: cobro rápido", shadowOf(dialog).message.toString())
    install(dialog, page)
    assertEquals("Instalando la actualización", ShadowToast.getTextOfLatestToast())
    val prefs = app.getSharedPreferences("app-updates", Context.MODE_PRIVATE)
    val session = prefs.getInt("session", -1)
    // The stored session id names a live installer session.
    assertTrue(app.packageManager.packageInstaller.getSessionInfo(session) != null)
    // While the install runs, and after a restart, no print starts (else "x" is PRINTER_NOT_FOUND).
    for (running in listOf(page, page())) {
      // An unknown printer would give PRINTER_NOT_FOUND, so PRINT_FAILED shows the print was
      // stopped first, even on a fresh page.
      assertEquals("PRINT_FAILED", running.send("""{"id":"p","op":"print","printer":"x","bytes":"SGVsbG8="}""").code())
    }

    Robolectric.buildActivity(UpdateInstallActivity::class.java, Intent()
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
      .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).setup()
    // The result is shown on resume and then removed from storage.
    page.controller.pause().resume()
    assertEquals("Actualización instalada", ShadowToast.getTextOfLatestToast())
    assertNull(prefs.getString("result", null))
  }

  @Test
  fun aBusyPageADeferralForTodayADowngradeAndAnotherChannelAskNothing() {
    val busy = page()
    report(busy, busy = true)
    // A busy report leads to no ask.
    assertNull(requestId(busy))

    val deferred = page()
    prompt(deferred).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    deferred.idle()
    report(deferred)
    // After a deferral a later report asks nothing more, so there is still one ask.
    assertEquals(1, asks(deferred).size)

    for (stale in listOf(page(versionCode = 3), page(channel = "test"))) {
      report(stale)
      // A lower version and another channel both ask nothing.
      assertNull(requestId(stale))
    }
  }

  @Test
  fun aBadHashAPrintRunningAndAMissingInstallPermissionStopTheInstallWithTheirWord() {
    downloadedApk()
    val badHash = page(sha = "0".repeat(64))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    install(prompt(badHash), badHash)
    // The toast names the rejection reason.
    assertEquals("Actualización rechazada: hash", ShadowToast.getTextOfLatestToast())

    val printing = page()
    val dialog = prompt(printing)
    startPrintThatWaits(printing)
    install(dialog, printing)
    // A print waiting to finish makes the till busy, so the install is refused.
    assertEquals("La caja está ocupada; actualice más tarde", ShadowToast.getTextOfLatestToast())

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    val unpermitted = page()
    install(prompt(unpermitted), unpermitted)
    assertEquals("Permita que la aplicación instale actualizaciones", ShadowToast.getTextOfLatestToast())
    // Without the install permission, the matching settings screen is opened.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
  }

  /** A print that waits: on the till for USB permission, on the scanner for the printer's connection. */
  private fun startPrintThatWaits(page: Page) {
    // A print that stays pending: a blocked socket connect on the scanner, and no USB permission
    // on the till.
    if (BuildConfig.SCANNER) {
      val adapter = app.getSystemService(android.bluetooth.BluetoothManager::class.java)!!.adapter
      val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").also { shadowOf(adapter).setBondedDevices(setOf(it)) }
      shadowOf(device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID())).blockConnect()
      page.post("""{"id":"p","op":"print","printer":"蓝牙 打印机 (EE:FF)","bytes":"SGVsbG8="}""")
    } else {
      val usb = app.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
      shadowOf(usb).addOrUpdateUsbDevice(TillFlavorTest.printer, false)
      page.post("""{"id":"p","op":"print","printer":"${TillFlavorTest.NAME}","bytes":"SGVsbG8="}""")
    }
  }
}
