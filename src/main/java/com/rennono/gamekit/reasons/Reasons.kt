package com.rennono.gamekit.reasons

/** The account named in a request does not exist (server code 1001). */
class PlayerNotFoundReason(message: String? = null) : Throwable(message)

/** The password does not match the account (server code 1002). */
class PasswordInvalidReason(message: String? = null) : Throwable(message)

/** The email, phone or platform account is already held by a player (server code 1003). */
class PlayerAlreadyExistReason(message: String? = null) : Throwable(message)

/** The verification code is wrong or spent (server code 1004). */
class VerificationCodeInvalidReason(message: String? = null) : Throwable(message)

/** The user closed a kit screen before it finished. */
class UserCancelReason(message: String? = "user cancel") : Throwable(message)
