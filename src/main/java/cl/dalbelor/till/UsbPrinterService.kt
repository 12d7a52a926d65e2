/*
 * Lists and prints to the USB devices that UsbDeviceFilter rules recognize as printers. print
 * decodes the payload, resolves the name to a device, waits on UsbPermissionQueue, then writes on
 * a single worker thread, so two jobs never write at once. Each job pairs a PrintJobState with a
 * main-thread deadline, and whichever of the two ends the state first reports the result.
 * Permission replies arrive as broadcasts tagged with this instance's session and a token, and
 * detach broadcasts tell the queue a device is gone. close unregisters the receiver and stops the
 * worker.
 */
package cl.dalbelor.till

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Prints to attached USB printers: one worker writes the jobs in turn, permission prompts go
 * through one [UsbPermissionQueue], and every job completes once, on the main thread.
 */
internal class UsbPrinterService(private val context: Context) : AutoCloseable {
  private companion object {
    const val ACTION = "cl.dalbelor.till.USB_PERMISSION"
  }

  private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
  /**
   * Loaded once from the app's resources; the rules both name printers and pick the bulk-out
   * endpoint.
   */
  private val rules = UsbDeviceFilter.load(context.resources)
  private val handler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()
  // Replies of another service instance (an earlier start) carry another session.
  private val session = UUID.randomUUID().toString()
  /**
   * Pending replies by token, kept so that cancelling a request also cancels its PendingIntent.
   */
  private val prompts = mutableMapOf<Int, PendingIntent>()

