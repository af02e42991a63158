// Stand-in for Amazon IAP's request id: a plain type.
package com.amazon.device.iap.model

class RequestId
