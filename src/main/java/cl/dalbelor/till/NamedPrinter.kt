/*
 * Value type holding a printer's key, display name and default flag.
 */
package cl.dalbelor.till

data class NamedPrinter(val key: String, val name: String, val default: Boolean)
