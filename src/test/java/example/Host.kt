/*
 * The example: it plays the host's part, as Expo's runtime and the JavaScript side do on a phone,
 * under Robolectric, the Android host. It creates the module that expo-module.config.json names,
 * prints each event, and reads calls from standard input, one a line: the function's name, then its
 * arguments as a JSON array. It runs each with a Promise that prints how it settled, then lets the
 * main looper run, and at the end of input runs OnDestroy.
 */
package example

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

class Host(private val out: (String) -> Unit) {
  private val app = AppContext(RuntimeEnvironment.getApplication()) { name, body -> out("$name $body") }
  val definition = app.createModule(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
  ).definition()

  /** Runs one call as the JS bridge does; with idle, the main looper then runs, delayed posts included. */
  fun call(name: String, vararg args: Any?, idle: Boolean = true) {
    definition.call(name, args.toList(), object : Promise {
      override fun resolve(value: Any?) = out("$name resolved $value")
      override fun reject(code: String, message: String?, cause: Throwable?) = out("$name rejected $code $message")
    })
    if (idle) shadowOf(Looper.getMainLooper()).runToEndOfTasks()
  }
}

@RunWith(RobolectricTestRunner::class)
class Example {
  /** As the JS bridge passes them: numbers as doubles, objects as maps, arrays as lists. */
  private fun js(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until v.length()).map { js(v.get(it)) }
    is JSONObject -> v.keys().asSequence().associateWith { js(v.get(it)) }
    is Number -> v.toDouble()
    else -> v
  }

  @Test
  fun run() {
    val host = Host(::println)
    println("${host.definition.name} events ${host.definition.events}")
    System.`in`.bufferedReader().forEachLine { line ->
      val name = line.substringBefore(' ').trim()
      if (name.isNotEmpty()) {
        host.call(name, *(js(JSONArray(line.substringAfter(' ', "[]"))) as List<*>).toTypedArray())
      }
    }
    host.definition.onDestroy()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false")
      val result = JUnitCore.runClasses(Example::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1) // Robolectric's looper thread would keep the JVM up
    }
  }
}
