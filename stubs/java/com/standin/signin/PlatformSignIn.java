// Stand-in for the third-party sign-in SDKs (Google, Facebook, VK, LINE, QooApp, Twitter): signs in on a platform through SignInActivity, and answers Facebook's friends list and share.
package com.standin.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlatformSignIn {

    public interface Callback {
        void onSignedIn(String platform, String userId, String token);

        void onFailure(Throwable reason);
    }

    private static final int REQUEST_CODE = 0x5167;

    static final String EXTRA_PLATFORM = "platform";
    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_USER_ID = "userId";
    static final String EXTRA_TOKEN = "token";

    private static final String TAG = "PlatformSignIn";
    private static final long FACEBOOK_TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static Callback pending;
    /** Facebook user id -> name of every account that has signed in with Facebook in this process. */
    private static final Map<String, String> facebookUsers = new LinkedHashMap<>();
    private static int postCounter;

    private PlatformSignIn() {
    }

    /** Forgets the pending sign-in and the Facebook users, as a new process starts. */
    public static synchronized void reset() {
        pending = null;
        facebookUsers.clear();
        postCounter = 0;
    }

    /** Opens SignInActivity for the platform; the result comes through onActivityResult. */
    public static void signIn(Activity from, String platform, Callback cb) {
        synchronized (PlatformSignIn.class) {
            pending = cb;
        }
        Intent intent = new Intent(from, SignInActivity.class).putExtra(EXTRA_PLATFORM, platform);
        from.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Settles the pending sign-in if this is its result; true when it was. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback cb;
        synchronized (PlatformSignIn.class) {
            if (requestCode != REQUEST_CODE || pending == null) {
                return false;
            }
            cb = pending;
            pending = null;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            cb.onFailure(new Exception("user cancel"));
            return true;
        }
        String platform = data.getStringExtra(EXTRA_PLATFORM);
        String account = data.getStringExtra(EXTRA_ACCOUNT);
        String userId = data.getStringExtra(EXTRA_USER_ID);
        String token = data.getStringExtra(EXTRA_TOKEN);
        if ("facebook".equalsIgnoreCase(platform)) {
            Profile.setCurrentProfile(new Profile(userId, account));
            AccessToken.setCurrentAccessToken(new AccessToken(System.currentTimeMillis() + FACEBOOK_TOKEN_LIFETIME_MILLIS));
            synchronized (PlatformSignIn.class) {
                facebookUsers.put(userId, account);
            }
        }
        Log.i(TAG, "signed in on " + platform + " as " + userId);
        cb.onSignedIn(platform, userId, token);
        return true;
    }

    /** The user id a platform gives an account: platform_account, lower-cased, without spaces. */
    static String userIdFor(String platform, String account) {
        return (platform + "_" + account).toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", "");
    }

    /** The signed-in Facebook user's friends as {id, name}: every other account signed in with Facebook. */
    public static synchronized List<String[]> facebookFriends() {
        String me = requireFacebookUser();
        List<String[]> friends = new ArrayList<>();
        for (Map.Entry<String, String> e : facebookUsers.entrySet()) {
            if (!e.getKey().equals(me)) {
                friends.add(new String[] {e.getKey(), e.getValue()});
            }
        }
        return friends;
    }

    /** Posts on the signed-in Facebook user's wall; returns the post id. */
    public static synchronized String facebookShare(String url, String text, String imagePath) {
        String me = requireFacebookUser();
        String postId = "post_" + (++postCounter);
        Log.i(TAG, "Facebook post " + postId + " by " + me + ": url=" + url + " text=" + text + " image=" + imagePath);
        return postId;
    }

    private static String requireFacebookUser() {
        Profile profile = Profile.getCurrentProfile();
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (profile == null || token == null || token.isExpired()) {
            throw new IllegalStateException("no Facebook user signed in");
        }
        return profile.getId();
    }
}
