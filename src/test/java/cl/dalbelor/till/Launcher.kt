/*
 * Starts MainActivity through its full Robolectric lifecycle and prints the flavor, version,
 * package, loaded URL and whether the DalbelorNative interface is present, without asserting
 * anything.
 */
package cl.dalbelor.till

import androidkeystore.AndroidKeyStoreProvider
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric, its host here: `mvn -B test -Dtest=Launcher` (-Ptill for the till). */
@RunWith(RobolectricTestRunner::class)
class Launcher {
  @Test
  fun start() {
    // Registered before setup, because setup runs onCreate and the rest of the start-up lifecycle
    // at once.
    Security.addProvider(AndroidKeyStoreProvider())
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(activity.webView)
    println("Dalbelor ${BuildConfig.FLAVOR} ${BuildConfig.VERSION_NAME} (${activity.packageName}) started")
    println("loaded: ${web.lastLoadedUrl}")
    println("bridge: DalbelorNative is ${if (web.getJavascriptInterface("DalbelorNative") != null) "in place" else "missing"}")
  }
}
