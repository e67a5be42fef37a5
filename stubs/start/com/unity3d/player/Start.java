// Stand-in for the Unity engine's start of the game: starts the game-server stand-in, then runs the app under Robolectric as a phone would (EngineSession) and hands it one command a line from standard input.
package com.unity3d.player;

import com.standin.server.GameServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.io.IOException;

/**
 * {@code java … com.unity3d.player.Start [server-data.json]}: the data file (else the system
 * property gamekit.server_data, else stubs/start/server-data.json) gives the server its remote
 * config, products and news.
 */
public final class Start {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", "stderr");
        }
        String data = args.length > 0 ? args[0] : System.getProperty("gamekit.server_data", "stubs/start/server-data.json");
        GameServer server = startServer(data);
        System.err.println("game server stand-in on " + server.url() + " with " + data);

        Result result = new JUnitCore().run(Request.method(EngineSession.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the game-server stand-in with that data file and points the kit's server setting at it. */
    public static GameServer startServer(String data) throws IOException {
        System.setProperty("gamekit.server_data", data);
        GameServer server = GameServer.start(new File(data));
        System.setProperty("gamekit.server_url", server.url());
        return server;
    }
}
