// Stand-in for the JsBridge library's BridgeWebViewClient: the WebViewClient of a BridgeWebView, meant to be subclassed.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    public BridgeWebViewClient(BridgeWebView webView) {
    }
}
