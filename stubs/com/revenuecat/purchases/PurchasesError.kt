// Stand-in for RevenueCat's purchase error: a plain type.
package com.revenuecat.purchases

class PurchasesError
