/*
 * Decides whether a USB device is a printer and where print data goes. A device counts if its
 * device class or any interface class is the printer class, or if its vendor/product pair is in
 * exactProducts, which is built from filter entries. bulkOutTarget then picks the first usable
 * bulk-out endpoint.
 */
package cl.dalbelor.till

import android.hardware.usb.UsbConstants
import java.util.Locale

class UsbPrinterRules(
    val exactProducts: Set<UsbProductId> = emptySet()
) {
    fun isClassPrinter(device: PrinterDevice): Boolean =
        device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
            device.interfaceClasses.any { it == UsbConstants.USB_CLASS_PRINTER }

    fun recognizes(device: PrinterDevice): Boolean =
        isClassPrinter(device) || UsbProductId(device.vendorId, device.productId) in exactProducts

    internal fun bulkOutTarget(device: PrinterDevice, interfaces: List<BulkOutInterface>): BulkOutTarget? {
        if (!recognizes(device)) return null
        // Devices matched only by exactProducts keep every interface in order. Class printers keep
        // only printer-class interfaces, or all of them when the device class is printer, with
        // printer-class interfaces first.
        val candidates = if (!isClassPrinter(device)) interfaces else interfaces
            .filter {
                device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
                    it.interfaceClass == UsbConstants.USB_CLASS_PRINTER
            }
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        return candidates.firstNotNullOfOrNull { usb ->
            usb.bulkOutEndpoints.firstOrNull()?.let { BulkOutTarget(usb.index, it) }
        }
    }

    companion object {
        /**
         * Accepts only plain decimal digits within 0..65535, so "0x10" or "-1" give null.
         */
        private fun parseDecimal(value: String?): Int? =
            value
                ?.takeIf { it.isNotEmpty() && it.all { char -> char in '0'..'9' } }
                ?.toIntOrNull()
                ?.takeIf { it in 0..65535 }

        fun fromFilterEntries(entries: List<Map<String, String>>): UsbPrinterRules =
            UsbPrinterRules(entries.mapNotNull { entry ->
                if (entry.keys != setOf("vendor-id", "product-id")) return@mapNotNull null
                val vendor = parseDecimal(entry["vendor-id"]) ?: return@mapNotNull null
                val product = parseDecimal(entry["product-id"]) ?: return@mapNotNull null
                UsbProductId(vendor, product)
            }.toSet())
    }
}

/**
 * Control and format characters become spaces, a blank value becomes the placeholder word, and the
 * result is capped at 256 characters.
 */
private fun label(value: String?): String =
    (value.orEmpty().replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim().ifEmpty { "未知" })
        .take(256)

/**
 * Builds a one-line display summary of a USB device, giving its names, hex ids, class codes and
 * printer status.
 */
fun usbDeviceSummary(device: PrinterDevice, rules: UsbPrinterRules): String {
    val id = "%04x:%04x".format(Locale.ROOT, device.vendorId, device.productId)
    val interfaces = device.interfaceClasses.joinToString(",").ifEmpty { "无" }
    val printer = if (rules.recognizes(device)) "是" else "否"
    return "${label(device.manufacturer)} ${label(device.product)} ($id) · 设备类 ${device.deviceClass} · 接口类 $interfaces · 打印机：$printer"
}
