/*
 * Exception carrying an ErrorCode, whose name becomes the message.
 */
package cl.dalbelor.till

internal class PrintFailure(val code: ErrorCode) : Exception(code.name)
