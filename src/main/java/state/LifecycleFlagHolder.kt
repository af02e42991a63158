/*
 * Holds one mutable started flag, false until a caller sets it.
 */
package state

class LifecycleFlagHolder {
    var started: Boolean = false
}
