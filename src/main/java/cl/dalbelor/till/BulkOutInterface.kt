/*
 * An interface's index and class, with its bulk-out endpoint list.
 */
package cl.dalbelor.till

internal data class BulkOutInterface(
  val index: Int,
  val interfaceClass: Int,
  val bulkOutEndpoints: List<Int>,
)
