/*
 * The app's real-time link to the backend, over the Socket.IO client. There is one socket at a
 * time: connect opens it to the server and names it the homeowner's in its handshake (auth
 * {userId}), so the server routes that homeowner's events to it from the moment it is up.
 * Handlers are kept by event name apart from the socket, so those registered before the socket
 * exists fire once it connects, and a new socket after a reconnect gets them all. They run on the
 * socket's event thread with the event's JSON object; an event whose payload is not one
 * (disconnect's reason) hands them an empty object. The call's emits carry the sessionId the
 * server routes by.
 */
package com.talrovel.intercom.socket

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SocketManager {

    @Volatile
    private var socket: Socket? = null
    /**
     * Handlers by event name. A handler registered again from the same place in the code (the
     * same lambda class) replaces the earlier one, so a reconnect or a reopened screen does not
     * run it twice.
     */
    private val handlers = ConcurrentHashMap<String, CopyOnWriteArrayList<(JSONObject) -> Unit>>()

    /**
     * Replaces any earlier socket with one to url for userId. The client retries a dropped
     * transport by itself; a socket the server closes is left to the caller's own reconnect.
     */
    @Synchronized
    fun connect(url: String, userId: String) {
        close()
        val s = IO.socket(url, IO.Options().apply { forceNew = true; auth = mapOf("userId" to userId) })
        handlers.keys.forEach { listen(s, it) }
        socket = s
        s.connect()
    }

    fun isConnected(): Boolean = socket?.connected() == true

    /**
     * Closes the socket on purpose: its listeners go first, so no disconnect handler runs for it.
     */
    @Synchronized
    fun disconnect() = close()

    fun on(event: String, handler: (JSONObject) -> Unit) {
        val list = handlers.getOrPut(event) { CopyOnWriteArrayList() }
        list.removeAll { it.javaClass == handler.javaClass }
        list.add(handler)
        socket?.let { listen(it, event) }
    }

    /**
     * Detaches every handler of the event.
     */
    fun off(event: String) {
        handlers.remove(event)
        socket?.off(event)
    }

    fun emit(event: String, data: JSONObject) {
        socket?.emit(event, data)
    }

    fun acceptCall(sessionId: String) = emit("accept-call", JSONObject().put("sessionId", sessionId))

    fun sendAnswer(sessionId: String, answer: JSONObject) =
        emit("webrtc-answer", JSONObject().put("sessionId", sessionId).put("answer", answer))

    fun endCall(sessionId: String) = emit("end-call", JSONObject().put("sessionId", sessionId))

    private fun listen(s: Socket, event: String) {
        s.off(event)
        s.on(event) { args ->
            val data = args.firstOrNull() as? JSONObject ?: JSONObject()
            handlers[event]?.forEach { it(data) }
        }
    }

    private fun close() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }
}
