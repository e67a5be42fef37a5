package com.yd.android.torsavex

import com.standin.server.GameServer
import com.unity3d.player.EngineSession
import com.unity3d.player.Start
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PrintStream
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

/**
 * Runs the app as the README's start does (game-server stand-in, then the engine stand-in's
 * session under Robolectric) and types one command at a time, as Unity and the player would.
 * Each send returns what the session printed for that command.
 */
class ScriptedSession(data: String = "stubs/start/server-data.json") : AutoCloseable {
    private val lines = SynchronousQueue<ByteArray>()
    private val waiting = SynchronousQueue<Unit>()
    private val out = ByteArrayOutputStream()
    private var printedSoFar = 0
    private val originalIn = System.`in`
    private val originalOut = System.out
    private val server: GameServer
    private val thread: Thread

    private val input = object : InputStream() {
        private var buffer = ByteArray(0)
        private var pos = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (pos == buffer.size) {
                waiting.put(Unit)
                buffer = lines.take()
                pos = 0
                if (buffer.isEmpty()) return -1
            }
            val n = minOf(len, buffer.size - pos)
            System.arraycopy(buffer, pos, b, off, n)
            pos += n
            return n
        }
    }

    init {
        server = Start.startServer(data)
        System.setIn(input)
        System.setOut(PrintStream(out, true, "UTF-8"))
        thread = Thread { JUnitCore().run(Request.method(EngineSession::class.java, "run")) }
        thread.start()
        awaitPrompt()
    }

    private fun awaitPrompt() {
        check(waiting.poll(120, TimeUnit.SECONDS) != null) { "session did not answer:\n" + take() }
    }

    private fun take(): List<String> = synchronized(out) {
        val text = out.toString("UTF-8")
        val fresh = text.substring(printedSoFar)
        printedSoFar = text.length
        fresh.lines().filter { it.isNotBlank() }
    }

    /** Types one command line and returns the lines it printed. */
    fun send(command: String): List<String> {
        take()
        lines.put((command + "\n").toByteArray())
        awaitPrompt()
        return take()
    }

    /** The verification code the server printed for the account in these lines. */
    fun code(printed: List<String>, account: String): String =
        printed.last { it.startsWith("verification code for $account: ") }.substringAfterLast(' ')

    override fun close() {
        lines.put(ByteArray(0))
        thread.join(60_000)
        server.stop()
        System.setIn(originalIn)
        System.setOut(originalOut)
    }
}
