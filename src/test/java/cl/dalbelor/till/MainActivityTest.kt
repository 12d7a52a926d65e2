package cl.dalbelor.till

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsOnThePolicyOriginWithTheBridge() {
    val page = Page()
    assertEquals("https://pos.tillco.example", page.web.lastLoadedUrl)
    val reply = page.send("""{"id":"1","op":"hello"}""")
    assertEquals(if (BuildConfig.SCANNER) "dalbelor-android-scanner" else "dalbelor-android-till", reply.getJSONObject("result").getString("app"))
  }
}
