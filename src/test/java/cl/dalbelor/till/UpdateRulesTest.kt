/*
 * Checks the self-update's pure rules: manifest parsing, version and identity comparison, archive
 * checks, the busy guard, the request lease and installer session staging. Rejections are compared
 * by the reason string of UpdateRejected, taken by the reason helper. Manifests start from a valid
 * field map that each case changes in one field, against an installed build at version 4 with
 * certificate c1.
 */
package cl.dalbelor.till

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the self-update rests on. */
class UpdateRulesTest {
  /**
   * Null when the block passes; the reason when it throws UpdateRejected; other exceptions fail
   * the test.
   */
  private fun reason(block: () -> Unit): String? = try { block(); null } catch (rejected: UpdateRejected) { rejected.reason }

  private val fields = mapOf(
    "product" to "android-till", "packageName" to "cl.dalbelor.till", "channel" to "production",
    "versionCode" to 5, "versionName" to "1.0.3", "url" to "https://www.shop.example/till.apk", "sha256" to "AB".repeat(32),
    "releaseNotes" to mapOf("zh" to listOf("修复：打印"), "es" to listOf("Arreglo: impresión")),
  )
  private val installed = InstalledUpdateIdentity("android-till", "cl.dalbelor.till", "production", 4, setOf("c1"))

  @Test
  fun manifestsNeedHttpsAHashAWholeVersionAndMatchingNotes() {
    // A whole-valued 5.0 is accepted as version 5.
    val manifest = UpdateManifest.parse(fields + ("versionCode" to 5.0))
    assertEquals(5L, manifest.versionCode)
    // The hash is stored in lower case.
    assertEquals("ab".repeat(32), manifest.sha256)
    assertEquals(listOf("Arreglo: impresión"), manifest.notes.lines("es"))
    assertEquals("https", reason { UpdateManifest.parse(fields + ("url" to "http://www.shop.example/till.apk")) })
    // Even https is refused on a non-default port.
    assertEquals("https", reason { requireHttps("https://www.shop.example:8443/till.apk") })
    assertEquals("hash", reason { UpdateManifest.parse(fields + ("sha256" to "ab")) })
    // Refused: a fraction, 2147483648 (one above Int.MAX_VALUE), and zero.
    for (code in listOf(2.5, 2147483648L, 0)) assertEquals("version", reason { UpdateManifest.parse(fields + ("versionCode" to code)) })
    assertEquals("manifest", reason { UpdateManifest.parse(fields - "channel") })
    // Notes are refused when a zh line lacks the prefix-and-colon form, when line counts differ,
    // and for a 24-character zh line.
    for (notes in listOf(
      mapOf("zh" to listOf("打印"), "es" to listOf("Arreglo: impresión")),
      mapOf("zh" to listOf("修复：打印", "新增：扫码"), "es" to listOf("Arreglo: impresión")),
      mapOf("zh" to listOf("修复：" + "长".repeat(21)), "es" to listOf("Arreglo: impresión")),
    )) assertEquals("notes", reason { UpdateManifest.parse(fields + ("releaseNotes" to notes)) })
  }

  @Test
  fun onlyANewerBuildOfTheSameProductChannelAndSignerInstalls() {
    val manifest = UpdateManifest.parse(fields)
    assertTrue(UpdateVerification.isNewer(manifest, installed))
    // An equal version is not newer, while an older one is rejected as a downgrade.
    assertFalse(UpdateVerification.isNewer(manifest, installed.copy(versionCode = 5)))
    assertEquals("version", reason { UpdateVerification.isNewer(manifest, installed.copy(versionCode = 6)) })
    assertEquals("channel", reason { UpdateVerification.isNewer(manifest.copy(channel = "test"), installed) })
    // Even when both sides are beta, the channel is refused.
    assertEquals("channel", reason { UpdateVerification.isNewer(manifest.copy(channel = "beta"), installed.copy(channel = "beta")) })
    assertEquals("package", reason { UpdateVerification.isNewer(manifest.copy(product = "android-scanner"), installed) })

    val file = File.createTempFile("update", ".apk").apply { writeText("apk"); deleteOnExit() }
    val signed = manifest.copy(sha256 = UpdateVerification.hash(file))
    val apk = ApkUpdateIdentity("android-till", "cl.dalbelor.till", "production", 5, "1.0.3", setOf("c1"))
    // The file hash, identity, version and certificates all match, so archive throws nothing.
    UpdateVerification.archive(file, signed, installed, apk)
    assertEquals("hash", reason { UpdateVerification.archive(file, manifest, installed, apk) })
    // A version name in the archive that differs from the manifest is a package mismatch.
    assertEquals("package", reason { UpdateVerification.archive(file, signed, installed, apk.copy(versionName = "1.0.4")) })
    assertEquals("signature", reason { UpdateVerification.archive(file, signed, installed, apk.copy(certificates = setOf("c2"))) })
    // Empty certificate sets on both sides do not count as a match.
    assertEquals("signature", reason { UpdateVerification.archive(file, signed, installed.copy(certificates = emptySet()), apk.copy(certificates = emptySet())) })
  }

  @Test
  fun installsWaitForAFreshIdleReport() {
    var now = 0L
    val safety = UpdateSafety { now }
    // Busy until a page has reported idle.
    assertTrue(safety.busy())
    safety.report(busy = false)
    safety.printFinished() // one finish too many
    // The extra finish does not keep the lock from being taken.
    assertTrue(safety.lock())
    safety.unlock()
    now = 15_001
    // 15,001 ms later the idle report is stale, so an install waits for a new one.
    assertTrue(safety.busy())
    safety.report(busy = false)
    safety.navigation()
    // Navigation voids the idle report.
    assertTrue(safety.busy())
  }

  @Test
  fun aLeaseHoldsOneRequestAndNavigationVoidsItsPermit() {
    val lease = UpdateLease()
    lease.begin("r1")
    // A lease holds one request, so a second begin fails while r1 is held.
    assertTrue(runCatching { lease.begin("r2") }.isFailure)
    assertFalse(lease.accepts("r2"))
    assertFalse(lease.accept("r2"))
    assertTrue(lease.accept("r1"))
    val permit = lease.held!!
    assertTrue(lease.valid(permit))
    // Navigation returns the held request's id and voids its permit.
    assertEquals("r1", lease.navigation())
    assertFalse(lease.valid(permit))
  }

  @Test
  fun stagingAbandonsWhatWasNotHandedOff() {
    val abandoned = mutableListOf<Int>()
    val staging = UpdateStaging { abandoned += it }
    staging.track(1)
    staging.track(2)
    // Session 1 is handed off, so discarding it abandons nothing.
    staging.handoff(1)
    staging.discard(1)
    staging.close()
    // After close, track refuses and abandons the new session at once.
    assertFalse(staging.track(3))
    assertEquals(listOf(2, 3), abandoned)
  }
}
