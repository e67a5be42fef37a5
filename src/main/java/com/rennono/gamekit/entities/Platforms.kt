package com.rennono.gamekit.entities

/** The kinds of account a player can sign in or link with; platform is the server's name. */
enum class RevealedPlatform(val platform: String) {
    EMAIL("email"),
    PHONE("phone"),
    DEVICE("device"),
    GOOGLE("google"),
    FACEBOOK("facebook"),
    VK("vk"),
    LINE("line"),
    QOOAPP("qooapp"),
    TWITTER("twitter");

    companion object {
        fun of(platform: String): RevealedPlatform? = values().firstOrNull { it.platform == platform }
    }
}

/** How a platform account is linked: by a third-party sign-in or by a verification code. */
enum class Platform {
    THIRD_PARTY,
    VERIFICATION_CODE
}

/** One account linked to the player: its platform, its id there and its display name. */
class PlatformConnectionInfo(val platform: RevealedPlatform, val uuid: String?, val nickname: String?)

/** How the terms and privacy policy are shown: inside the registration screens, or as their own dialog. */
enum class LicenceShowType { MERGE, SINGLE }

class LicenceShowConfig(val licenceShowType: LicenceShowType)

/** The social platforms the kit shares to and reads friends from. */
enum class SocialPlatform { FACEBOOK }

/** A friend on a social platform. */
class Friend(val id: String, val name: String)

/** What to share: a link, a text and an image on a social platform. */
class ShareContent(val platform: SocialPlatform) {
    var url: String? = null
    var text: String? = null
    var imagePath: String? = null
}

/** A store product as the store shows it. */
class StoreProductInfo(val productId: String, val price: String, val title: String)
