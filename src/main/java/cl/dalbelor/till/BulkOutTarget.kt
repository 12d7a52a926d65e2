/*
 * Selects a write target by interface index and endpoint index.
 */
package cl.dalbelor.till

internal data class BulkOutTarget(
  val interfaceIndex: Int,
  val endpointIndex: Int,
)
