package com.rennono.gamekit.payment.exceptions

/** The server refused the store purchase when it verified the order (server code 2001). */
class VerifyOrderFailReason(message: String? = null) : Throwable(message)

/** The server could not deliver a verified order (server code 2002). */
class CheckDeliveryResultFailReason(message: String? = null) : Throwable(message)

/** The server has no package for the product id (server code 2003). */
class ProductNotFoundReason(message: String? = null) : Throwable(message)
