// Stand-in for Expo's module runtime (expo-modules-core): the promise of one JS call, which the
// runtime implements and a function's body settles.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
