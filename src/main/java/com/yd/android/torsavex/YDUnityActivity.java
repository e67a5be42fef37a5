/*
 * Concrete Unity activity that connects the game to the game kit and the Facebook SDK.
 * ydCreateInit sets sdkName, the static instance and the language table; the init request goes
 * straight to onInitSDKWapper, whose onInitSDK builds the message handler, initializes the kit and
 * listens for player switches. Login, relogin and player switches all end in
 * GameLogicHelper.reloadGame, which sends "onLoginResult" JSON to the game. Purchases, shares and
 * friend lists answer through ydSendToGame under "onPayResult", "sdkShareRespond" and
 * "ydFBGetFriendRespond". The static instance is the shared state that lets the static helpers
 * reach the live activity.
 */
package com.yd.android.torsavex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.rennono.gamekit.android.OasisGameKit;
import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.android.converjava.Listener;
import com.rennono.gamekit.android.converjava.OasisCallback;
import com.rennono.gamekit.android.utils.CallbackManager;
import com.rennono.gamekit.entities.Friend;
import com.rennono.gamekit.entities.GameRole;
import com.rennono.gamekit.entities.Player;
import com.rennono.gamekit.entities.ShareContent;
import com.rennono.gamekit.entities.SocialPlatform;
import com.rennono.gamekit.events.PlayerConnectedEvent;
import com.rennono.gamekit.events.PlayerSwitchedEvent;
import com.rennono.gamekit.globals.Language;
import com.rennono.gamekit.payment.entities.PurchaseResult;
import com.rennono.gamekit.payment.entities.PurchaseStatus;
import com.yd.android.libs.YDBaseActivity;
import com.yd.android.libs.YDHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YDUnityActivity extends YDBaseActivity {

    /**
     * Turns numeric message ids into UI actions on the activity: 101 shows the "msg" text as a
     * toast, 102 toggles the floating menu, 100 and 103 show fixed toasts, 1000 shows the menu,
     * and other ids are ignored.
     */
    public static class YDMsgHandler extends Handler{

        private WeakReference<YDUnityActivity> mOuter;

        public YDMsgHandler(YDUnityActivity activity){
            // A weak reference, so messages still queued do not keep the activity reachable.
            mOuter = new WeakReference<YDUnityActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            YDUnityActivity outer = mOuter.get();
            Bundle data = msg.getData();
            int msgID = msg.what;
            switch (msgID){
                case 101:
                    Toast.makeText(outer, data.getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 102:
                    String what = msg.getData().getString("msg");
                    // Only the exact string "enable" shows the menu; any other text hides it.
                    if (what.equals("enable")){
                        outer.showOGMenu(true);
                    } else {
                        outer.showOGMenu(false);
                    }
                    break;
                case 103:
                    Toast.makeText(outer, "Firebase Crash上报操作成功", Toast.LENGTH_LONG).show();
                    break;
                case 100:
                    Toast.makeText(outer, "FB请求操作成功", Toast.LENGTH_LONG).show();
                    break;
                case 1000:
                    outer.showOGMenu(true);
                    break;
            }
        }
    }

    Locale oldLocale;
    /**
     * Null until onInitSDK runs, so sendMsgHandle needs init to have happened first.
     */
    public YDMsgHandler myHandler = null;

    /**
     * Set in ydCreateInit; the static helpers use it, and the most recently created activity wins.
     */
    public static YDUnityActivity instance;
    /**
     * Overwritten by every purchase task, so it holds the latest order id.
     */
    public String payOrderId = "";
    /**
     * Filled in ydCreateInit; ydSwitchSDKLang looks up the game's language codes here.
     */
    private HashMap<String, Language> langMap = new HashMap<>();

    String mCkey = "";
    private String[] permissionsNeededList = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    protected void ydCreateInit(){
        getResources().getConfiguration();

        super.ydCreateInit();
        // Set before init, so onInitResult and the login JSON's ptName and loginPtName carry
        // "oasgame".
        sdkName = "oasgame";
        instance = this;

        // Keys are the game's own codes, such as "kr", "jp", "se", "gr", "zh-Hans" and "zh-Hant".
        // Lookup is exact and case-sensitive, so "ko" or "zh" fall back to English.
        langMap.put("pt", Language.PORTUGUESE);//pt_BR
        langMap.put("tr", Language.TURKISH);
        langMap.put("es", Language.SPANISH);//es_ES
        langMap.put("pl", Language.POLISH);
        langMap.put("nl", Language.DUTCH);//nl_NL
        langMap.put("se", Language.SWEDISH);
        langMap.put("de", Language.GERMAN);
        langMap.put("gr", Language.GREEK);
        langMap.put("en", Language.ENGLISH);
        langMap.put("ru", Language.RUSSIAN);
        langMap.put("it", Language.ITALIAN);
        langMap.put("fr", Language.FRENCH);
        langMap.put("kr", Language.KOREAN);
        langMap.put("jp", Language.JAPANESE);
        langMap.put("th", Language.THAI);
        langMap.put("vi", Language.VIETNAMESE);
        langMap.put("zh-Hans", Language.CHINESE_SIMPLIFIED);
        langMap.put("zh-Hant", Language.CHINESE_TRADITIONAL);
    }

    HashMap<String, Language> locateToLangMap = new HashMap<String, Language>(){{
        put("pt", Language.PORTUGUESE);
        put("tr", Language.TURKISH);
        put("es", Language.SPANISH);//es_ES
        put("pl", Language.POLISH);
        put("nl", Language.DUTCH);//nl_NL
        put("se", Language.SWEDISH);
        put("de", Language.GERMAN);
        put("gr", Language.GREEK);
        put("en", Language.ENGLISH);
        put("ru", Language.RUSSIAN);
        put("it", Language.ITALIAN);
        put("fr", Language.FRENCH);
        put("ko", Language.KOREAN);
        put("ja", Language.JAPANESE);
        put("th", Language.THAI);
        put("vi", Language.VIETNAMESE);
        put("zh", Language.CHINESE_TRADITIONAL);
    }};

    @Override
    protected void onInitSDK() {
        super.onInitSDK();

        // Created here on the main thread, since onInitSDK runs from onCreate; the no-argument
        // Handler binds to that thread's looper, so toasts and menu changes run on the UI thread.
        myHandler = new YDMsgHandler(this);
        // The full initialize follows the application's preInitialize with the same English
        // default.
        OasisGameKitJava.initialize(getApplication(), false, Language.ENGLISH);

        // When the kit reports a player switch, the game gets a fresh login message for the new
        // player.
        OasisGameKitJava.getBackgroundEvents().addPlayerSwitchedListener(new Listener<PlayerSwitchedEvent>() {
            @Override
            public void onCallback(PlayerSwitchedEvent playerSwitchedEvent) {
                GameLogicHelper.reloadGame(playerSwitchedEvent.getNewPlayer());
            }
        });

        OasisGameKitJava.getBackgroundEvents().addPlayerConnectedListener(new Listener<PlayerConnectedEvent>() {
            @Override
            public void onCallback(PlayerConnectedEvent playerConnectedEvent) {
            }
        });

        // Runs after initialize so the kit is ready when told about its first activity.
        OasisGameKit.INSTANCE.onFirstActivityCreated();

        // Logs this build's signing-key hash as a side effect.
        YDHelper.getFBKeyHash(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isSDKInit) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isSDKInit) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void loginRequest(){
        // Runs on the UI thread. A cached current player is reused without any login UI; otherwise
        // the kit's login flow starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Player player = OasisGameKitJava.getCurrentPlayer();

                if (player != null){
                    GameLogicHelper.reloadGame(player);
                } else {
                    try{
                        OasisGameKitJava.login(instance.activity, new OasisCallback<Player>() {
                            @Override
                            public void onSuccess(@NonNull Player player) {
                                Log.d(LOG_TAG, "login success " + player.getPlayerId());
                                GameLogicHelper.reloadGame(player);
                            }

                            @Override
                            public void onFailure(@NonNull Throwable throwable) {
                                // A failed login is only logged; the game receives no reply.
                                Log.d(LOG_TAG, "login onFail " + throwable.getMessage());
                            }

                            @Override
                            public void eventually() {

                            }
                        });
                    }catch (Exception ex){
                        Log.i(LOG_TAG, ex.toString());
                    }

                }
            }
        });
    }

    final int LoginActiveId = 1;
    final int pruchaseActiveId = 2;
    final int testActiveId = 3;

    /**
     * Each purchase task appends its raw JSON here; nothing in this class removes entries.
     */
    public ArrayList<String> billPayInfos = new ArrayList<String>();

    public String lastPurchaseJson = "";
    /**
     * The JSON needs string fields "price", "orderId", "productId", "currency" and "reward". If a
     * key is missing, or the price or reward is not a number, the exception is logged and no
     * purchase starts. The UI-thread task parses its own parameter, so a second call made before
     * it runs does not replace the first one's JSON.
     */
    public void onShowPayByOrderId(String purchseInfo) throws JSONException {
        // Set at once on the calling thread, before the UI task runs.
        lastPurchaseJson = purchseInfo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Appended before parsing, so JSON that fails to parse is still recorded.
                    billPayInfos.add(purchseInfo);
                    JSONObject jo = new JSONObject(purchseInfo);

                    // Price, currency and reward are parsed but not passed to the purchase; their
                    // parse failures still stop the purchase from starting.
                    Double price = Double.parseDouble(jo.getString("price"));
                    // Stored in the shared field, so an overlapping purchase can replace it before
                    // this one's callbacks arrive.
                    payOrderId = jo.getString("orderId");
                    String prodId = jo.getString("productId");
                    int reward = 0;

                    // product ids of four dot-separated parts are reduced to their first three parts
                    String[] productParams = prodId.split("[.]");
                    // For example, "gem.pack.small.v2" becomes "gem.pack.small"; ids with three or
                    // five parts pass unchanged.
                    if (productParams.length == 4) {
                        prodId = String.format("%s.%s.%s",
                                productParams[0], productParams[1], productParams[2]);
                    }

                    String currency = jo.getString("currency");

                    reward = Integer.parseInt( jo.getString("reward"));

                    OasisGameKitJava.purchase(prodId, payOrderId, new OasisCallback<PurchaseResult>() {
                        @Override
                        public void onSuccess(@NonNull final PurchaseResult result) {
                            // The result is handled on the UI thread whatever thread the kit calls
                            // back on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only PURCHASED sends "ui_pay_success"; any other status is
                                    // only logged, and the game gets no reply.
                                    if (result.getPurchaseStatus() == PurchaseStatus.PURCHASED){
                                        ydSendToGame("onPayResult", "ui_pay_success");
                                    } else {
                                        Log.i(LOG_TAG, result.toString() + "---"
                                                + result.getPurchaseStatus() + "---" + result.getDeliveryStatus());
                                    }
                                }
                            });

                        }

                        @Override
                        public void onFailure(@NonNull final Throwable throwable) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure message goes to the game as data and can be null
                                    // when the throwable has no message.
                                    ydSendToGame("onPayResult", throwable.getMessage());
                                }
                            });
                        }

                        @Override
                        public void eventually() {

                        }
                    });

                }catch (JSONException | NumberFormatException ex) {
                    Log.i(LOG_TAG, ex.toString());
                }
            }
        });
    }

    @Override
    protected void reuqestInitWithPermission() {
        // No permission step runs; init starts straight away.
        onInitSDKWapper();
    }

    /**
     * No permission is requested; the game is told at once that storage access succeeded, with
     * empty data.
     */
    public void requestExternalStorage(){
        Log.i(LOG_TAG, "***** requestExternalStorage");
        ydSendToGame("ExternalStorageSuccess", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class logs, so the kit's login and share flows receive the activity
        // results they started.
        CallbackManager.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Single path by which login results reach the game; it depends on the static instance and
     * returns silently if no activity was created.
     */
    static class GameLogicHelper {
        public static void reloadGame(@Nullable Player player) {
            Log.i("YDLOG", "reloadGame");

            if (instance == null) {
                return;
            }

            // A null player shows a fixed toast, and no message goes to the game.
            if (player == null) {
                Toast.makeText(instance.activity, "登录失败！用户取消操作", Toast.LENGTH_LONG).show();
                return;
            }

            // The floating menu is hidden before the game is told about the login.
            instance.showOGMenu(false);
            //notify unity登录成功
            try {
                // userId and loginToken come from the player, ptName and loginPtName are both
                // sdkName, and email is always empty.
                JSONObject msg = new JSONObject();
                msg.put("userId", player.getPlayerId());
                msg.put("loginToken", player.getPlayerToken());
                msg.put("ptName", instance.sdkName);
                msg.put("loginPtName", instance.sdkName);
                msg.put("email", "");
                instance.ydSendToGame("onLoginResult", msg.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs instance to be set, and showLog does nothing.
     */
    public static void debugLog(String msg) {
        instance.showLog(msg);
    }

    public void showLog(String msg){
    }

    /**
     * type is parsed as the message id, for example "102" with msg "enable" shows the menu; a
     * non-numeric type throws NumberFormatException before anything is queued.
     */
    public void sendMsgHandle(String msg, String type){
        Message mm = new Message();
        mm.what = Integer.parseInt(type);
        Bundle b = new Bundle();
        b.putString("msg", msg);
        mm.setData(b);
        // Can be called from any thread; the handler runs the action on the thread that created
        // it.
        myHandler.sendMessage(mm);
    }

    public void showOGMenu(boolean isShow){
        if (isShow){
            // Uses the activity field set in ydOnCreate.
            OasisGameKitJava.showFloatingEntry(activity);
        } else {
            OasisGameKitJava.hideFloatingEntry();
        }

    }

    public void ydTrackEvent(String eventName){
        Log.i(LOG_TAG, "ydTrackEvent: " + eventName);
        // The event is logged with no parameter map.
        OasisGameKitJava.getTrackingKit().logEvent(eventName, null, 31);
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // sdk functions in here:

    @Override
    public void ydSwitchSDKLang(String lang) {
        Log.i(LOG_TAG, "ydSwitchSDKLang: " + lang);
        // Exact lookup, for example "jp" selects Japanese while "ja" or null falls back to
        // English.
        if (langMap.containsKey(lang)){
            Log.i(LOG_TAG, "ydSwitchSDKLang: set " + lang);
            OasisGameKitJava.setCurrentLanguage(langMap.get(lang));
        } else {
            Log.i(LOG_TAG, "ydSwitchSDKLang: set default");
            OasisGameKitJava.setCurrentLanguage(Language.ENGLISH);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // subsdk functions
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Facebook
    @Override
    public boolean ydIsLoginFB(){
        // True only when a cached profile has a non-empty id and the cached access token exists
        // and has not expired.
        if (Profile.getCurrentProfile() != null && !Profile.getCurrentProfile().getId().isEmpty()
                && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String ydFBUID(){
        if (Profile.getCurrentProfile() != null){
            // Returns the cached profile's id, or an empty string when no profile is cached.
            return Profile.getCurrentProfile().getId();
        } else {
            return "";
        }
    }

    @Override
    public void ydFBLogout() {
    }

    @Override
    public void ydFBShare(String contentUrl, String imagePath, String descript, String caption){
        Log.i(LOG_TAG, "ydFBShare: *** " + contentUrl);

        ShareContent sc = new ShareContent(SocialPlatform.FACEBOOK);
        // The URL, caption and image path build a single Facebook share item.
        sc.setUrl(contentUrl);
        sc.setText(caption);
        sc.setImagePath(imagePath);

        OasisGameKitJava.share(this, new ShareContent[]{sc}, new OasisCallback() {
            @Override
            public void onSuccess(@NonNull Object o) {
                // The game receives "success" on success and an empty string on failure, so it can
                // test for emptiness.
                ydSendToGame("sdkShareRespond", "success");
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                ydSendToGame("sdkShareRespond", "");
            }

            @Override
            public void eventually() {

            }
        });
    }

    @Override
    public void getFriends(){
        // The reply has "result", the current profile as "user" (empty when no profile is cached),
        // and "friends". Every friend is marked "installed": true. A failed fetch is only logged,
        // and the game gets no reply.
        OasisGameKitJava.fetchFriends(SocialPlatform.FACEBOOK, new OasisCallback<List<Friend>>() {
            @Override
            public void onSuccess(@NonNull List<Friend> list) {
                Log.d(LOG_TAG, "getFriends success " + list.size());
                try{
                    JSONObject ms = new JSONObject();
                    ms.put("result", true);
                    JSONObject user = new JSONObject();
                    Profile profile = Profile.getCurrentProfile();
                    if (profile != null) {
                        user.put("guid",  profile.getId());
                        user.put("name", profile.getName());
                    }
                    ms.put("user", user);
                    JSONArray it = new JSONArray();
                    for(int idx = 0; idx < list.size(); ++idx){
                        JSONObject friend = new JSONObject();
                        friend.put("guid", list.get(idx).getId());
                        friend.put("name", list.get(idx).getName());
                        friend.put("installed", true);
                        // Putting friends by index keeps the order of the fetched list.
                        it.put(idx, friend);
                    }

                    ms.put("friends", it);
                    ydSendToGame("ydFBGetFriendRespond", ms.toString());
                }catch (Exception e){
                    e.printStackTrace();
                    Log.i(LOG_TAG, e.toString());
                }
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                Log.d(LOG_TAG, "getFriends onFail " + throwable.getMessage());
            }

            @Override
            public void eventually() {
            }
        });
    }

    public String inviteMsg = "";
    @Override
    public void getInvitableFriends(String inviteText) {
        // Only stores the text; no invite is sent here.
        inviteMsg = inviteText;
    }

    @Override
    public void ydSwitchUser() {
        // A relogin success takes the same path as a first login, sending a fresh "onLoginResult".
        OasisGameKitJava.relogin(this, new OasisCallback<Player>() {
            @Override
            public void onSuccess(@NonNull Player player) {
                Log.d(LOG_TAG, "login success " + player.getPlayerId());
                GameLogicHelper.reloadGame(player);
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                Log.d(LOG_TAG, "login onFail " + throwable.getMessage());
            }

            @Override
            public void eventually() {

            }
        });
    }

    @Override
    public void ydLogout(){

    }

    @Override
    public void ydServerLoginSuccess(String loginInfo){
        if (loginInfo.isEmpty()){
            // Empty login info only shows a toast; the kit's game role is left unchanged.
            YDHelper.showNotice(this, "invalid login information.");
        } else {
            try {
                JSONObject jobj = new JSONObject(loginInfo);
                // Needs the keys UserId, UserName, ServerId, ServerName, Level, Vip and Crystal as
                // strings. A missing key throws JSONException, which is caught and printed. A
                // non-numeric Level, Vip or Crystal throws NumberFormatException, which is not
                // caught here and reaches the caller.
                OasisGameKitJava.setGameRole(jobj.getString("UserId"),
                        jobj.getString("UserName"),
                        jobj.getString("ServerId"),
                        jobj.getString("ServerName"),
                        GameRole.ServerType.ALL,
                        Integer.parseInt(jobj.getString("Level")),
                        Integer.parseInt(jobj.getString("Vip")),
                        Integer.parseInt(jobj.getString("Crystal"))
                );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void ydTrackRevenue(String trackRevenueString){
    }
}
