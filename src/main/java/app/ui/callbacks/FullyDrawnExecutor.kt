/*
 * A lambda-compatible executor that is handed a Runnable.
 */
package app.ui.callbacks

fun interface FullyDrawnExecutor {
    fun execute(runnable: Runnable)
}
