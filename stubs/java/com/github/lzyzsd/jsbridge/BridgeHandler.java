// Stand-in for the JsBridge library's BridgeHandler: handles one call from the page and answers through the CallBackFunction.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
