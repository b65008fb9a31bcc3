// Stand-in for Expo's module runtime (expo-modules-core): the builder of a module's definition and
// the definition that the runtime reads, calling each function by name with the JS arguments.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onDestroy: () -> Unit
) {
  /** A missing argument arrives as null; a body that throws rejects the promise. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val body = functions[name] ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "no function $name", null)
    try {
      body(args, promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.toString(), e)
    }
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy = {}

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  /** The body's return value resolves the promise. */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body().takeUnless { it == Unit }) }
  }

  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Unit) {
    functions[name] = { _, promise -> body(promise as P) }
  }

  fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args.getOrNull(0) as A, args.getOrNull(1) as B, promise) }
  }

  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
    functions[name] = { args, promise ->
      body(args.getOrNull(0) as A, args.getOrNull(1) as B, args.getOrNull(2) as C, promise)
    }
  }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
