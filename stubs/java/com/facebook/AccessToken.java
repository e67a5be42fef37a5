// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token, user id and expiry, set by the sign-in stand-in.
package com.facebook;

import java.util.Date;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresMillis;

    public AccessToken(String token, String userId, Date expires) {
        this(token, userId, expires.getTime());
    }

    public AccessToken(String token, String userId, long expiresMillis) {
        this.token = token;
        this.userId = userId;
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

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
