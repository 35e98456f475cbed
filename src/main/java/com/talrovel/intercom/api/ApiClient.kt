/*
 * Wraps the backend's HTTP endpoints as suspend functions that run blocking OkHttp calls inside
 * Dispatchers.IO. Most endpoints build a request, with a Gson-encoded JSON body and a bearer token
 * header where needed, and pass it to the private execute. execute runs the call, retries
 * throttled or unavailable responses, and parses the body into the type given by each caller's
 * TypeToken. wakeServer is a separate probe that callers can run first, and fetchVoiceNoteAudio
 * skips execute so it can return raw bytes. Most failures surface as an IOException whose message
 * starts with an HTTP status code and a colon.
 */
package com.talrovel.intercom.api

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(val baseUrl: String) {

    private val gson = Gson()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Connect, read and write each have their own 90-second limit, so one slow call can block far
     * longer than 90 seconds. retryOnConnectionFailure lets OkHttp silently repeat some failed
     * connection attempts before any error reaches this class.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Pings the server up to 3 times until it answers
    suspend fun wakeServer(): Boolean = withContext(Dispatchers.IO) {
        repeat(3) { attempt ->
            try {
                Log.d("ApiClient", "\uD83D\uDD14 Wake ping attempt ${attempt + 1}...")
                val req = Request.Builder().url("$baseUrl/debug-ping").get().build()
                val resp = client.newCall(req).execute()
                // Only the status code is read, so the body is closed at once to free the connection.
                resp.close()
                // Any HTTP answer proves the server is up, which is why a 404 from the ping route
                // also counts as awake.
                if (resp.isSuccessful || resp.code == 404) {
                    Log.d("ApiClient", "\u2705 Server is awake!")
                    return@withContext true
                }
                // Other non-success codes, such as 500, are not followed by a wait, so the next
                // attempt starts at once.
                if (resp.code == 503 || resp.code == 429) {
                    Log.w("ApiClient", "\u23F3 Server sleeping (${resp.code}), waiting 10s...")
                    Thread.sleep(10000)
                }
            } catch (e: Exception) {
                Log.w("ApiClient", "\u26A0\uFE0F Wake ping failed: ${e.message}, retrying...")
                // Thread.sleep blocks the IO thread instead of suspending, so cancelling the
                // coroutine does not end the wait.
                Thread.sleep(5000)
            }
        }
        Log.e("ApiClient", "\u274C Server unreachable after 3 attempts")
        false
    }

    // Auth
    suspend fun login(email: String, password: String): AuthResponse = withContext(Dispatchers.IO) {
        // The same shared Gson instance serializes request bodies and parses responses, and Gson
        // instances can be shared across threads.
        val body = gson.toJson(LoginRequest(email, password)).toRequestBody(JSON)
        val req = Request.Builder().url("$baseUrl/api/auth/login").post(body).build()
        execute(req, object : TypeToken<AuthResponse>() {}.type)
    }

    suspend fun signup(name: String, email: String, password: String): AuthResponse = withContext(Dispatchers.IO) {
        val body = gson.toJson(SignupRequest(name, email, password)).toRequestBody(JSON)
        val req = Request.Builder().url("$baseUrl/api/auth/signup").post(body).build()
        execute(req, object : TypeToken<AuthResponse>() {}.type)
    }

    suspend fun googleAuth(credential: String): AuthResponse = withContext(Dispatchers.IO) {
        val body = gson.toJson(GoogleAuthRequest(credential)).toRequestBody(JSON)
        val req = Request.Builder().url("$baseUrl/api/auth/google").post(body).build()
        execute(req, object : TypeToken<AuthResponse>() {}.type)
    }

    suspend fun getMe(token: String): MeResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/auth/me")
            .header("Authorization", "Bearer $token")
            .get().build()
        execute(req, object : TypeToken<MeResponse>() {}.type)
    }

    // Permanent Code
    suspend fun getPermanentCode(token: String): PermanentCodeResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/permanent-code")
            .header("Authorization", "Bearer $token")
            .get().build()
        execute(req, object : TypeToken<PermanentCodeResponse>() {}.type)
    }

    // Gradient
    suspend fun saveGradient(token: String, colorStart: String, colorEnd: String): BasicResponse = withContext(Dispatchers.IO) {
        val body = gson.toJson(SaveGradientRequest(colorStart, colorEnd)).toRequestBody(JSON)
        val req = Request.Builder()
            .url("$baseUrl/api/save-gradient")
            .header("Authorization", "Bearer $token")
            .post(body).build()
        execute(req, object : TypeToken<BasicResponse>() {}.type)
    }

    // Voice note audio, authenticated through the token query parameter
    suspend fun fetchVoiceNoteAudio(token: String, noteId: String): ByteArray =
        withContext(Dispatchers.IO) {
            // This request does not go through execute, so a 429 or 503 here is not retried and
            // fails straight away.
            val req = Request.Builder()
                .url("$baseUrl/api/voice-note/$noteId?token=$token")
                .get()
                .build()
            try {
                val resp = client.newCall(req).execute()
                val body = resp.body
                if (!resp.isSuccessful) {
                    val errText = body?.string() ?: "(no body)"
                    Log.e("ApiClient", "\u274C fetchVoiceNoteAudio FAILED ${resp.code}: $errText")
                    throw IOException("${resp.code}: $errText")
                }
                // If the body is null, the method throws instead of returning an empty array.
                body?.bytes() ?: throw IOException("Empty response body")
            } catch (e: IOException) {
                throw e
            } catch (e: Exception) {
                Log.e("ApiClient", "\u274C fetchVoiceNoteAudio exception: ${e.message}")
                throw IOException(e.message ?: "Unknown error")
            }
        }

    // Activity
    suspend fun getActivity(token: String): ActivityResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/activity")
            .header("Authorization", "Bearer $token")
            .get().build()
        execute(req, object : TypeToken<ActivityResponse>() {}.type)
    }

    suspend fun clearActivity(token: String): BasicResponse = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("$baseUrl/api/activity")
            .header("Authorization", "Bearer $token")
            .delete().build()
        execute(req, object : TypeToken<BasicResponse>() {}.type)
    }

    // Retries 429/503 responses up to 3 times with growing delays
    private fun <T> execute(req: Request, type: Type, retryCount: Int = 0): T {
        Log.d("ApiClient", "\uD83D\uDE80 ${req.method} ${req.url}")
        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            // A connection failure is not retried here. It is reported with a "503:" prefix, so
            // callers treat it the same way as an unavailable response.
            throw IOException("503: Cannot reach server. It may be waking up. (${e.message})")
        }

        if ((resp.code == 429 || resp.code == 503) && retryCount < 3) {
            // The delay grows with each retry. Retry counts 0, 1 and 2 wait 3000, 8000 and 15000
            // ms, which is 26 seconds of sleep across four requests. When the count reaches 3, the
            // condition above fails and the last 429 or 503 body is parsed like any other
            // response.
            val waitMs = when (retryCount) { 0 -> 3000L; 1 -> 8000L; else -> 15000L }
            Log.w("ApiClient", "\u26A0\uFE0F ${resp.code} received. Waiting ${waitMs}ms before retry ${retryCount + 1}/3...")
            // Closing the unread body releases the connection before the next attempt.
            resp.body?.close()
            Thread.sleep(waitMs)
            return execute(req, type, retryCount + 1)
        }

        // A missing body becomes "{}", which parses into an object whose fields keep Gson's
        // defaults or null.
        val bodyStr = resp.body?.string() ?: "{}"
        // No status check happens here. A 401 or 500 response with a JSON body is still parsed
        // into T, and only non-JSON text, such as an HTML error page, raises an error.
        if (!bodyStr.trim().startsWith("{") && !bodyStr.trim().startsWith("[")) {
            throw IOException("${resp.code}: Server returned non-JSON at ${req.url}")
        }
        // The result is cast to T without a check. A wrong Type only fails later, when the caller
        // uses the returned value.
        return gson.fromJson(bodyStr, type)
    }

    companion object {
        /**
         * The backend's address: the talrovel.server system property where set (runs and tests
         * point it at the stand-in server), else the production address.
         */
        val BASE_URL: String = System.getProperty("talrovel.server") ?: "https://api-server.example"
    }
}
