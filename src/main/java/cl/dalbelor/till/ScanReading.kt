/*
 * Holds a scanned code plus the source, action and extra key that produced it.
 */
package cl.dalbelor.till

data class ScanReading(val code: String, val source: String, val action: String, val key: String)
