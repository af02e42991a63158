// Stand-in for RevenueCat's dispatcher: each static member only logs its call.
package com.revenuecat.purchases.common

class Dispatcher {
    companion object {
        @JvmStatic
        fun a(command: Runnable, dispatcher: Dispatcher): Any? {
            android.util.Log.d("StandIn", "Dispatcher.a")
            return null
        }
    }
}
