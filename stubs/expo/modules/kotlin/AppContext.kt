// Stand-in for Expo's module runtime (expo-modules-core): the app context that the runtime makes
// from the Android Context. It creates modules, answers permissions from what the app holds, and
// carries events to the runtime's listener (the JS side).
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module

class AppContext(val context: Context, private val onEvent: (String, Map<String, Any?>?) -> Unit) {
  val permissions: Permissions = Permissions { names ->
    names.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
  }

  fun createModule(className: String): Module =
    (Class.forName(className).getDeclaredConstructor().newInstance() as Module).also { it.appContext = this }

  fun sendEvent(name: String, body: Map<String, Any?>?) = onEvent(name, body)
}
