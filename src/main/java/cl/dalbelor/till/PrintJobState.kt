/*
 * Tracks one print job against a deadline fixed at construction from the injected clock, with
 * every state change under one lock. start succeeds once while time remains, beginWrite marks that
 * bytes may have been sent, and only the first finish call completes the job.
 */
package cl.dalbelor.till

internal class PrintJobState(private val now: () -> Long) {
    private val deadline = now() + PRINT_DEADLINE_MS
    private var started = false
    private var completed = false
    private var dispatched = false

    @Synchronized fun remainingMs(): Long = if (completed) 0 else (deadline - now()).coerceAtLeast(0)

    @Synchronized fun start(): Boolean {
        return if (!started && remainingMs() > 0) {
            started = true
            true
        } else {
            false
        }
    }

    @Synchronized fun beginWrite(): Boolean {
        return if (started && remainingMs() > 0) {
            dispatched = true
            true
        } else {
            false
        }
    }

    @Synchronized fun finish(error: ErrorCode?, lost: Boolean): Completion? {
        if (completed) {
            return null
        }
        completed = true
        // Lost jobs report PRINT_UNKNOWN once a write was dispatched, otherwise PRINT_FAILED.
        return Completion(if (lost) if (dispatched) ErrorCode.PRINT_UNKNOWN else ErrorCode.PRINT_FAILED else error)
    }

    @Synchronized fun finish(): Boolean {
        if (completed) {
            return false
        }
        completed = true
        return true
    }
    data class Completion(val error: ErrorCode?)
}

const val PRINT_DEADLINE_MS = 28_000L
