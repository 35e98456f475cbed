/*
 * What the tests and the start command share: the stand-in server from stubs/server, started once
 * per run on the address the talrovel.server property names (the app reads the same property);
 * homeowner accounts made through the app's own ApiClient; email sign-in as a person does it on
 * the sign-in screen; a visitor on the server's socket; and a wait that keeps running the main
 * looper until a condition holds.
 */
package com.talrovel.intercom

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.talrovel.intercom.api.ApiClient
import com.talrovel.intercom.utils.PrefsManager
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object StandIn {
    val url: String = System.getProperty("talrovel.server")

    /**
     * Starts the server unless one already answers, with the given call time limit.
     */
    @Synchronized
    fun start(callLimitMs: Long = 5000) {
        if (up()) return
        val pb = ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
            .redirectOutput(File("target/stand-in-server.log"))
        pb.environment()["PORT"] = URL(url).port.toString()
        pb.environment()["CALL_LIMIT_MS"] = callLimitMs.toString()
        val process = pb.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (up()) return; Thread.sleep(100) }
        error("stand-in server did not start; see target/stand-in-server.log")
    }

    private fun up() = try {
        (URL("$url/debug-ping").openConnection().apply { connectTimeout = 500 }.getInputStream()).close(); true
    } catch (e: Exception) { false }

    /** A homeowner account: its session and the permanent code visitors use. */
    class Account(val token: String, val id: String, val name: String, val email: String, val code: String) {
        /** Stores this session as sign-in does, so the app launches signed in. */
        fun storeSession() = PrefsManager(RuntimeEnvironment.getApplication()).let {
            it.sessionToken = token; it.userId = id; it.userName = name; it.userEmail = email
        }
    }

    /** Runs the service the app last started, with the intent it started it with. */
    fun startedService(): ServiceController<CallListenerService> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        return Robolectric.buildService(CallListenerService::class.java, intent).create().startCommand(0, 1)
    }

    fun signUp(name: String = "Ada Home", password: String = "secret1"): Account = runBlocking {
        val api = ApiClient(ApiClient.BASE_URL)
        val email = "user-${java.util.UUID.randomUUID()}@example.test"
        val auth = api.signup(name, email, password)
        val code = api.getPermanentCode(auth.sessionToken!!).permanentId!!
        Account(auth.sessionToken, auth.user!!.id, name, email, code)
    }
}

/** Fills in the sign-in screen and taps Log in. */
fun MainActivity.emailLogin(email: String, password: String, terms: Boolean) {
    findViewById<EditText>(R.id.et_email).setText(email)
    findViewById<EditText>(R.id.et_password).setText(password)
    findViewById<CheckBox>(R.id.cb_terms).isChecked = terms
    findViewById<View>(R.id.btn_email_login).performClick()
}

/** A visitor at the homeowner's door, on the stand-in server's socket; keeps what it is sent. */
class Visitor(code: String) {
    private val socket: Socket = IO.socket(StandIn.url, IO.Options().apply { forceNew = true; query = "homeowner=$code" })
    private val inbox = LinkedBlockingQueue<Pair<String, JSONObject>>()

    init {
        listOf("accept-call", "webrtc-answer", "webrtc-ice-candidate", "end-call", "start-recording",
            "stop-recording", "force-disconnect").forEach { event ->
            socket.on(event) { inbox.add(event to (it.firstOrNull() as? JSONObject ?: JSONObject())) }
        }
        socket.connect()
    }

    /** Emits and returns the server's acknowledgement. */
    fun send(event: String, data: JSONObject = JSONObject()): JSONObject {
        val ack = LinkedBlockingQueue<JSONObject>()
        socket.emit(event, arrayOf(data), Ack { ack.add(it.firstOrNull() as? JSONObject ?: JSONObject()) })
        return ack.poll(10, TimeUnit.SECONDS) ?: error("no ack for $event")
    }

    /** Sends without waiting, for the forwarded signalling events. */
    fun emit(event: String, data: JSONObject) { socket.emit(event, data) }

    /** The next event of that name the visitor receives, running the main looper meanwhile. */
    fun await(event: String): JSONObject {
        var found: JSONObject? = null
        waitFor { inbox.poll()?.let { if (it.first == event) found = it.second }; found != null }
        return found!!
    }

    fun close() { socket.disconnect() }
}

/** Runs the main looper for that many seconds of Robolectric's clock. */
fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

/**
 * Runs the main looper until the condition holds, for up to about 20 s of real time (counted in
 * sleeps: Robolectric's clock stands still unless a test moves it).
 */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting")
}
