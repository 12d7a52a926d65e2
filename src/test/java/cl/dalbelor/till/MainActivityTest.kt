/*
 * Robolectric checks of MainActivity through the Page harness. They cover the loaded origin and
 * injected bridge script, the WebViewClient's refusal of other origins, bridge replies to hello,
 * device.info, malformed and unknown requests, and the auto-start switch toggling the home
 * component. Expected values are derived from BuildConfig, so the same tests apply to both
 * flavors.
 */
package cl.dalbelor.till

import android.content.ComponentName
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Switch
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The kind each flavor reports; the hello reply's app name prefixes it.
   */
  private val kind = if (BuildConfig.SCANNER) "android-scanner" else "android-till"

  /**
   * A minimal main-frame GET, enough for shouldOverrideUrlLoading to read the URL.
   */
  private fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun loadsThePolicyOriginWithTheBridgeAndRefusesAnotherOrigin() {
    val page = Page()
    assertEquals("https://pos.tillco.example", page.web.lastLoadedUrl)
    // The injected bridge script must carry the flavor's scanner flag and the version name.
    assertTrue(page.web.scripts.any { "scanner: ${BuildConfig.SCANNER}," in it && "version: \"1.0.2\"," in it })
    val client = page.web.webViewClient
    // false lets a path on the same origin load; the next line checks that another host is blocked
    // with true.
    assertFalse(client.shouldOverrideUrlLoading(page.activity.webView, request("https://pos.tillco.example/sale")))
    assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, request("https://other.example/")))
  }

  @Test
  fun helloAndDeviceInfoReplyWithTheFlavorsKind() {
    val page = Page()
    assertEquals("dalbelor-$kind", page.send("""{"id":"1","op":"hello"}""").getJSONObject("result").getString("app"))
    assertEquals(kind, page.call("2", "device.info").getJSONObject("result").getString("kind"))
  }

  @Test
  fun malformedAndUnsupportedRequestsReplyTheirCodes() {
    val page = Page()
    // Unparsable JSON and a request without an id both give BAD_REQUEST, and an unknown op gives
    // UNSUPPORTED.
    assertEquals("BAD_REQUEST", page.send("{not json").code())
    assertEquals("BAD_REQUEST", page.send("""{"op":"device.info","args":{}}""").code())
    assertEquals("UNSUPPORTED", page.call("3", "no.such.op").code())
    // The PIN MAC is the till's alone.
    if (BuildConfig.SCANNER) assertEquals("UNSUPPORTED", page.call("4", "offline.pin.mac", """{"hash":"${"A".repeat(43)}="}""").code())
  }

  @Test
  fun theMenuKeyOpensSettingsWhereAutoStartTurnsTheHomeScreenOffAndOn() {
    val page = Page()
    val pm = page.activity.packageManager
    val home = ComponentName(page.activity, "${page.activity.packageName}.TillHome")
    // Enabled at first because onCreate enables the home component while auto-start is on.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home))
    // The dialog holds exactly one Switch; the first click turns auto-start off and disables the
    // home component, and the second turns both back on.
    val autoStart = page.settings().views(Switch::class.java).single()
    autoStart.performClick()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(home))
    assertFalse(TillPreferences.autoStart(RuntimeEnvironment.getApplication()))
    autoStart.performClick()
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(home))
  }
}
