/*
 * Serializes USB permission prompts. Keys queue in insertion order, and only the request whose
 * token is in activeToken is outstanding. await attaches callbacks per key. complete and detached
 * settle a key, and pump then starts the next prompt. A settled key leaves the queue, has its
 * request cancelled if active, and calls each waiter once with the result.
 */
package cl.dalbelor.till

class UsbPermissionQueue(
    private val hasPermission: (String) -> Boolean,
    private val request: (String, Int) -> Unit,
    private val cancelRequest: (Int) -> Unit
) : AutoCloseable {
    private class Pending(val key: String, val token: Int) {
        val waiters = mutableMapOf<Int, (Boolean) -> Unit>()
    }

    private val pending = linkedMapOf<String, Pending>()
    private var activeToken: Int? = null
    private var token = 0
    private var waiter = 0
    private var closed = false

    fun preflight(keys: List<String>) {
        if (closed) return
        keys.forEach { key ->
            if (hasPermission(key)) pending[key]?.let { resolve(it, true) } else if (pending[key] == null) {
                pending[key] = Pending(key, ++token)
            }
        }
        pump()
    }

    fun await(key: String, callback: (Boolean) -> Unit): () -> Unit {
        if (closed) {
            callback(false)
            return {}
        }
        if (hasPermission(key)) {
            callback(true)
            return {}
        }
        val item = pending.getOrPut(key) { Pending(key, ++token) }
        val id = ++waiter
        item.waiters[id] = callback
        pump()
        // The returned function only unregisters this callback; the key stays queued and its
        // prompt still runs.
        return { item.waiters.remove(id) }
    }

    fun complete(token: Int) {
        val item = pending.values.firstOrNull { it.token == token } ?: return
        // A result for a queued key that is not yet requested changes nothing.
        if (activeToken != token) return
        resolve(item, hasPermission(item.key))
        pump()
    }

    fun detached(key: String) {
        pending[key]?.let { resolve(it, false) }
        pump()
    }

    private fun resolve(item: Pending, granted: Boolean) {
        // Ignore stale items that were already replaced or resolved.
        if (pending[item.key] !== item) return
        pending.remove(item.key)
        if (activeToken == item.token) {
            activeToken = null
            cancelRequest(item.token)
        }
        // Waiters are copied and cleared first, so callbacks that add or remove waiters cannot
        // disturb the loop.
        item.waiters.values.toList().also { item.waiters.clear() }.forEach { it(granted) }
    }

    private fun pump() {
        if (closed || activeToken != null) return
        while (activeToken == null && pending.isNotEmpty()) {
            val item = pending.values.first()
            if (hasPermission(item.key)) {
                resolve(item, true)
                continue
            }
            activeToken = item.token
            try {
                request(item.key, item.token)
            } catch (_: Exception) {
                resolve(item, false)
            }
        }
    }

    override fun close() {
        closed = true
        pending.values.toList().forEach { resolve(it, false) }
    }
}
