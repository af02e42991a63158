/*
 * A lambda-compatible target with one no-argument dispatch method.
 */
package app.ui.callbacks

fun interface ActionTarget {
    fun dispatch()
}
