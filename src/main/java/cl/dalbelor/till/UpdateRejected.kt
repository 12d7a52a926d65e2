/*
 * Exception carrying a short reason code, which is also its message.
 */
package cl.dalbelor.till

class UpdateRejected(val reason: String) : Exception(reason)
