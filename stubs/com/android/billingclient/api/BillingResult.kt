// Stand-in for Play Billing's result: a plain type.
package com.android.billingclient.api

class BillingResult
