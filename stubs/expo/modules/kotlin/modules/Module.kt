// Stand-in for Expo's module runtime (expo-modules-core): the base class of a module, which the
// runtime creates, hands its app context, and reads through definition().
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.sendEvent(name, body)
}
