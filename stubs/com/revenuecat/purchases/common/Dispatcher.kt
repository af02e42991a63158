// Stand-in for RevenueCat's dispatcher: each static member only logs its call.
package com.revenuecat.purchases.common

import standin.logCall

class Dispatcher {
    companion object {
        @JvmStatic
        fun a(command: Runnable, dispatcher: Dispatcher): Any? = logCall("Dispatcher.a")
    }
}
