/*
 * Builds a one-line display summary of a USB device, giving its names, hex ids, class codes and
 * printer status.
 */
@file:JvmName("UsbPrinterRulesKt")

package cl.dalbelor.till

import java.util.Locale

/**
 * Control and format characters become spaces, a blank value becomes the placeholder word, and the
 * result is capped at 256 characters.
 */
private fun label(value: String?): String =
    (value.orEmpty().replace(Regex("[\\p{Cc}\\p{Cf}]+"), " ").trim().ifEmpty { "未知" })
        .take(256)

fun usbDeviceSummary(device: PrinterDevice, rules: UsbPrinterRules): String {
    val id = "%04x:%04x".format(Locale.ROOT, device.vendorId, device.productId)
    val interfaces = device.interfaceClasses.joinToString(",").ifEmpty { "无" }
    val printer = if (rules.recognizes(device)) "是" else "否"
    return "${label(device.manufacturer)} ${label(device.product)} ($id) · 设备类 ${device.deviceClass} · 接口类 $interfaces · 打印机：$printer"
}
