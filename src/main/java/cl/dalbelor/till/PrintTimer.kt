/*
 * Schedules an action after a delay, returning a CancelPrintTimer.
 */
package cl.dalbelor.till

internal fun interface PrintTimer {
    fun schedule(
        delay: Long,
        action: () -> Unit,
    ): CancelPrintTimer
}
