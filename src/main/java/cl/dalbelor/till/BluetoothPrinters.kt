package cl.dalbelor.till

import android.bluetooth.BluetoothClass

/// Filters paired Bluetooth devices down to printer candidates and projects
/// them into the name/default/kind maps of the printer list.
///
/// Devices whose major device class is never a printer are left out; all
/// others, including unclassified ones, are kept.
internal object BluetoothPrinters {
  /// Device majors that are never offered as printers.
  private val excluded = setOf(
    BluetoothClass.Device.Major.COMPUTER,
    BluetoothClass.Device.Major.PHONE,
    BluetoothClass.Device.Major.AUDIO_VIDEO,
    BluetoothClass.Device.Major.HEALTH,
    BluetoothClass.Device.Major.TOY,
    BluetoothClass.Device.Major.WEARABLE,
  )

  /// The printer candidates among [paired] devices, sorted by name, then
  /// address.
  fun candidates(paired: List<PairedPrinter>): List<PairedPrinter> =
    paired
      .filter { it.major !in excluded }
      .sortedWith(compareBy({ it.name }, { it.address }))

  /**
   * Only names are exposed; print finds the printer again by that name.
   */
  fun list(paired: List<PairedPrinter>): List<Map<String, Any>> {
    val printers = candidates(paired)
    // "default" is true only when there is exactly one candidate.
    return printers.map { printer ->
      mapOf(
        "name" to printer.name,
        "default" to (printers.size == 1),
        "kind" to "bluetooth",
      )
    }
  }
}
