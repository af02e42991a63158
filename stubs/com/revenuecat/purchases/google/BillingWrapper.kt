// Stand-in for RevenueCat's Play Billing wrapper: each static member only logs its call.
package com.revenuecat.purchases.google

import app.functions.ResultCallback
import com.android.billingclient.api.BillingResult
import com.revenuecat.purchases.PurchasesError
import standin.logCall

class BillingWrapper {
    companion object {
        @JvmStatic
        fun d(billingResult: BillingResult, wrapper: BillingWrapper): Any? = logCall("BillingWrapper.d")

        @JvmStatic
        fun e(callback: ResultCallback, error: PurchasesError): Any? = logCall("BillingWrapper.e")
    }
}
