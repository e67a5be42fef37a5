package com.rennono.gamekit

import android.os.Looper
import com.rennono.gamekit.http.RestfulHttpClient
import com.unity3d.player.Start
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Starts the game-server stand-in with the start's default data; the kit talks to it. */
fun startGameServer() {
    Start.startServer("stubs/start/server-data.json")
}

/** Runs the main looper until the kit has no request pending and nothing is left to run. */
fun settle() {
    do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } while (RestfulHttpClient.pendingRequests() > 0 || !shadowOf(Looper.getMainLooper()).isIdle)
}

/** What the block printed on standard output. */
fun printed(block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true, "UTF-8"))
    try {
        block()
    } finally {
        System.setOut(console)
    }
    return out.toString("UTF-8")
}
