/*
 * Builds the menu-key settings dialog afresh on each show, as one scrolling column of views.
 * showing is true from just before the dialog appears until it is dismissed; MainActivity reads it
 * to decide whether the page is in front, and a second show while the dialog is open does nothing.
 * Printer lines come from the Bluetooth service when there is one, otherwise from USB. Scanner
 * rows appear only when a scanner exists, and the scan test borrows the scanner's reading callback
 * until the dialog is dismissed.
 */
package cl.dalbelor.till

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/**
 * The native settings, opened by the menu key: auto-start, the printers this device sees, the
 * scanner's broadcast set-up with a scan test, and the version with its notes.
 */
internal class TillSettings(
  private val activity: MainActivity,
  private val scanner: ScannerInputService?,
  private val bluetooth: BluetoothPrinterService?,
  private val usb: UsbPrinterService?,
  private val updates: AppUpdates,
) {
  var showing = false
    private set

  fun show() {
    if (showing) return
    val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
    fun text(value: String) = TextView(activity).also { it.text = value; column.addView(it) }

    column.addView(Switch(activity).apply {
      text = "开机自动启动"
      isChecked = TillPreferences.autoStart(activity)
      setOnCheckedChangeListener { _, on ->
        TillPreferences.setAutoStart(activity, on)
        // Switching auto-start on also enables the home component, just as onCreate does at start.
        if (on) TillPreferences.enableHome(activity, true)
      }
    })

    text("打印机")
    val printers = text("")
    fun listPrinters() {
      // When a Bluetooth service exists its summaries are used, even if empty; otherwise the USB
      // ones are. An empty list shows the placeholder.
      val lines = bluetooth?.summaries() ?: usb?.summaries().orEmpty()
      printers.text = lines.joinToString("\n\n").ifEmpty { "无" }
    }
    listPrinters()
    // The list is filled again after the permission answer, whether it was granted or not.
    if (bluetooth?.permitted() == false) activity.requestBluetooth(::listPrinters)

    if (scanner != null) {
      text("扫码广播动作")
      val action = EditText(activity).also { it.setText(scanner.config.action); column.addView(it) }
      text("数据键")
      val key = EditText(activity).also { it.setText(scanner.config.key); column.addView(it) }
      val status = text("")
      column.addView(Button(activity).apply {
        text = "保存"
        setOnClickListener {
          val next = ScanConfig(action.text.toString(), key.text.toString())
          // The action is checked first; only a config whose action and key both pass
          // ScanConfig.valid is applied.
          status.text = when {
            !ScanConfig.valid(next.action) -> "动作无效"
            !ScanConfig.valid(next.key) -> "数据键无效"
            else -> "已保存".also { scanner.configure(next) }
          }
        }
      })
      val reading = text("")
      column.addView(Button(activity).apply {
        text = "扫码测试"
        setOnClickListener {
          reading.text = "请扫码…"
          // Replaces the scanner's reading callback; it shows the last reading, or an empty text
          // when there is none.
          scanner.onReading = {
            val last = scanner.last
            reading.text = if (last == null) "" else
              "${last.code}\n来源：${last.source}\n动作：${last.action}\n键：${last.key}\n时间：" +
                DateFormat.getDateTimeInstance().format(Date(scanner.lastTime))
          }
        }
      })
    }

    // The candidate's notes while an update is pending, otherwise the installed build's; only the
    // Chinese lines are listed, under the version they belong to.
    val (version, notes) = visibleUpdateNotes(updates.candidate, updates.current)
    text("版本：${BuildConfig.VERSION_NAME}")
    if (notes.zh.isNotEmpty()) text((listOf("更新说明 $version") + notes.zh).joinToString("\n"))

    showing = true
    AlertDialog.Builder(activity)
      .setTitle("设置")
      .setView(ScrollView(activity).apply { addView(column) })
      .setPositiveButton("关闭", null)
      .setOnDismissListener {
        // Readings go back to the page.
        scanner?.onReading = null
        showing = false
      }
      .show()
  }
}
