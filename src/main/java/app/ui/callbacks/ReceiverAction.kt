/*
 * Function object that calls the target's dispatch on invoke, whatever its kind.
 */
package app.ui.callbacks

class ReceiverAction(
    val kind: Int,
    val receiver: ActionTarget,
) : () -> Unit {
    override operator fun invoke() {
        when (kind) {
            0 -> receiver.dispatch()
            else -> receiver.dispatch()
        }
    }
}
