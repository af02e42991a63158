// Stand-in for RevenueCat's Amazon product-data handler: each static member only logs its call.
package com.revenuecat.purchases.amazon.handler

import com.amazon.device.iap.model.RequestId
import standin.logCall

class ProductDataHandler {
    companion object {
        @JvmStatic
        fun a(handler: ProductDataHandler, requestId: RequestId): Any? = logCall("ProductDataHandler.a")
    }
}
