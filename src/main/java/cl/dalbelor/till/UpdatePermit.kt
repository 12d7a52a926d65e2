/*
 * Ties an accepted request id to the lease generation current when it was accepted.
 */
package cl.dalbelor.till

data class UpdatePermit(val requestId: String, val generation: Long)
