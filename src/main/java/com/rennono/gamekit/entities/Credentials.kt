package com.rennono.gamekit.entities

/**
 * What a player signs in or links with. platform names the kind of account on the server;
 * fields are sent as they are.
 */
sealed class PlatformCredentials(val platform: RevealedPlatform) {
    abstract val fields: Map<String, String>
}

class EmailPasswordCredentials(val email: String, val password: String) : PlatformCredentials(RevealedPlatform.EMAIL) {
    override val fields get() = mapOf("email" to email, "password" to password)
}

class EmailCodeCredentials(val email: String, val code: String) : PlatformCredentials(RevealedPlatform.EMAIL) {
    override val fields get() = mapOf("email" to email, "code" to code)
}

class EmailPasswordAndCodeCredentials(val email: String, val password: String, val code: String) :
    PlatformCredentials(RevealedPlatform.EMAIL) {
    override val fields get() = mapOf("email" to email, "password" to password, "code" to code)
}

class PhoneCodeCredentials(val account: String, val code: String) : PlatformCredentials(RevealedPlatform.PHONE) {
    override val fields get() = mapOf("phone" to account, "code" to code)
}

class PhonePasswordCredentials(val account: String, val password: String) : PlatformCredentials(RevealedPlatform.PHONE) {
    override val fields get() = mapOf("phone" to account, "password" to password)
}

/** A third-party platform's user id and token, from its sign-in. */
class ThirdPartyCredentials(platform: RevealedPlatform, val userId: String, val token: String) : PlatformCredentials(platform) {
    override val fields get() = mapOf("user_id" to userId, "token" to token)
}
