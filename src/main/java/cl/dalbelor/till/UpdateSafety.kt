/*
 * Decides whether installing is allowed, based on print activity, web-side busy reports and the
 * install lock. The install lock in turn blocks new printing.
 */
package cl.dalbelor.till

class UpdateSafety(private val now: () -> Long) {
    private var printing = 0
    /**
     * Starts busy with no report, so nothing counts as idle until the first report arrives.
     */
    private var webBusy = true
    private var reportedAt: Long? = null
    var installLocked = false
        private set

    fun report(busy: Boolean) {
        webBusy = busy
        reportedAt = now()
    }

    fun navigation() {
        webBusy = true
        reportedAt = null
    }

    fun printStarted(): Boolean {
        if (installLocked) return false
        printing += 1
        return true
    }

    fun printFinished() {
        if (printing > 0) printing -= 1
    }

    // Idle only with a fresh (at most 15 s old) report that the web side is not busy.
    fun busy(): Boolean {
        // With a report at 1000 ms, a current time of 16000 gives 15000 and stays idle, while
        // 16001, or a clock earlier than 1000, counts as busy.
        val updated = reportedAt
        return installLocked ||
            printing > 0 ||
            webBusy ||
            updated == null ||
            now() - updated !in 0..15_000
    }

    fun lock(): Boolean {
        if (busy()) return false
        installLocked = true
        return true
    }

    fun restoreInstalling() { installLocked = true }

    fun unlock() { installLocked = false }
}
