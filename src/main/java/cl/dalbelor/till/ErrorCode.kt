/*
 * Error codes passed to callers, such as print replies.
 */
package cl.dalbelor.till

internal enum class ErrorCode {
  BAD_REQUEST,
  TOO_LARGE,
  PRINTER_NOT_FOUND,
  PRINT_FAILED,
  PRINT_UNKNOWN,
  UNSUPPORTED,
  FAILED,
}
