/*
 * Stores the auto-start flag in the "device" preferences, defaulting to true, and enables or
 * disables the TillHome launcher component without killing the app.
 */
package cl.dalbelor.till

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object TillPreferences {
  private fun prefs(context: Context) = context.getSharedPreferences("device", Context.MODE_PRIVATE)

  fun autoStart(context: Context) = prefs(context).getBoolean("autoStart", true)

  // Turning auto-start off also disables the TillHome launcher component.
  fun setAutoStart(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("autoStart", enabled).apply()
    // Turning auto-start on does not enable TillHome again; enableHome must be called separately
    // for that.
    if (!enabled) enableHome(context, false)
  }

  fun enableHome(context: Context, enabled: Boolean) {
    context.packageManager.setComponentEnabledSetting(
      ComponentName(context, "${context.packageName}.TillHome"),
      if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP,
    )
  }
}
