/*
 * Tracks request and reply messages over a cloud message channel. send turns an action and its
 * params into a message with a new id, then passes it to the channel at once or holds it until a
 * connection exists. The connection and receive callbacks run on the main thread: on connect, held
 * messages are sent and moved into the pending map; on disconnect, every pending promise is
 * rejected. A reply is matched to a pending message by id and action name, and its status code
 * chooses whether the promise resolves, fails as cancelled or fails for an unknown reason.
 * isConnected decides whether send writes to messages or to preMessages.
 */
package com.rennono.gamekit.android.utils.cloud.message

import android.os.Handler
import android.os.Looper
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.exceptions.OperationCancelReason
import com.rennono.gamekit.payment.exceptions.UnknownReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object MassageManager: CloudMsgManager.ICallback  {
    private val tag = MassageManager::class.simpleName
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    private var msgId = 0
    /**
     * The post-increment returns the current value before adding one, so the first message gets id
     * 0, the next 1, and so on.
     */
    fun generateMsgId(): Int {
        return msgId++
    }
    var isConnected = false
    var connectedCallback:(()->Unit)? = null

    /**
     * Messages already passed to the channel, each with the promise its reply settles; an entry
     * leaves on its reply or on disconnect.
     */
    var messages = mutableMapOf<SendMessage, Promise<JsonElement>>()
    /**
     * Messages created while isConnected is false; onConnected sends them and moves them into
     * messages.
     */
    var preMessages = mutableMapOf<SendMessage, Promise<JsonElement>>()
    /**
     * reified lets encodeToJsonElement pick the serializer for T at each inlined call site.
     */
    inline fun<reified T> send(action:MessageAction, params:T? = null): PromiseInterface<JsonElement> {
        val promise = Promise<JsonElement>()
        var msgData = params?.let { JSON.stableJSON.encodeToJsonElement(it) }
        // A null params is sent as an empty JSON object, so send(action) carries {} and the
        // payload is never null.
        if(msgData == null) {
            msgData = JSON.stableJSON.encodeToJsonElement(mapOf<String, String>())
        }
        val sendMsg =
            SendMessage(generateMsgId(), action.actionName, msgData)
        if (isConnected) {
            CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(sendMsg))
            messages[sendMsg] = promise
        } else {
            preMessages[sendMsg] = promise
        }
        return promise
    }


    override fun onConnected() {
        mainThreadHandler.post {

            isConnected = true
            // Flush messages queued while disconnected and track them for replies
            preMessages.entries.forEach {
                CloudMsgManager.getInstance()
                    .sendMsg(JSON.stableJSON.encodeToString(it.key))
                messages[it.key] = it.value
            }
            preMessages.clear()
            // The callback runs after the held messages are flushed, so any reply it waits for can
            // already be matched.
            connectedCallback?.invoke()
        }
    }

    override fun onDisconnected() {
        mainThreadHandler.post {

            isConnected = false
            messages.values.forEach {
                it.reject(Throwable("disconnected"))
            }
            // preMessages is not touched, so messages held while disconnected survive and are sent
            // on the next onConnected.
            messages.clear()

        }
    }

    override fun onMessageReceived(msg: String?) {
        mainThreadHandler.post {

            mdebug("cloud receive msg: ${msg}")
            // A null message is dropped without reaching either format-error log.
            if (msg == null) return@post
            // The payload sits under "d". If the message is not a JSON object, or the payload is
            // missing or not an object, the message falls through to the format-error log.
            val msgObject = runCatching { JSON.stableJSON.decodeFromString<JsonObject>(msg)["d"] }.getOrNull()
            (msgObject as? JsonObject)?.let {
                try {
                    val receiveObject =
                        JSON.stableJSON.decodeFromJsonElement<ReceiveMessage>(it)
                    // Both id and action name must agree; a reply with a known id but another
                    // action counts as unmatched.
                    var sendMsg = messages.keys.find { it.id == receiveObject.id && it.actionName == receiveObject.action }
                    sendMsg?.let {
                        messages[it]?.let { promise ->
                            when(MessageState.getEnumByValue(receiveObject.status.code)) {
                                MessageState.SUCCESS -> promise.resolve(it = receiveObject.receive)
                                MessageState.CANCEL-> promise.reject(OperationCancelReason(receiveObject.status.msg))
                                else -> promise.reject(UnknownReason(receiveObject.status.msg))
                            }
                        }
                        // Removing the key after settling stops a repeated reply from settling the
                        // promise again; only when no key matched does control reach the not-found
                        // log.
                        if(messages.remove(it) != null) {
                            return@post
                        }
                    }
                    mdebug("${tag}: message id: ${receiveObject.id} not found.");
                    handlerOthersMessage(it)
                } catch (e: Exception) {
                    mdebug("${tag}: message format error: ${e.message}.");
                }
                return@post
            }
            mdebug("${tag}: message format error.");

        }
    }
    private fun handlerOthersMessage(msgObject: JsonObject) {
        mdebug("${tag}: handlerOthersMessage: ${msgObject}");
    }

}
