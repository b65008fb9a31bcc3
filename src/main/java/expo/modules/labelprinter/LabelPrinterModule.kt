/*
 * Exposes a label printer to JavaScript as an Expo module and forwards each call to one lazily
 * created LpapiBridge. Connect and print calls park their promises in connectWait and printWait,
 * and the bridge listener settles them later. At most one of each waits, and a newer call rejects
 * the older one with "replaced". A disconnect also fails any pending print, and every state change
 * emits an onState event.
 */
package expo.modules.labelprinter

import android.Manifest
import android.os.Build

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LabelPrinterModule : Module() {

  private var bridge: LpapiBridge? = null
  private var connectWait: Promise? = null
  private var printWait: Promise? = null

  /**
   * Each callback clears its slot before settling, so a repeated callback finds nothing left to
   * resolve twice.
   */
  private val listener = object : LpapiBridge.Listener {
    override fun onState(connected: Boolean) {
      val p = connectWait
      connectWait = null
      if (connected) p?.resolve(status()) else p?.reject("E_PRINTER_CONNECT", "not connected", null)
      if (!connected) {
        printWait?.reject("E_PRINTER_PRINT", "disconnected", null)
        printWait = null
      }
      sendEvent("onState", mapOf("connected" to connected))
    }

    override fun onPrinted(ok: Boolean, reason: String) {
      val p = printWait
      printWait = null
      if (ok) p?.resolve(null) else p?.reject("E_PRINTER_PRINT", reason, null)
    }
  }

  /**
   * Builds the bridge on first use and caches it; after OnDestroy clears it, the next call builds
   * a fresh one.
   */
  private fun api(): LpapiBridge = bridge ?: LpapiBridge(listener).also { bridge = it }

  private fun status(): Map<String, Any?> {
    val b = api()
    return mapOf("connected" to b.isConnected(), "info" to b.info())
  }

  override fun definition() = ModuleDefinition {
    Name("LabelPrinter")
    Events("onState")

    AsyncFunction("requestPermissions") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, *needed())
    }

    AsyncFunction("startScan") { api().startScan() }
    AsyncFunction("stopScan") { api().stopScan() }
    AsyncFunction("printers") { api().printers() }

    // connect(target?, name?) -> Promise<status>. Resolves once the printer is connected.
    AsyncFunction("connect") { target: String?, name: String?, promise: Promise ->
      connectWait?.reject("E_PRINTER_CONNECT", "replaced", null)
      connectWait = null
      val b = api()
      // Resolves at once only when already connected to the same address; a null target always
      // goes through connect.
      if (b.isConnected() && target != null && b.info()?.get("address") == target) {
        promise.resolve(status())
      } else {
        connectWait = promise
        // A false return means no attempt began, so no listener callback will settle this promise
        // and it is rejected here.
        if (!b.connect(target, name)) {
          connectWait = null
          promise.reject("E_PRINTER_CONNECT", "not found", null)
        }
      }
    }

    AsyncFunction("disconnect") { api().disconnect() }
    AsyncFunction("status") { status() }

    // print(widthMm, heightMm, blocks) -> Promise<void> on complete/failed.
    AsyncFunction("print") { widthMm: Double, heightMm: Double, blocks: List<Map<String, Any?>>, promise: Promise ->
      printWait?.reject("E_PRINTER_PRINT", "replaced", null)
      // Stored before print runs, so an onPrinted arriving before print returns still finds the
      // promise.
      printWait = promise
      if (!api().print(widthMm, heightMm, blocks)) {
        printWait = null
        promise.reject("E_PRINTER_PRINT", "not started", null)
      }
    }

    OnDestroy {
      bridge?.quit()
      bridge = null
    }
  }

  /**
   * From Android 12 (S) on, Bluetooth scan and connect permissions apply; earlier versions need
   * fine location to scan.
   */
  private fun needed(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}
