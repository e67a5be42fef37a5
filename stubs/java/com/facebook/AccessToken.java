// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, of which callers ask only whether it has expired; set by the sign-in stand-in.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final long expiresMillis;

    public AccessToken(long expiresMillis) {
        this.expiresMillis = expiresMillis;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresMillis;
    }
}
