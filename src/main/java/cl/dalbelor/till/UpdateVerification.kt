/*
 * Checks a downloaded update before install. isNewer compares the manifest with the installed
 * identity. archive also compares the file's SHA-256 with the manifest and the APK's package,
 * version and certificates with both. Each failed check throws UpdateRejected with a short reason
 * word.
 */
package cl.dalbelor.till

import java.io.File
import java.security.MessageDigest

object UpdateVerification {
    internal fun isNewer(
        manifest: UpdateManifest,
        installed: InstalledUpdateIdentity
    ): Boolean {
        // Only the test and production channels are accepted, and the manifest may not switch
        // channel.
        if (installed.channel !in setOf("test", "production") || manifest.channel != installed.channel) {
            throw UpdateRejected("channel")
        }
        if (manifest.product != installed.product || manifest.packageName != installed.packageName) {
            throw UpdateRejected("package")
        }
        // An equal versionCode passes and returns false, so an up-to-date install is told apart
        // from a downgrade, which throws.
        if (manifest.versionCode < installed.versionCode) {
            throw UpdateRejected("version")
        }
        return manifest.versionCode > installed.versionCode
    }

    internal fun archive(
        file: File,
        manifest: UpdateManifest,
        installed: InstalledUpdateIdentity,
        apk: ApkUpdateIdentity
    ) {
        if (!isNewer(manifest, installed)) throw UpdateRejected("version")
        if (hash(file) != manifest.sha256) throw UpdateRejected("hash")
        if (
            apk.packageName != installed.packageName ||
            apk.product != installed.product ||
            apk.channel != installed.channel ||
            apk.versionCode != manifest.versionCode ||
            apk.versionCode <= installed.versionCode ||
            apk.versionName != manifest.versionName
        ) {
            throw UpdateRejected("package")
        }
        // An empty installed certificate list is rejected outright, so it can never match an empty
        // APK list.
        if (installed.certificates.isEmpty() || apk.certificates != installed.certificates) {
            throw UpdateRejected("signature")
        }
    }

    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            }
        }
        // Each byte becomes two lowercase hex digits, so manifest.sha256 must use that exact form
        // to compare equal.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
