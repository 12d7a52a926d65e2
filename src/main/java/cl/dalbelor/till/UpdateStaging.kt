/*
 * Keeps the set of live update session ids under one lock; handoff drops an id silently, while
 * discard and close pass tracked ids to abandon, and track after close abandons at once.
 */
package cl.dalbelor.till

class UpdateStaging(private val abandon: (Int) -> Unit) {
    private val sessions = linkedSetOf<Int>()
    private var closed = false

    @Synchronized
    fun track(id: Int): Boolean {
        if (closed) {
            abandon(id)
            return false
        }
        sessions += id
        return true
    }

    @Synchronized
    fun handoff(id: Int) {
        sessions -= id
    }

    @Synchronized
    fun discard(id: Int) {
        if (sessions.remove(id)) abandon(id)
    }

    @Synchronized
    fun close() {
        closed = true
        // The copy keeps an abandon callback that calls back into this object from changing the
        // set mid-loop.
        sessions.toList().forEach(abandon)
        sessions.clear()
    }
}
