/*
 * Sends byte payloads to a Bluetooth printer one job at a time on a worker executor. submit
 * registers a job and its deadline timer, then hands it to the worker. print reuses the cached
 * socket or opens a new one, writes in chunks and flushes. The deadline timer, the worker and
 * close all report through finish or remove the job directly, and whichever removes the job from
 * the set first decides its reply. After a success the socket stays open under an idle timer,
 * while any failure closes it.
 */
package cl.dalbelor.till

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Runs Bluetooth print jobs on a worker executor.
 *
 * When a job's deadline passes, the job is failed. Once transmission has
 * begun, an incomplete delivery is reported as [ErrorCode.PRINT_UNKNOWN].
 */
internal class BluetoothPrintQueue(
    private val worker: Executor,
    private val timer: PrintTimer,
    private val openSocket: (Boolean) -> PrinterSocket,
) : Closeable {

    /**
     * dispatched is set under the lock just before each chunk write, so lost() can tell a job that
     * never reached the printer from one that may have been partly printed.
     */
    private class Job(val reply: (ErrorCode?) -> Unit) {
        var deadline: CancelPrintTimer? = null
        var dispatched = false

        fun lost(): ErrorCode =
            if (dispatched) ErrorCode.PRINT_UNKNOWN else ErrorCode.PRINT_FAILED
    }

    /**
     * A job still in this set has not been answered; removing it is what claims the right to
     * reply.
     */
    private val jobs = mutableSetOf<Job>()
    private var running: Job? = null
    private var socket: PrinterSocket? = null
    private var idle: CancelPrintTimer? = null
    /**
     * Bumped on every idle schedule or cancel, so an idle callback carrying an older number does
     * nothing.
     */
    private var idleGeneration = 0L
    private var closed = false

    fun submit(bytes: ByteArray, remainingMillis: Long, reply: (ErrorCode?) -> Unit) {
        val job = Job(reply)
        synchronized(this) {
            // A zero or negative remaining time fails at once and schedules no timer.
            if (closed || remainingMillis <= 0L) {
                reply(ErrorCode.PRINT_FAILED)
                return
            }
            jobs.add(job)
            // This can fire before the worker starts; print then finds the job gone and returns.
            job.deadline = timer.schedule(remainingMillis) {
                finish(job) { job.lost() }
            }
        }
        try {
            worker.execute { print(job, bytes) }
        } catch (_: RejectedExecutionException) {
            finish(job) { ErrorCode.PRINT_FAILED }
        }
    }

    private fun print(job: Job, bytes: ByteArray) {
        val current = synchronized(this) {
            if (job !in jobs) return
            running = job
            // Stops a pending idle close from shutting the cached socket during this print.
            cancelIdle()
            socket
        }

        try {
            val device = current ?: connect(job)
            // For 10000 bytes the offsets are 0, 4096 and 8192, with lengths 4096, 4096 and 1808.
            for (offset in bytes.indices step BLUETOOTH_CHUNK_BYTES) {
                beginWrite(job)
                device.write(
                    bytes,
                    offset,
                    minOf(BLUETOOTH_CHUNK_BYTES, bytes.size - offset))
            }
            // An expired job throws here instead of being flushed and reported as a success.
            checkActive(job)
            device.flush()
            finish(job) { null }
        } catch (_: Exception) {
            finish(job) { job.lost() }
        }
    }

    private fun checkActive(job: Job) {
        synchronized(this) {
            if (job !in jobs) throw IOException("Print job expired")
        }
    }

    private fun beginWrite(job: Job) {
        synchronized(this) {
            checkActive(job)
            job.dispatched = true
        }
    }

    private fun connect(job: Job): PrinterSocket {
        // Tries a secure socket first; an IOException falls through to the insecure one, whose
        // failure is rethrown.
        for (secure in listOf(true, false)) {
            checkActive(job)
            var device: PrinterSocket? = null
            val failure = try {
                device = openSocket(secure)
                synchronized(this) {
                    checkActive(job)
                    // Stored before connect() so that close() can close it while connect() blocks.
                    socket = device
                }
                device.connect()
                return device
            } catch (e: IOException) {
                e
            }
            synchronized(this) {
                // Clears the field only if it still holds this device, since close() may already
                // have taken it.
                if (socket === device) socket = null
            }
            device?.let { runCatching { it.close() } }
            if (!secure) throw failure
        }
        throw IOException("Printer connection failed")
    }

    private fun finish(job: Job, result: () -> ErrorCode?) {
        val code: ErrorCode?
        val obsolete: PrinterSocket?
        synchronized(this) {
            // Returns if another path already answered; result() runs under the lock so lost()
            // sees the final dispatched flag.
            if (!jobs.remove(job)) return
            code = result()
            job.deadline?.cancel()
            if (running === job) {
                running = null
                // A success keeps the socket for the next job, while a failure drops it so that
                // the next job reconnects.
                if (code == null) {
                    idleGeneration++
                    val generation = idleGeneration
                    idle = timer.schedule(BLUETOOTH_IDLE_MS) {
                        expireIdle(generation)
                    }
                    obsolete = null
                } else {
                    obsolete = socket
                    socket = null
                }
            } else {
                obsolete = null
            }
        }
        // Runs outside the lock so a slow callback or socket close does not hold up other threads.
        job.reply(code)
        obsolete?.let { runCatching { it.close() } }
    }

    private fun cancelIdle() {
        idle?.cancel()
        idle = null
        idleGeneration++
    }

    private fun expireIdle(generation: Long) {
        val obsolete = synchronized(this) {
            // A stale generation or a job in progress keeps the socket open.
            if (generation != idleGeneration || running != null) return
            idle = null
            socket.also { socket = null }
        }
        obsolete?.let { runCatching { it.close() } }
    }

    override fun close() {
        val failed: List<Pair<Job, ErrorCode?>>
        val obsolete: PrinterSocket?
        synchronized(this) {
            closed = true
            cancelIdle()
            // Jobs that have already started writing get PRINT_UNKNOWN, while the others get
            // PRINT_FAILED.
            failed = jobs.map { it to it.lost() }
            jobs.clear()
            failed.forEach { (job, _) -> job.deadline?.cancel() }
            // A worker still printing later finds its job gone, so its own finish call returns
            // without replying.
            running = null
            obsolete = socket
            socket = null
        }
        failed.forEach { (job, code) -> job.reply(code) }
        obsolete?.let { runCatching { it.close() } }
    }
}

internal const val BLUETOOTH_CHUNK_BYTES = 4096

internal const val BLUETOOTH_DEADLINE_MS = 28_000L

internal const val BLUETOOTH_IDLE_MS = 20_000L
