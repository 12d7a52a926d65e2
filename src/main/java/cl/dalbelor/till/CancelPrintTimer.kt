/*
 * A single-method handle that stops a print timer; lambdas can implement it.
 */
package cl.dalbelor.till

internal fun interface CancelPrintTimer {
  fun cancel()
}
