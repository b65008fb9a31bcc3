// Stand-in for Expo's module runtime (expo-modules-core): the permission manager. With no screen to
// ask on, it answers from the permissions that the app holds.
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

fun interface Permissions {
  fun askForPermissions(permissions: Array<out String>): Map<String, Boolean>

  companion object {
    /** Resolves with each permission's status and whether all of them are granted. */
    fun askForPermissionsWithPermissionsManager(manager: Permissions, promise: Promise, vararg permissions: String) {
      val answer = manager.askForPermissions(permissions)
      promise.resolve(mapOf(
        "granted" to answer.values.all { it },
        "permissions" to answer.mapValues { if (it.value) "granted" else "denied" }))
    }
  }
}
