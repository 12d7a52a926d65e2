/*
 * Builds display names for recognized printers, sorted by key. Each name joins manufacturer and
 * product, with control and format characters cleaned and defaults of USB and Printer. The vendor
 * and product IDs follow in hex. Names shared by several devices also carry the cleaned key.
 */
package cl.dalbelor.till

import java.util.Locale

object PrinterNames {
    fun list(
        devices: List<PrinterDevice>,
        rules: UsbPrinterRules = UsbPrinterRules(),
    ): List<NamedPrinter> {
        val printers = devices.filter(rules::recognizes).sortedBy { it.key }
        val baseNames = printers.associate { it.key to name(it) }
        return printers.map { device ->
            val duplicateCount = baseNames.values.count { it == baseNames[device.key] }
            val suffix = if (duplicateCount > 1) " [USB ${clean(device.key)}]" else ""
            // The third value is true only when exactly one printer is recognized.
            NamedPrinter(device.key, name(device, suffix), printers.size == 1)
        }
    }

    private fun clean(value: String): String {
        return value.replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim()
    }

    private fun name(
        device: PrinterDevice,
        ending: String = "",
    ): String {
        val manufacturer = clean(device.manufacturer.orEmpty()).ifEmpty { "USB" }
        val product = clean(device.product.orEmpty()).ifEmpty { "Printer" }
        val suffix = ending.takeLast(80) + " (%04x:%04x)".format(Locale.ROOT, device.vendorId, device.productId)
        // Truncation keeps the whole name within 256 characters and drops a split high surrogate.
        val base = "$manufacturer $product".take(256 - suffix.length)
        return (if (base.lastOrNull()?.isHighSurrogate() == true) base.dropLast(1) else base) + suffix
    }
}
