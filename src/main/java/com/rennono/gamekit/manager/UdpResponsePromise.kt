/*
 * Turns game API HTTP responses and transport errors into a resolved JSON value or a rejected
 * UdpApiError. handleResponse resolves with the parsed body on status 200. Other statuses with a
 * body, and errors carrying a non-blank message, go through exceptionResponseContentHandler, which
 * builds the error from an "exception" object. Each rejection passes through reject, which settles
 * the promise with the reason from getProperReason and posts that same reason to ReasonListener.
 */
package com.rennono.gamekit.manager

import com.rennono.gamekit.entities.contains
import com.rennono.gamekit.http.RestfulHttpResponse
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.udp.UdpApiError
import com.rennono.gamekit.udp.badResponseError
import com.rennono.gamekit.udp.networkError
import com.rennono.gamekit.udp.noResponseError
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.Waitable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection

/**
 * Promise with response check implementation
 */
internal open class UdpResponsePromise(waitFor: Waitable? = null): Promise<JsonElement>(waitFor) {

    override fun reject(reason: Throwable) {
        // Rejecting with any other Throwable throws instead of settling the promise.
        if (reason !is UdpApiError) {
            throw Throwable("UdpApiPromise only accept UdpApiError to reject")
        }
        reason.getProperReason().let {
            super.reject(it)
            ReasonListener.event.post(ReasonEvent(it))
        }
    }

    private fun parseException(response: String): JsonElement? {
        try{
            val obj = Json.parseToJsonElement(response)
            val exception = obj.jsonObject["exception"]
            // Text counts as an API exception only when "exception" holds a non-empty "code";
            // otherwise the promise is rejected with badResponseError and null is returned.
            if (exception != null && exception.contains("code") && exception.jsonObject["code"]?.jsonPrimitive?.content?.isNotEmpty() == true) {
                return obj
            }
            reject(badResponseError)
            return null
        }catch (e:Throwable){
            reject(badResponseError)
            return null
        }
    }

    open fun exceptionResponseContentHandler(responseBody: String){
        try{
            val obj = parseException(responseBody) ?: return
            obj.jsonObject["exception"]?.let {
                var msg = it.jsonObject["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val code = it.jsonObject["code"]?.jsonPrimitive?.contentOrNull ?: ""

                var expToken = ""
                try {
                    // For {"extra":{"age":"18","x":"1"}}, expToken becomes "18" and msg gains "
                    // [extra-x=1]". If several of the four keys appear, the last one iterated
                    // wins. A failure here is swallowed, keeping any suffixes already added.
                    obj.jsonObject["extra"]?.jsonObject?.forEach() {
                        if (it.key == "exp_token" || it.key == "age" ||
                            it.key == "challenge_request_token" || it.key == "available_amount") {
                            expToken = it.value.jsonPrimitive.content
                        } else {
                            msg += " [extra-${it.key}=${it.value.jsonPrimitive.content}]"
                        }
                    }
                } catch(e: Throwable) {}

                // A non-numeric code such as "E1" makes toInt throw, which is caught below and
                // becomes badResponseError.
                reject(UdpApiError(msg, code.toInt(), expToken))
            } ?: run {
                reject(UdpApiError("exception is null"))
            }
        } catch(e:Throwable){
            merror("exception error = ${e.message}")
            reject(badResponseError)
        }
    }

    fun handleResponse(response: RestfulHttpResponse){
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            try {
                resolve(Json.parseToJsonElement(response.body))
            } catch (e: Throwable) {
                merror("response error = ${e.message}")
                reject(badResponseError)
            }
            return
        }

        if (response.body.isEmpty()) {
            reject(noResponseError)
            return
        }

        exceptionResponseContentHandler(response.body)
    }

    fun handleError(reason: Throwable){
        // A null or blank message means a network failure; otherwise the message is parsed as if
        // it were a response body.
        if(reason.message.isNullOrBlank()) {
            reject(networkError)
            return
        }

        exceptionResponseContentHandler(reason.message ?: "")
    }
}
