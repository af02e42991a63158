// Stand-in for RevenueCat's Amazon user-data handler: each static member only logs its call.
package com.revenuecat.purchases.amazon.handler

import com.amazon.device.iap.model.RequestId
import standin.logCall

class UserDataHandler {
    companion object {
        @JvmStatic
        fun a(handler: UserDataHandler, requestId: RequestId): Any? = logCall("UserDataHandler.a")
    }
}
