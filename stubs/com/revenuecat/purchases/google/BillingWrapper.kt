// Stand-in for RevenueCat's Play Billing wrapper: each static member only logs its call.
package com.revenuecat.purchases.google

import app.functions.ResultCallback
import com.android.billingclient.api.BillingResult
import com.revenuecat.purchases.PurchasesError

class BillingWrapper {
    companion object {
        @JvmStatic
        fun d(billingResult: BillingResult, wrapper: BillingWrapper): Any? {
            android.util.Log.d("StandIn", "BillingWrapper.d")
            return null
        }

        @JvmStatic
        fun e(callback: ResultCallback, error: PurchasesError): Any? {
            android.util.Log.d("StandIn", "BillingWrapper.e")
            return null
        }
    }
}
