/*
 * Static helpers: resource id lookup by name, a SHA-1 digest rendered as a string, logging of the
 * app's signing-key hashes, and long toasts.
 */
package com.yd.android.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class YDHelper {
    public static int getRId(Context context, String gdt, String rn){
        // gdt is the resource type and rn the resource name; Android returns 0 when nothing
        // matches.
        return context.getResources().getIdentifier(rn, gdt, context.getPackageName());
    }

    public static String getSHA(String str) throws
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes uses the platform default charset, so the digest depends on it for non-ASCII
        // input.
        md.update(str.getBytes());
        byte byteData[] = md.digest();
        return getString(byteData);
    }

    private static String getString(byte byteData[])
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < byteData.length; i++)
        {
            // Each byte is appended as a signed decimal with no separator; for example, bytes 0x0A
            // and 0xFF give "10-1".
            buffer.append(byteData[i]);
        }
        return buffer.toString();
    }

    public static void getFBKeyHash(Context context){
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // One Base64-encoded SHA-1 hash is logged under "MYKEYHASH:" for each signing
            // signature.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("MYKEYHASH:",
                        Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.i("MYKEYHASH:", e.toString());
        }
    }

    public static void showNotice(Context context, String msg){
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
