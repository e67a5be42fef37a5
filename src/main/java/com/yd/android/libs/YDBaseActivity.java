/*
 * Base Unity player activity that runs a one-time SDK setup when it is created and relays calls
 * between the game and SDK hooks. On creation it stores itself in activity, runs the ydCreateInit
 * hook, then asks the subclass to start initialization; if that throws, it initializes directly.
 * onInitSDKWapper runs onInitSDK at most once, guarded by isSDKInit. Messages back to the game go
 * through UnitySendMessage to the object name that YDSDKInit stores, so sends made before
 * YDSDKInit carry a null object name.
 */
package com.yd.android.libs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

public abstract class YDBaseActivity extends UnityPlayerActivity {
    public final String LOG_TAG = "YDLOG";

    Bundle tsavedInstanceState;
    protected String mPluginGameObject;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Set to this in ydOnCreate; stays null until then, and the clipboard task and subclasses read
     * it.
     */
    public Activity activity;
    protected String sdkName = "defaultSDKName";
    /**
     * One-shot flag for onInitSDKWapper, set only after onInitSDK returns.
     */
    protected Boolean isSDKInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "onCreate");
        ydOnCreate();
        Log.i(LOG_TAG, "onCreate finished");
    }

    protected void ydOnCreate(){
        Log.i(LOG_TAG, "ydOnCreate");
        activity = this;
        // Runs before the init request so subclass setup, such as sdkName, is already in place
        // when the SDK initializes.
        ydCreateInit();
        try {
            reuqestInitWithPermission();
        } catch (Exception ex) {
            Log.i(LOG_TAG, ex.toString());
            onInitSDKWapper();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(LOG_TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // unity functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void ydSendToGame(String func, String data) {
        // func is the method name on the Unity object named mPluginGameObject; data is passed as
        // its single string argument.
        UnityPlayer.UnitySendMessage(mPluginGameObject, func, data);
    }

    public void CopyStringToClipboard(final String playerId) {
        // The clipboard write is posted to the UI thread, so the method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("playerId", playerId);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    protected void ydCreateInit() {
        Log.i(LOG_TAG, "ydCreateInit");
    }
    
    /**
     * Subclasses start SDK init here, either directly or after their own checks; a throw makes
     * ydOnCreate call onInitSDKWapper itself.
     */
    protected abstract void reuqestInitWithPermission();

    protected void onInitSDK() {
        Log.i(LOG_TAG, "onInitSDK");
    }

    protected void onInitSDKWapper() {
        if (isSDKInit) {
            return;
        }

        Log.i(LOG_TAG, "onInitSDKWapper Start Build: " + Build.VERSION.SDK_INT);
        onInitSDK();
        // If onInitSDK throws, the flag stays false and a later call retries the init.
        isSDKInit = true;
        Log.i(LOG_TAG, "onInitSDKWapper Finished");
    }

    public abstract void loginRequest();

    public void YDSDKInit(String mPluginGameObject, String lang){
        // Language is switched first, and the object name is stored before onSDKInitResult so the
        // reply reaches the given object.
        ydSwitchSDKLang(lang);
        this.mPluginGameObject = mPluginGameObject;
        onSDKInitResult(sdkName);
    }

    public void onSDKInitResult(String sdkName){
        // 初始化回调
        UnityPlayer.UnitySendMessage(mPluginGameObject, "onInitResult", sdkName);
    }

    /**
     * These empty defaults let subclasses override only the features they support.
     */
    public void ydSwitchSDKLang(String lang){
    };

    public void ydSwitchUser(){
    };

    public void ydLogout(){
    };

    public void ydServerLoginSuccess(String info) {

    }

    // Facebook
    public boolean ydIsLoginFB(){
        // The default reports no Facebook login and an empty user id.
        return false;
    }

    public String ydFBUID(){
        return "";
    }

    public void ydFBLogout(){

    }

    public void purchaseProductRequest(String prodId) throws JSONException {
    };

    public void onShowPayByOrderId(String purchaseJSon) throws JSONException {
    };

    public void ydFBShare(String contentUrl, String imagePath, String descript, String caption){
        Log.i(LOG_TAG, "ydFBShare: *** " + contentUrl);
    };

    public void getFriends() {
    }

    public void getInvitableFriends(String inviteMsg) {
        return;
    }

    /**
     * Forwards args unchanged to the game's "sdkReuqestSelfPay" handler.
     */
    public void onsdkReuqestSelfPay(String args) {
        UnityPlayer.UnitySendMessage(mPluginGameObject, "sdkReuqestSelfPay", args);
    }
}