  private val queue = UsbPermissionQueue(
    hasPermission = { key -> manager.deviceList[key]?.let(manager::hasPermission) == true },
    request = { key, token ->
      val device = checkNotNull(manager.deviceList[key])
      val reply = PendingIntent.getBroadcast(
        context, token, usbPermissionIntent(context, ACTION, session, token),
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      prompts[token] = reply
      manager.requestPermission(device, reply)
    },
    cancelRequest = { token -> prompts.remove(token)?.cancel() },
  )

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Detach broadcasts carry no session; they are matched by the device name that serves as the
      // queue key.
      if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)?.let { queue.detached(it.deviceName) }
      } else if (intent.getStringExtra("session") == session) {
        queue.complete(intent.getIntExtra("requestToken", -1))
      }
    }
  }

  init {
    for (filter in listOf(usbPermissionFilter(ACTION), IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED))) {
      // Both filters feed one receiver; from API 33 it is registered as not exported, and earlier
      // versions take no flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      else context.registerReceiver(receiver, filter)
    }
  }

  /**
   * Snapshot of every attached device, printer or not, keyed by its platform device name.
   */
  private fun devices(): List<PrinterDevice> = manager.deviceList.values.map { device ->
    PrinterDevice(
      key = device.deviceName,
      vendorId = device.vendorId,
      productId = device.productId,
      manufacturer = device.manufacturerName,
      product = device.productName,
      deviceClass = device.deviceClass,
      interfaceClasses = (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass },
    )
  }

  /**
   * The recognized printers, as BluetoothPrinters.list gives them; asks ahead for the permission
   * that printing to them will need.
   */
  fun printers(): List<Map<String, Any>> {
    val printers = PrinterNames.list(devices(), rules)
    queue.preflight(printers.map { it.key })
    return printers.map { mapOf("name" to it.name, "default" to it.default, "kind" to "usb") }
  }

  // One display line per attached USB device, printer or not.
  fun summaries(): List<String> = devices().map { usbDeviceSummary(it, rules) }

  fun print(name: String, encoded: String, complete: (ErrorCode?) -> Unit) {
    try {
      // Decoding comes first, so a bad payload is reported before lookup or permission.
      val payload = PrintProtocol.decode(encoded) { Base64.decode(it, Base64.NO_WRAP) }
      val devices = devices()
      // The name must match exactly one listed printer; no match or several matches give
      // PRINTER_NOT_FOUND.
      val key = PrinterNames.list(devices, rules).singleOrNull { it.name == name }?.key ?: fail(ErrorCode.PRINTER_NOT_FOUND)
      val printer = devices.first { it.key == key }
      val state = PrintJobState { SystemClock.elapsedRealtime() }
      // Runs on the main thread, so it calls complete directly; finish returns null once the job
      // has already ended.
      val deadline = Runnable { state.finish(null, lost = true)?.let { complete(it.error) } }
      // Worker results go through the same state; the first to end it posts to the main thread,
      // cancels the deadline and reports.
      val finish = { code: ErrorCode? ->
        state.finish(code, lost = false)?.let { done ->
          handler.post {
            handler.removeCallbacks(deadline)
            complete(done.error)
          }
        }
      }
      // Armed before waiting on permission, so time spent at the prompt counts toward
      // PRINT_DEADLINE_MS.
      handler.postDelayed(deadline, PRINT_DEADLINE_MS)
      // A refused permission reports PRINT_FAILED; a granted one queues the write behind any
      // earlier job on the worker.
      queue.await(printer.key) { granted ->
        if (!granted) finish(ErrorCode.PRINT_FAILED)
        else worker.execute {
          finish(
            try {
              write(printer, payload, state)
              null
            } catch (failure: PrintFailure) {
              failure.code
            } catch (_: Exception) {
              ErrorCode.PRINT_FAILED
            },
          )
        }
      }
    } catch (failure: PrintFailure) {
      // Failures before the job is queued, such as a bad payload or an unknown printer, go
      // straight to complete on the calling thread.
      complete(failure.code)
    } catch (_: Exception) {
      complete(ErrorCode.PRINT_FAILED)
    }
  }

  private fun write(printer: PrinterDevice, payload: ByteArray, state: PrintJobState) {
    // A job whose state refuses to start fails before the device is opened.
    if (!state.start()) fail(ErrorCode.PRINT_FAILED)
    // The device is looked up again, since it may have been detached while the job waited.
    val device = manager.deviceList[printer.key] ?: fail(ErrorCode.PRINT_FAILED)
    // For each interface, the indices of its bulk OUT endpoints; the rules choose one interface
    // and endpoint from these.
    val interfaces = (0 until device.interfaceCount).map { index ->
      val usb = device.getInterface(index)
      BulkOutInterface(index, usb.interfaceClass, (0 until usb.endpointCount).filter {
        val endpoint = usb.getEndpoint(it)
        endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT
      })
    }
    val target = rules.bulkOutTarget(printer, interfaces) ?: fail(ErrorCode.PRINT_FAILED)
    val usbInterface = device.getInterface(target.interfaceIndex)
    val endpoint = usbInterface.getEndpoint(target.endpointIndex)
    val connection = manager.openDevice(device) ?: fail(ErrorCode.PRINT_FAILED)
    try {
      // force = true detaches any kernel driver that holds the interface.
      if (!connection.claimInterface(usbInterface, true)) fail(ErrorCode.PRINT_FAILED)
      try {
        // writePrintBytes takes its timeouts from the remaining deadline and calls beginWrite on
        // the state.
        writePrintBytes(payload, object : BulkConnection {
          override fun write(bytes: ByteArray, offset: Int, length: Int, timeoutMs: Int) =
            connection.bulkTransfer(endpoint, bytes, offset, length, timeoutMs)
        }, state::remainingMs, state::beginWrite)
      } finally {
        // The interface is released and the connection closed even when the write throws.
        connection.releaseInterface(usbInterface)
      }
    } finally {
      connection.close()
    }
  }

  override fun close() {
    queue.close()
    context.unregisterReceiver(receiver)
    // shutdownNow drops queued jobs and interrupts the one running.
    worker.shutdownNow()
  }
}

/*
 * Builds the filter and intent for USB permission replies, both keyed on the dalbelor-usb scheme
 * and permission authority.
 */
fun usbPermissionFilter(action: String): IntentFilter =
  IntentFilter(action).apply {
    // The data URI makes each reply intent distinct per session and token, and the filter must
    // declare this scheme and authority for such intents to match.
    addDataScheme("dalbelor-usb")
    addDataAuthority("permission", null)
  }

/**
 * Addressed to this package; session and token travel in the data URI and also as the extras
 * onReceive reads.
 */
fun usbPermissionIntent(context: Context, action: String, session: String, token: Int): Intent =
  Intent(action)
    .setPackage(context.packageName)
    .setData(Uri.parse("dalbelor-usb://permission/$session/$token"))
    .putExtra("session", session)
    .putExtra("requestToken", token)
