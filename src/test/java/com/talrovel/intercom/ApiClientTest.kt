/*
 * ApiClient against the stand-in server: signup and saving the gradient, which no screen calls
 * yet, and the voice note fetch that playback rests on, each with its refusals.
 */
package com.talrovel.intercom

import com.talrovel.intercom.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private val api = ApiClient(ApiClient.BASE_URL)

    @Before
    fun server() = StandIn.start()

    @Test
    fun signupMakesAnAccountOnceAndItsGradientIsSaved() = runBlocking {
        // A random UUID makes the email new on every run, so the first signup is not refused
        // because of an earlier one.
        val email = "new-${UUID.randomUUID()}@example.test"
        val created = api.signup("Cy New", email, "pw1234")
        assertTrue(created.success)
        assertEquals("Cy New", created.user!!.name)
        // getMe with the returned token must find the same email, which shows the token is a
        // working session.
        assertEquals(email, api.getMe(created.sessionToken!!).user!!.email)
        // Reusing the email, even with another name and password, must be refused with exactly
        // this error text.
        val again = api.signup("Cy Again", email, "other")
        assertFalse(again.success)
        assertEquals("Email already registered", again.error)

        assertTrue(api.saveGradient(created.sessionToken!!, "#112233", "#445566").success)
        // An unknown session gets the error text back in the result rather than an exception.
        assertEquals("Not authenticated", api.saveGradient("no-such-session", "#112233", "#445566").error)
    }

    @Test
    fun voiceNoteAudioNeedsTheSessionAndAKnownNote() = runBlocking {
        val account = StandIn.signUp()
        val visitor = Visitor(account.code)
        // The note is sent as a visitor would send it, and its noteId is read from the reply; the
        // visitor closes before the fetch.
        val noteId = visitor.send("voice-note", JSONObject().put("audioData", "T2dnUwEC").put("duration", 2)).getString("noteId")
        visitor.close()
        // The fetched audio must be exactly the bytes that the audioData string carried, one for
        // one.
        assertArrayEquals(byteArrayOf(0x4F, 0x67, 0x67, 0x53, 1, 2), api.fetchVoiceNoteAudio(account.token, noteId))
        // Each case pairs a token and note id with the status the IOException message must start
        // with: a wrong session gives 401 and an unknown note gives 404.
        for ((token, id, status) in listOf(Triple("no-such-session", noteId, "401:"), Triple(account.token, "no-such-note", "404:"))) {
            // null marks a fetch that did not throw, and the error!! that follows then fails the
            // test, because a refusal must throw.
            val error = try { api.fetchVoiceNoteAudio(token, id); null } catch (e: IOException) { e.message }
            assertTrue(error, error!!.startsWith(status))
        }
    }
}
