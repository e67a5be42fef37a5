// Stand-in for Google Play Billing's AccountIdentifiers: the obfuscated profile id given when the purchase was launched.
package com.android.billingclient.api;

public final class AccountIdentifiers {

    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedProfileId) {
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
