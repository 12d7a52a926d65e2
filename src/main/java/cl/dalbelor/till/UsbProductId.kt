/*
 * Holds a USB vendor and product ID pair, compared by value.
 */
package cl.dalbelor.till

data class UsbProductId(val vendorId: Int, val productId: Int)
