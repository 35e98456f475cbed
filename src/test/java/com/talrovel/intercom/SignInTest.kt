/*
 * Sign-in through MainActivity against the stand-in server: email and Google sign-in store the
 * session and open the dashboard, each refused attempt shows its message, and a launch with a
 * stored session opens the dashboard, or returns to sign-in when the server rejects the session.
 */
package com.talrovel.intercom

import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.talrovel.intercom.api.ApiClient
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.utils.PrefsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Nothing is stored before launch, so MainActivity opens on sign-in unless a test writes a session
 * itself. The socket is dropped after each test.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Starts the server only if none answers yet.
     */
    @Before
    fun server() = StandIn.start()

    @After
    fun disconnect() = SocketManager.disconnect()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The dashboard counts as open only when its container shows and the sign-in container is
     * gone.
     */
    private fun MainActivity.onDashboard() = findViewById<View>(R.id.homeowner_container).visibility == View.VISIBLE &&
        findViewById<View>(R.id.auth_container).visibility == View.GONE

    @Test
    fun emailSignInStoresTheSessionAndOpensTheDashboard() {
        val account = StandIn.signUp("Ada Home", "secret1")
        val activity = launch()
        // This is the same password the account was made with just above.
        activity.emailLogin(account.email, "secret1", terms = true)
        waitFor { activity.onDashboard() }
        assertEquals("Welcome, Ada Home!", activity.text(R.id.tv_welcome))
        assertEquals(account.email, activity.text(R.id.tv_email_display))
        val prefs = PrefsManager(activity)
        assertTrue(prefs.isLoggedIn())
        // The stored userId must be the id the server gave at sign-up.
        assertEquals(account.id, prefs.userId)
        // Sign-in asks for the service to start. Running it connects the socket, and two clock
        // seconds later the status reads Online.
        StandIn.startedService()
        waitFor { SocketManager.isConnected() }
        idleSeconds(2)
        assertEquals("🟢 Online", activity.text(R.id.status_indicator))
    }

    @Test
    fun emailSignInRefusalsShowTheirMessages() {
        val account = StandIn.signUp()
        val activity = launch()
        // These two refusals are toasts checked right after the click with no wait, so they are
        // decided before any request. A wrong password needs the server and shows in the error
        // text instead.
        activity.emailLogin("", "secret1", terms = true)
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast())
        activity.emailLogin(account.email, "secret1", terms = false)
        assertEquals("Please agree to the Terms and Conditions", ShadowToast.getTextOfLatestToast())
        activity.emailLogin(account.email, "wrong-password", terms = true)
        waitFor { activity.text(R.id.tv_error) == "Incorrect email or password" }
        assertFalse(activity.onDashboard())
        assertFalse(PrefsManager(activity).isLoggedIn())
    }

    @Test
    fun unreachableServerGivesTheStartupNotice() {
        val activity = launch()
        // The api field is swapped for a client aimed at an address the test expects to refuse
        // connections.
        MainActivity::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(activity, ApiClient("http://127.0.0.1:9"))
        activity.emailLogin("someone@example.test", "secret1", terms = true)
        waitFor { activity.text(R.id.tv_error) == "Server is starting up. Please try again in 30 seconds." }
        // After the failure, the login button must be usable again.
        assertTrue(activity.findViewById<View>(R.id.btn_email_login).isEnabled)
    }

    /**
     * Builds a token of three parts joined by dots: a header, a payload with email and name, and
     * an empty signature. Each part is URL-safe Base64 without padding or line breaks.
     */
    private fun googleIdToken(email: String, name: String): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("""{"alg":"none"}""") + "." + part("""{"email":"$email","name":"$name"}""") + "."
    }

    @Test
    fun googleSignInNeedsTheTermsAndReportsACancelledChooser() {
        val activity = launch()
        val google = activity.findViewById<View>(R.id.btn_google_signin)
        // Without the terms box ticked, only a toast appears and no chooser is started.
        google.performClick()
        assertEquals("Please agree to the Terms and Conditions", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity.findViewById<CheckBox>(R.id.cb_terms).isChecked = true
        google.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled chooser must show error code 12501 in the error text.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, Intent())
        waitFor { activity.text(R.id.tv_error) == "Google Sign-In failed: error code 12501" }

        google.performClick()
        // The email varies with the activity instance, so repeated runs against a server left
        // running don't reuse an address.
        val email = "grace-${System.identityHashCode(activity)}@example.test"
        // A successful result carries the token built above. The dashboard name and the stored
        // email must come from its payload.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("idToken", googleIdToken(email, "Grace Door")))
        waitFor { activity.onDashboard() }
        assertEquals("Welcome, Grace Door!", activity.text(R.id.tv_welcome))
        assertEquals(email, PrefsManager(activity).userEmail)
    }

    @Test
    fun storedSessionOpensTheDashboardUntilTheServerRejectsIt() {
        val account = StandIn.signUp("Bo Keeper")
        val prefs = PrefsManager(RuntimeEnvironment.getApplication())
        prefs.sessionToken = account.token
        prefs.userId = account.id
        prefs.userName = account.name
        prefs.userEmail = account.email
        // The dashboard shows at launch with no wait, from the stored prefs alone, while the code
        // arrives later from the server.
        val restored = launch()
        assertTrue(restored.onDashboard())
        assertEquals("Welcome, Bo Keeper!", restored.text(R.id.tv_welcome))
        waitFor { restored.text(R.id.tv_permanent_code) == account.code }
        assertTrue(prefs.isLoggedIn())

        // With a token the server refuses, the screen must return to sign-in once the server
        // answers, and the stored session must be cleared.
        prefs.sessionToken = "expired-token"
        val rejected = launch()
        waitFor { !rejected.onDashboard() }
        assertFalse(prefs.isLoggedIn())
    }
}
