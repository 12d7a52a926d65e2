/*
 * Tracks one update request from pending to accepted, and hands out a permit stamped with the
 * current generation.
 */
package cl.dalbelor.till

class UpdateLease {
    private var generation = 0L
    var held: UpdatePermit? = null
        private set
    var pending: String? = null
        private set

    fun begin(id: String) {
        // Throws IllegalStateException if a request is already pending or held.
        check(pending == null && held == null)
        pending = id
    }

    fun blocksInput() = pending != null || held != null

    fun accepts(id: String?) = id == null || id == pending

    fun accept(id: String): Boolean {
        if (id != pending) return false
        held = UpdatePermit(id, generation)
        pending = null
        return true
    }

    fun valid(permit: UpdatePermit) = permit == held && permit.generation == generation

    fun release(): String? {
        val released = held?.requestId ?: pending
        held = null
        pending = null
        return released
    }

    /**
     * Bumping the generation first makes every permit issued before this call fail valid().
     */
    fun navigation(): String? {
        generation++
        return release()
    }
}
