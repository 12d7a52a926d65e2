/*
 * Implements UpdateInstaller on the platform PackageInstaller. It checks and opens the
 * unknown-sources permission, and it writes a file into a full-install session that commits with a
 * PendingIntent to UpdateInstallActivity. UpdateStaging tracks the session id from creation and
 * takes the handoff after commit; any failure in between discards the session and rethrows.
 */
package cl.dalbelor.till

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File

/**
 * Installs a verified update over this app with a PackageInstaller session; the result comes back
 * to UpdateInstallActivity, which finds the session under "session" in prefs "app-updates".
 */
internal class PackageUpdateInstaller(
  private val context: Context,
  private val staging: UpdateStaging,
) : UpdateInstaller {
  override fun permitted() = context.packageManager.canRequestPackageInstalls()

  override fun guidePermission() {
    context.startActivity(
      Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }

  override fun installInPlace(file: File, manifest: UpdateManifest) {
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      .apply { setAppPackageName(manifest.packageName) }
    val id = installer.createSession(params)
    // Tracking starts before any bytes are written, so a failure anywhere below can still discard
    // the session.
    check(staging.track(id)) { "closed" }
    try {
      installer.openSession(id).use { session ->
        session.openWrite("update.apk", 0, file.length()).use { output ->
          file.inputStream().use { it.copyTo(output) }
        }
        // commit rather than apply, so the id is on disk before session.commit hands control to
        // the installer.
        context.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit().putInt("session", id).commit()
        // The session id doubles as the request code, which gives each session its own
        // PendingIntent; FLAG_MUTABLE lets the installer add its status extras.
        val result = PendingIntent.getActivity(
          context, id, Intent(context, UpdateInstallActivity::class.java),
          PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session.commit(result.intentSender)
      }
      staging.handoff(id)
    } catch (failure: Exception) {
      staging.discard(id)
      throw failure
    }
  }
}
