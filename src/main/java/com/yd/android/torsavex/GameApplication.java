/*
 * Sets up the whole app: it enables multidex, then pre-initializes the game kit in English before
 * any activity runs its full initialize.
 */
package com.yd.android.torsavex;

import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.rennono.gamekit.android.OasisGameKitJava;
import com.rennono.gamekit.globals.Language;

public class GameApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("YDLOG", "GameApplication::onCreate");

        MultiDex.install(this);

        OasisGameKitJava.preInitialize(this, false, Language.ENGLISH);
    }
}
