/*
 * Describes one device by key, vendor and product IDs, names and class codes.
 */
package cl.dalbelor.till

data class PrinterDevice(
    val key: String,
    val vendorId: Int,
    val productId: Int,
    val manufacturer: String?,
    val product: String?,
    val deviceClass: Int,
    val interfaceClasses: List<Int>,
)
