// Shared by the stand-ins for outside callbacks: a member that only logs its call.
package standin

/** Logs [call] under the tag StandIn; the stand-in's member returns nothing. */
fun logCall(call: String): Any? {
    android.util.Log.d("StandIn", call)
    return null
}
