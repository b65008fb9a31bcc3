/*
 * Drives the label printer module through Host, with the printer SDK's simulated printer standing
 * in for hardware, and compares each promise settlement and event that Host writes into log with
 * the expected text. Host.call runs the main looper to its end by default, so the SDK's posted
 * callbacks, delayed ones included, land before the assertion. Passing idle = false leaves them
 * pending, so a later call can overtake an earlier one. Label contents are checked from standard
 * output, where the SDK writes each committed job.
 */
package expo.modules.labelprinter

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.os.Build
import android.os.Looper
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class LabelPrinterModuleTest {
  private val a1 = "AA:00:00:00:00:01"
  private val a2 = "AA:00:00:00:00:02"
  private val a3 = "AA:00:00:00:00:03"
  /**
   * The model is the name before its dash, while the dpi and width are the simulated printer's
   * fixed values. The name is the in-range one because the SDK searches the devices in range
   * before the known ones.
   */
  private val info1 = "{address=$a1, name=LP50-0001, model=LP50, dpi=203, widthMm=50}"
  /**
   * Each entry is either "<function> resolved/rejected ..." or "<event> <body>", in the order that
   * Host emitted them.
   */
  private val log = mutableListOf<String>()
  private lateinit var host: Host

  @Before
  fun setUp() {
    // These properties are set before Host exists, so any SDK instance created later reads them.
    // a1 is known under a different name than it has in range, a2 is known but out of range, and
    // Phone fails the SDK's supported-name pattern.
    System.setProperty("lpapi.known", "LP50-0100=$a1,LP50-0002=$a2")
    System.setProperty("lpapi.inRange", "LP50-0001=$a1,Phone=BB:00:00:00:00:09,LP60-0003=$a3")
    host = Host { log += it }
  }

  private fun connected() {
    host.call("connect", a1)
    log.clear()
  }

  private fun label(vararg blocks: Map<String, Any?>): String {
    // The SDK prints the committed job to System.out, so stdout is captured for the call and
    // restored in finally even if the call throws.
    val saved = System.out
    val out = ByteArrayOutputStream()
    System.setOut(PrintStream(out, true))
    try {
      host.call("print", 40.0, 20.0, blocks.toList())
    } finally {
      System.setOut(saved)
    }
    return out.toString().trim()
  }

  @Test
  fun requestPermissionsAnswersWhatIsHeld() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    host.call("requestPermissions")
    assertEquals(listOf("requestPermissions resolved {granted=true, permissions={" +
      "android.permission.BLUETOOTH_SCAN=granted, android.permission.BLUETOOTH_CONNECT=granted}}"), log)
  }

  @Test
  fun beforeAndroid12RequestPermissionsAsksForFineLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    // The restore in finally keeps the lowered level from leaking into other tests; at level 30
    // only fine location is asked for, and since it is not held it comes back denied.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      host.call("requestPermissions")
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertEquals(listOf("requestPermissions resolved {granted=false, " +
      "permissions={android.permission.ACCESS_FINE_LOCATION=denied}}"), log)
  }

  @Test
  fun scanSeedsKnownPrintersThenAddsDiscoveredOnesInFoundOrder() {
    host.call("startScan")
    host.call("printers")
    // the rediscovered a1 keeps its place under its new name; Phone is no printer
    assertEquals("printers resolved [{address=$a1, name=LP50-0001}, {address=$a2, name=LP50-0002}, " +
      "{address=$a3, name=LP60-0003}]", log.last())
  }

  @Test
  fun stopScanEndsDiscovery() {
    // Without idling, none of the discovery posts (spaced 100 ms apart) have run when stopScan
    // removes them, so only the known list remains, with a1 under its known name.
    host.call("startScan", idle = false)
    host.call("stopScan")
    host.call("printers")
    assertEquals("printers resolved [{address=$a1, name=LP50-0100}, {address=$a2, name=LP50-0002}]", log.last())
  }

  @Test
  fun connectResolvesWithStatusOnceConnectedAndAtOnceWhenAlreadyThere() {
    host.call("connect", a1)
    // The first call's state change has already run, so this call settles without the looper
    // running.
    host.call("connect", a1, idle = false)
    assertEquals(listOf("connect resolved {connected=true, info=$info1}", "onState {connected=true}",
      "connect resolved {connected=true, info=$info1}"), log)
  }

  @Test
  fun connectRejectsWhatCannotConnect() {
    host.call("connect", "CC:00:00:00:00:00")
    host.call("connect")
    host.call("connect", a2) // known to the phone, out of range
    host.call("connect", a1, idle = false)
    // The name is the second argument when the address is null; the earlier pending a1 connect is
    // rejected as replaced, yet its state report still arrives, hence two onState lines.
    host.call("connect", null, "LP60-0003")
    assertEquals(listOf(
      "connect rejected E_PRINTER_CONNECT not found",
      "connect rejected E_PRINTER_CONNECT not found",
      "connect rejected E_PRINTER_CONNECT not connected",
      "onState {connected=false}",
      "connect rejected E_PRINTER_CONNECT replaced",
      "connect resolved {connected=true, info={address=$a3, name=LP60-0003, model=LP60, dpi=203, widthMm=50}}",
      "onState {connected=true}",
      "onState {connected=true}"), log)
  }

  @Test
  fun statusGivesInfoWhenConnected() {
    connected()
    host.call("status")
    assertEquals(listOf("status resolved {connected=true, info=$info1}"), log)
  }

  @Test
  fun printCommitsOneLabelAndResolvesOnSuccess() {
    connected()
    val printed = label(
      mapOf("kind" to "text", "text" to "Tea", "x" to 1.0, "y" to 2.0, "width" to 30.0, "height" to 8.0,
        "fontHeight" to 5.0, "center" to true, "bold" to true),
      mapOf("kind" to "qr", "text" to "https://z.example/1", "x" to 30.0, "y" to 2.0, "width" to 9.0))
    assertEquals("label 40.0 x 20.0 mm, orientation 0\n" +
      "  text \"Tea\" at 1.0,2.0 size 30.0x8.0 font 5.0 align 1/1 bold\n" +
      "  qr \"https://z.example/1\" at 30.0,2.0 size 9.0x9.0", printed)
    assertEquals(listOf("print resolved null"), log)
  }

  @Test
  fun labelDrawsAStringNumberAtZeroAndAnItemWithoutKindAsText() {
    connected()
    // The string "12" yields x 0.0, a missing text prints as null, and without center the
    // alignment is 0/1.
    assertEquals("  text \"null\" at 0.0,3.0 size 0.0x0.0 font 0.0 align 0/1",
      label(mapOf("x" to "12", "y" to 3.0)).lines().last())
  }

  @Test
  fun printRejectsWhatDoesNotPrint() {
    // With no printer open, the SDK's startJob fails.
    host.call("print", 40.0, 20.0, listOf<Any>())
    assertEquals(listOf("print rejected E_PRINTER_PRINT not started"), log)
    connected()
    // An empty label commits but fails after the 500 ms printing time.
    label()
    host.call("print", 40.0, 20.0, listOf(mapOf("text" to "a")), idle = false)
    host.call("print", 40.0, 20.0, listOf(mapOf("text" to "b")), idle = false)
    // Disconnect's state change is posted with no delay, so it overtakes the second print's 500 ms
    // outcome and that print is rejected as disconnected.
    host.call("disconnect")
    assertEquals(listOf(
      "print rejected E_PRINTER_PRINT empty label",
      "print rejected E_PRINTER_PRINT replaced",
      "disconnect resolved null",
      "print rejected E_PRINTER_PRINT disconnected",
      "onState {connected=false}"), log)
  }

  @Test
  fun disconnectClosesThePrinterAndEachChangeEmitsOnState() {
    connected()
    host.call("disconnect")
    host.call("status")
    assertEquals(listOf("disconnect resolved null", "onState {connected=false}",
      "status resolved {connected=false, info=null}"), log)
  }

  @Test
  fun destroyQuitsTheSdkAndTheNextCallBuildsAFreshBridge() {
    host.call("connect", a1, idle = false)
    host.definition.onDestroy()
    host.call("connect", a1)
    assertEquals(listOf("connect rejected E_PRINTER_CONNECT replaced",
      "connect resolved {connected=true, info=$info1}", "onState {connected=true}"), log)
  }
}
