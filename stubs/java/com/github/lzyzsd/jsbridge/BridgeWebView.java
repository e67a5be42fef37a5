// Stand-in for the JsBridge library's BridgeWebView: a WebView that keeps named handlers, takes the page's calls through one JavaScript interface and returns the answers to the page.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    /** The name of the JavaScript interface the page calls: {@code WebViewJavascriptBridge.callHandler(name, data, callbackId)}. */
    public static final String INTERFACE_NAME = "WebViewJavascriptBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageInterface(), INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Runs a call as the page would make it: the named handler, else the default handler. Call it
     * on the main thread.
     */
    public void dispatch(String handlerName, String data, CallBackFunction answer) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        handler.handler(data, answer);
    }

    private void answerPage(String callbackId, String data) {
        String json;
        try {
            json = new JSONObject().put("responseId", callbackId).put("responseData", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String script = "window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(json) + ")";
        evaluateJavascript(script, null);
    }

    /** The object the page sees as {@code window.WebViewJavascriptBridge}. */
    public final class PageInterface {
        @JavascriptInterface
        public void callHandler(String name, String data, String callbackId) {
            mainHandler.post(() -> dispatch(name, data, answer -> answerPage(callbackId, answer)));
        }
    }
}
