/*
 * A single-method function type, usable as a lambda, returning any value or null.
 */
package app.functions

fun interface Action {
    fun invoke(): Any?
}
