/*
 * Lists paired Bluetooth devices that may be printers and sends print payloads to them over
 * RFCOMM. print decodes the Base64 payload, checks permission, finds the printer by exact name
 * among the candidates and hands the bytes to a lane keyed by device address. The lane also
 * receives what remains of the time budget. Each lane pairs a single-thread worker with a
 * BluetoothPrintQueue, and all lanes share one scheduler for their timers. Replies return on the
 * main thread, and cancelPrintJobs and close tear the lanes and the scheduler down.
 */
package cl.dalbelor.till

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Prints to paired Bluetooth printers.  Jobs for the same printer share one
 * serial worker.
 */
internal class BluetoothPrinterService(private val context: Context) : AutoCloseable {
  private companion object {
    // The standard Serial Port Profile UUID.
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }

  // Delivers replies on the main thread; print timers run on the scheduler
  // and printing itself on the per-printer workers.
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Cancelled timers leave the scheduler's queue at once instead of waiting for their delay to run
   * out.
   */
  private val scheduler = ScheduledThreadPoolExecutor(2).apply {
    removeOnCancelPolicy = true
  }
  /**
   * Keyed by device address; filled lazily by lane() and emptied by cancelPrintJobs.
   */
  private val lanes = mutableMapOf<String, Lane>()

  /**
   * Looked up again on every access, so it reflects the current system adapter or null.
   */
  private val adapter: BluetoothAdapter?
    get() = context.getSystemService(BluetoothManager::class.java)?.adapter

  /**
   * Below Android 12 no runtime check is needed; from then on BLUETOOTH_CONNECT must be granted.
   */
  fun permitted(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  // Every bonded device, before the printer filter; empty without permission
  // or adapter.
  private fun paired(): List<PairedPrinter> {
    if (!permitted()) return emptyList()
    val bonded = adapter?.bondedDevices ?: emptySet()
    return bonded.map { device ->
      PairedPrinter(
        deviceName = device.name ?: "",
        address = device.address,
        major = device.bluetoothClass?.majorDeviceClass
          ?: BluetoothClass.Device.Major.UNCATEGORIZED,
      )
    }
  }

  /**
   * Any failure while listing yields an empty list instead of an exception.
   */
  fun printers(): List<Map<String, Any>> =
    runCatching { BluetoothPrinters.list(paired()) }.getOrDefault(emptyList())

  // One line per printer candidate: its name and a label for its major device
  // class.
  fun summaries(): List<String> =
    runCatching { BluetoothPrinters.candidates(paired()) }.getOrDefault(emptyList()).map { p ->
      val klass = when (p.major) {
        BluetoothClass.Device.Major.MISC -> "其他"
        BluetoothClass.Device.Major.NETWORKING -> "网络设备"
        BluetoothClass.Device.Major.PERIPHERAL -> "外围设备"
        BluetoothClass.Device.Major.IMAGING -> "影像／打印"
        BluetoothClass.Device.Major.UNCATEGORIZED -> "未分类"
        else -> p.major.toString(16).let { "0x$it" }
      }
      "${p.name}\n主类：$klass"
    }

  fun print(name: String, encoded: String, receivedAt: Long, reply: (ErrorCode?) -> Unit) {
    try {
      // The payload is decoded before the permission check, so a bad payload is reported first.
      val payload = PrintProtocol.decode(encoded) { Base64.decode(it, Base64.NO_WRAP) }
      if (!permitted()) fail(ErrorCode.PRINT_FAILED)
      // If two candidates share the name, singleOrNull gives null and the request counts as not
      // found.
      val printer = BluetoothPrinters.candidates(paired()).singleOrNull { it.name == name }
        ?: fail(ErrorCode.PRINTER_NOT_FOUND)
      // Deducts the time already spent since receipt; a request 300 ms old gets the budget minus
      // 300, possibly zero or less.
      val deadline = BLUETOOTH_DEADLINE_MS -
        (SystemClock.elapsedRealtime() - receivedAt)
      // Replies are delivered on the main thread.
      lane(printer.address).queue.submit(payload, deadline) { code ->
        handler.post { reply(code) }
      }
    } catch (failure: PrintFailure) {
      reply(failure.code)
    } catch (e: Exception) {
      // Any other exception, including one from lane setup, becomes PRINT_FAILED.
      reply(ErrorCode.PRINT_FAILED)
    }
  }

  fun cancelPrintJobs() {
    // Each queue is closed before its worker is interrupted, then the map is cleared so the next
    // print builds fresh lanes.
    lanes.values.forEach { lane ->
      lane.queue.close()
      lane.worker.shutdownNow()
    }
    lanes.clear()
  }

  override fun close() {
    cancelPrintJobs()
    // The scheduler stops after the lanes, since their timers run on it.
    scheduler.shutdownNow()
  }

  private fun lane(address: String): Lane = lanes.getOrPut(address) {
    val worker = Executors.newSingleThreadExecutor()
    // Adapts PrintTimer to the shared scheduler; cancel(false) does not interrupt an action that
    // is already running.
    val timer = PrintTimer { delayMs, action ->
      val future = scheduler.schedule({ action() }, delayMs, TimeUnit.MILLISECONDS)
      CancelPrintTimer { future.cancel(false) }
    }
    // Creates a new secure or insecure SPP socket on each call; checkNotNull throws if the adapter
    // is gone.
    val sockets = { secure: Boolean ->
      val device = checkNotNull(adapter).getRemoteDevice(address)
      @Suppress("MissingPermission")
      val socket = if (secure) {
        device.createRfcommSocketToServiceRecord(SPP)
      } else {
        device.createInsecureRfcommSocketToServiceRecord(SPP)
      }
      RfcommPrinterSocket(socket)
    }
    Lane(worker = worker, queue = BluetoothPrintQueue(worker, timer, sockets))
  }

  private class Lane(
    val worker: ExecutorService,
    val queue: BluetoothPrintQueue,
  )

  private class RfcommPrinterSocket(
    private val socket: BluetoothSocket,
  ) : PrinterSocket {
    /**
     * Fetched on the first write or flush, so connect runs first.
     */
    private val output by lazy { socket.outputStream }
    override fun connect() = socket.connect()
    override fun write(bytes: ByteArray, offset: Int, length: Int) =
      output.write(bytes, offset, length)
    override fun flush() = output.flush()
    override fun close() = socket.close()
  }
}
