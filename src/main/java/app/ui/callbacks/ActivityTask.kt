/*
 * Runnable that, by kind, either invalidates the host activity's menu or runs its inherited back
 * handling, swallowing only two exceptions identified by exact message and rethrowing all others.
 */
package app.ui.callbacks

class ActivityTask(
    val receiver: HostActivity,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> receiver.invalidateMenu()
            else -> {
                try {
                    // Runs the inherited back handling of the activity, not its override.
                    HostActivity.superOnBackPressed(receiver)
                } catch (e: IllegalStateException) {
                    // Only an exact message match is swallowed; any other message, including null,
                    // is rethrown.
                    if (e.message != "Can not perform this action after onSaveInstanceState") throw e
                } catch (e: NullPointerException) {
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") throw e
                }
            }
        }
    }
}
