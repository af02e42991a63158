// Stand-in for the Credential Manager's main-thread task that reports a failure of [kind] to a
// callback: it only logs.
package androidx.credentials.playservices.controllers.identityauth.beginsignin

import app.functions.ResultCallback

class b_2(val callback: ResultCallback, val kind: Int, val throwable: Throwable) : () -> Unit {
    override fun invoke() {
        android.util.Log.d("StandIn", "b_2.invoke kind=$kind throwable=${throwable.javaClass.simpleName}")
    }
}
