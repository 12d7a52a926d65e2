/*
 * Holds one bridge request: id, operation, optional printer and bytes.
 */
package cl.dalbelor.till

internal data class BridgeRequest(
  val id: String,
  val op: String,
  val printer: String? = null,
  val bytes: String? = null,
)
