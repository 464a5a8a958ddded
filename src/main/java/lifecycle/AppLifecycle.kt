/*
 * Names the app lifecycle events; INIT is the only one.
 */
package lifecycle

object AppLifecycle {
    enum class Event { INIT }
}
