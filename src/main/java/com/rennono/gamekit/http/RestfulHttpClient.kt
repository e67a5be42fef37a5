package com.rennono.gamekit.http

import android.os.Handler
import android.os.Looper
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.manager.UdpResponsePromise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The kit's client of the game's server: JSON over HTTP on a background thread, with the player's
 * token in a header. Every answer is handed back on the main thread to a UdpResponsePromise,
 * which settles the returned promise.
 */
class RestfulHttpClient(private val serverUrl: String, private val token: () -> String?) {

    fun get(path: String): PromiseInterface<JsonElement> = request("GET", path, null)

    fun post(path: String, body: JsonObject): PromiseInterface<JsonElement> = request("POST", path, body.toString())

    private fun request(method: String, path: String, body: String?): PromiseInterface<JsonElement> {
        val promise = UdpResponsePromise()
        val playerToken = token()
        pending.incrementAndGet()
        executor.execute {
            val response = try {
                send(method, path, body, playerToken)
            } catch (e: Exception) {
                mdebug("$method $path failed: $e")
                null
            }
            Handler(Looper.getMainLooper()).post {
                try {
                    // a network failure carries no message, so UdpResponsePromise takes it for one
                    if (response != null) promise.handleResponse(response) else promise.handleError(Throwable())
                } finally {
                    pending.decrementAndGet()
                }
            }
        }
        return promise
    }

    private fun send(method: String, path: String, body: String?, playerToken: String?): RestfulHttpResponse {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            if (!playerToken.isNullOrEmpty()) connection.setRequestProperty(TOKEN_HEADER, playerToken)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            mdebug("$method $path -> $status $text")
            return RestfulHttpResponse(status, text)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val TOKEN_HEADER = "X-Player-Token"

        private val pending = AtomicInteger()
        private val executor = Executors.newCachedThreadPool { r ->
            Thread(r, "gamekit-http").apply { isDaemon = true }
        }

        /** Requests sent whose answer has not yet been handed to its promise on the main thread. */
        @JvmStatic
        fun pendingRequests(): Int = pending.get()
    }
}
