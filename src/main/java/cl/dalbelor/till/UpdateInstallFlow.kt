/*
 * Runs an update install: archive verification first, then, in order, a busy check, the
 * install-permission check, the safety lock and the in-place install. It reports the outcome as a
 * short status string.
 */
package cl.dalbelor.till

import java.io.File

class UpdateInstallFlow(
    private val safety: UpdateSafety,
    private val installer: UpdateInstaller,
) {
    internal fun install(
        file: File,
        manifest: UpdateManifest,
        installed: InstalledUpdateIdentity,
        apk: ApkUpdateIdentity,
    ): String {
        UpdateVerification.archive(file, manifest, installed, apk)
        return installVerified(file, manifest)
    }

    fun installVerified(file: File, manifest: UpdateManifest): String {
        if (safety.busy()) return "busy"
        if (!installer.permitted()) {
            installer.guidePermission()
            return "permission"
        }
        if (!safety.lock()) return "busy"
        try {
            installer.installInPlace(file, manifest)
        } catch (error: Exception) {
            safety.unlock()
            throw error
        }
        return "installing"
    }
}
