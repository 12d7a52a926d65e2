/*
 * Handles the status callback of a package-installer session. It ignores any callback whose
 * session id is not the one saved in the "app-updates" preferences. It records the outcome there
 * as "success", "failed" or "blocked", then reopens the main screen. When the installer asks for
 * user confirmation, it launches the supplied confirmation intent and leaves the session recorded,
 * so a later callback for that same session still matches.
 */
package cl.dalbelor.till

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle

class UpdateInstallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("app-updates", MODE_PRIVATE)
        // A missing extra yields -1 and the stored default is -2, so a callback with no id, or one
        // arriving when no session is recorded, is never accepted.
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Only react to the session this app started and recorded.
        if (session < 0 || session != preferences.getInt("session", -2)) {
            finish()
            return
        }

        // An absent status is treated as a failure.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                preferences.edit().putString("result", "success").remove("session").apply()
                openApp()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The session id stays in preferences here, so a later callback carrying the same
                // id is still accepted.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm == null) {
                    localFailure(session)
                } else {
                    runCatching { startActivity(confirm) }.onFailure { localFailure(session) }
                }
            }
            else -> {
                preferences.edit().putString("result", "failed").remove("session").apply()
                openApp()
            }
        }
        finish()
    }

    private fun localFailure(session: Int) {
        val installer = packageManager.packageInstaller
        runCatching { installer.abandonSession(session) }
        val preferences = getSharedPreferences("app-updates", MODE_PRIVATE)
        // Null means the session no longer exists, so the saved id is cleared; otherwise the id is
        // kept and the result marked "blocked".
        val remaining = installer.getSessionInfo(session)
        if (remaining == null) {
            preferences.edit().putString("result", "failed").remove("session").apply()
        } else {
            // The session could not be abandoned and is still alive.
            preferences.edit().putString("result", "blocked").apply()
        }
        openApp()
    }

    private fun openApp() {
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
        )
    }
}
