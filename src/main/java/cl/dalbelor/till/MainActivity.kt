/*
 * Hosts a full-screen WebView that loads the configured origin, blocks navigation the OriginPolicy
 * refuses, and joins the page to printers, scanner and updates through NativeBridge. The flavor
 * decides the hardware: the scanner build gets a scanner and Bluetooth printers, the other build
 * USB printers. One UpdateSafety is shared: the bridge marks prints starting and finishing, and
 * AppUpdates consults and locks it around installs. Bluetooth permission requests are batched, so
 * one system prompt serves every waiting caller.
 */
package cl.dalbelor.till

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The launcher activity: the kiosk WebView around the shop's page, with the flavor's printers
 * and scanner joined to it through [NativeBridge].
 */
class MainActivity : Activity() {
  private companion object {
    const val BLUETOOTH_REQUEST = 1
  }

  internal lateinit var webView: WebView
    private set
  /**
   * Elapsed realtime rather than wall-clock time, so changes to the device clock do not shift its
   * timing.
   */
  private val safety = UpdateSafety { SystemClock.elapsedRealtime() }
  private var scanner: ScannerInputService? = null
  private var bluetooth: BluetoothPrinterService? = null
  private var usb: UsbPrinterService? = null
  private val waitingForBluetooth = mutableListOf<() -> Unit>()
  private lateinit var updates: AppUpdates
  private lateinit var settings: TillSettings

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On every start while auto-start is on, the home component is enabled again.
    if (TillPreferences.autoStart(this)) TillPreferences.enableHome(this, true)
    val policy = OriginPolicy(BuildConfig.DALBELOR_ORIGIN, BuildConfig.ALLOW_LOCAL_ORIGIN)
    webView = WebView(this).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      webViewClient = object : WebViewClient() {
        // Returning true cancels the load, so a URL the policy refuses never opens in the WebView.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
          !policy.allows(request.url.toString())

        // Runs on every page start, reloads included, because the scanner subscription and the
        // update handshake belong to the page being left.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
          scanner?.clearSubscription()
          updates.navigation()
        }
      }
    }
    setContentView(webView)
    // Assigned before loadUrl, so updates is initialized by the time onPageStarted can call it.
    updates = AppUpdates(this, webView, safety)
    if (BuildConfig.SCANNER) {
      scanner = ScannerInputService(this) { pageShown() }
      bluetooth = BluetoothPrinterService(this)
    } else {
      usb = UsbPrinterService(this)
    }
    settings = TillSettings(this, scanner, bluetooth, usb, updates)
    NativeBridge.install(
      this, webView, policy, usb, bluetooth, scanner,
      requestBluetooth = ::requestBluetooth,
      updateGuard = updates::guard,
      startPrint = safety::printStarted,
      finishPrint = safety::printFinished,
      reload = { clear ->
        if (clear) clearHttpCache(webView)
        webView.reload()
      },
    )
    // The page loads only after the bridge is installed.
    webView.loadUrl(policy.origin)
    updates.check()
  }

  // True only while the page is what the user sees, with no native dialog over it.
  private fun pageShown() = !settings.showing && !updates.blocksInput()

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event)
    settings.show()
    return true
  }

  internal fun requestBluetooth(then: () -> Unit) {
    // Without a Bluetooth service, or once permission is granted, the callback runs at once.
    if (bluetooth?.permitted() != false) return then()
    waitingForBluetooth += then
    // Only the first waiting caller starts the system request; later callers join the list and run
    // when the answer comes.
    if (waitingForBluetooth.size == 1) requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), BLUETOOTH_REQUEST)
  }

  // Whatever the answer, the waiting calls go on; without the permission they list no printers.
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode != BLUETOOTH_REQUEST) return
    // The list is copied and cleared before the callbacks run, so a callback that asks again
    // starts a new request.
    waitingForBluetooth.toList().also { waitingForBluetooth.clear() }.forEach { it() }
  }

  override fun onResume() {
    super.onResume()
    scanner?.resume()
    updates.showResult()
  }

  override fun onPause() {
    scanner?.pause()
    super.onPause()
  }

  override fun onDestroy() {
    bluetooth?.close()
    usb?.close()
    updates.close()
    webView.destroy()
    super.onDestroy()
  }
}
