/*
 * The homeowner dashboard in MainActivity, signed in against the stand-in server: the code and its
 * QR link, copy, recent activity with its limit, throttle and errors, live lines from the socket,
 * voice note playback, clear, online status, language, tutorial and logout, after which the next
 * account sees only its own activity.
 */
package com.talrovel.intercom

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.talrovel.intercom.api.ApiClient
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Every test runs with a new homeowner account whose session is already stored, so MainActivity
 * opens straight on the dashboard. Each account has its own random email, so no test sees another
 * test's activity.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Set anew before each test. signUp gives every account a random email, so its recent activity
     * starts empty.
     */
    private lateinit var account: StandIn.Account

    @Before
    fun signedIn() {
        // Returns at once when the server already answers, so only the first test of a run waits
        // for start-up.
        StandIn.start()
        account = StandIn.signUp("Ada Home")
        // Written before any activity is built, so the launch finds a stored session and opens on
        // the dashboard.
        account.storeSession()
        // Gives every MediaPlayer data source a 1000 ms clip that prepares with no delay, which
        // ShadowMediaPlayer needs before playback can go on. The 1000 ms is why a note that is
        // playing has finished two clock seconds later.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * SocketManager keeps one socket for the whole process, so a connection made by one test's
     * service would otherwise stay up into the next test.
     */
    @After
    fun disconnect() = SocketManager.disconnect()

    /**
     * setup() takes the activity through create, start and resume to visible, so whatever
     * MainActivity starts on resume has already begun when this returns.
     */
    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Only LinearLayout children count as rows, and anything else in the list is skipped. A row
     * holds its text first and, for entries with audio, a play button second.
     */
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.ll_recent_activity).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<LinearLayout>()
    }

    /**
     * Returns the text of each row, top first. The ordering tests show that the newest entries sit
     * at the top.
     */
    private fun MainActivity.lines() = rows().map { (it.getChildAt(0) as TextView).text.toString() }

    /**
     * Throws if that row has no button, so the tests call it only on rows with audio.
     */
    private fun MainActivity.playButton(line: Int) = rows()[line].getChildAt(1) as Button

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Visitor.send blocks until the server acknowledges each event, so every event is stored, in
     * order, before the visitor's socket is closed.
     */
    private fun visitor(events: Visitor.() -> Unit) = Visitor(account.code).apply(events).close()

    /** The throttle reads the wall clock, which Robolectric doesn't move: the last fetch is moved back instead. */
    private fun MainActivity.fetchedSecondsAgo(seconds: Long) = MainActivity::class.java.getDeclaredField("lastFetchTime")
        .apply { isAccessible = true }.let { it.setLong(this, it.getLong(this) - seconds * 1000) }

    @Test
    fun showsTheCodeAndTheQrOfTheVisitorLinkAndCopiesTheCode() {
        val activity = open().get()
        // The code arrives from the server after launch, so the test waits for it before it checks
        // the rest.
        waitFor { activity.text(R.id.tv_permanent_code) == account.code }
        assertEquals("Welcome, Ada Home!", activity.text(R.id.tv_welcome))
        assertEquals(account.email, activity.text(R.id.tv_email_display))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.qr_container).visibility)
        // The QR image is read back from the ImageView. The cast fails if the view holds anything
        // but a bitmap drawable.
        val qr = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        // Decoding the picture shows that the QR holds the visitor page link, with this account's
        // code as the homeowner parameter.
        assertEquals("${StandIn.url}/visitor.html?homeowner=${account.code}", decode(qr))

        // Copying puts the bare code, not the link, on the clipboard and confirms it with a toast.
        activity.findViewById<View>(R.id.btn_copy_code).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(account.code, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("✅ Code copied!", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Reads the bitmap's ARGB pixels row by row into one array, with a stride equal to the width.
     * It then turns them into luminance, binarises them and decodes. QRCodeReader throws when it
     * finds no code, which fails the test.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * Nine events are sent and the list shows the newest eight. Newest first they are the
     * recording, the ring, the voice note, then Parcel 5, 4, 3, 2 and 1, so Parcel 0 falls off.
     * Each type has its own label, and only the recording and the voice note carry a play button.
     */
    @Test
    fun recentActivityIsLabelledByTypeLimitedToEightAndThrottled() {
        visitor {
            repeat(6) { send("drop-off", JSONObject().put("option", "Parcel $it")) }
            send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 4))
            send("ring")
            send("call-recording", JSONObject().put("audioData", "T2dnUw==").put("duration", 9))
        }
        val controller = open()
        val activity = controller.get()
        waitFor { activity.lines().size == 8 }
        val lines = activity.lines()
        // A fetched line ends with its time in parentheses: a word, two digits, a comma and hh:mm,
        // as the regex requires.
        assertTrue(lines[0], lines[0].matches(Regex("• ⏺️ Rec: Incoming \\(\\w+ \\d\\d, \\d\\d:\\d\\d\\)")))
        assertTrue(lines[1], lines[1].startsWith("• 📞 Call: Incoming ("))
        assertTrue(lines[2], lines[2].startsWith("• 🎙️ Voice: 4s ("))
        assertTrue(lines[3], lines[3].startsWith("• 💬 Msg: Parcel 5 ("))
        assertTrue(lines[7], lines[7].startsWith("• 💬 Msg: Parcel 1 ("))
        // These are the indices of rows that have a second child: only the recording (0) and the
        // voice note (2).
        assertEquals(listOf(0, 2), activity.rows().indices.filter { activity.rows()[it].childCount == 2 })

        // A new drop-off is stored on the server, but the screen must not show it until the
        // throttle allows another fetch.
        visitor { send("drop-off", JSONObject().put("option", "Flowers")) }
        // Moves the last fetch 10 s back. The resume below must then skip the fetch, so Rec stays
        // on top.
        activity.fetchedSecondsAgo(10)
        controller.pause().resume()
        // Gives real time for any request started on resume to come back, then one clock second
        // for posted updates to run. Only after both is the unchanged top line meaningful.
        Thread.sleep(500)
        idleSeconds(1)
        assertTrue(activity.lines()[0].startsWith("• ⏺️ Rec"))
        // The two moves add up, so the last fetch is now about 31 s back. This resume must fetch
        // and bring Flowers to the top, which puts the throttle window between those two ages.
        activity.fetchedSecondsAgo(21)
        controller.pause().resume()
        waitFor { activity.lines()[0].startsWith("• 💬 Msg: Flowers (") }
    }

    @Test
    fun activityErrorsShowALineOrAToast() {
        // The server refuses this token, so both a toast and a single error row in the list are
        // expected.
        PrefsManager(RuntimeEnvironment.getApplication()).sessionToken = "expired-token"
        val refused = open().get()
        waitFor { ShadowToast.getTextOfLatestToast() == "Refresh failed: Not authenticated" }
        assertEquals(listOf("❌ Error: Not authenticated"), refused.lines())

        // Restores the real session, so this second screen loads normally before its client is
        // swapped.
        account.storeSession()
        val controller = open()
        val activity = controller.get()
        // Replaces the private api field, so later fetches go to an address the test expects to
        // refuse connections.
        MainActivity::class.java.getDeclaredField("api").apply { isAccessible = true }
            .set(activity, ApiClient("http://127.0.0.1:9"))
        // Moving the fetch 31 s back clears the throttle. The resume then fetches through the
        // swapped client, and only the no-connection line is left.
        activity.fetchedSecondsAgo(31)
        controller.pause().resume()
        waitFor { activity.lines() == listOf("⚠️ Could not load activity (no connection)") }
    }

    @Test
    fun liveEventsAddLinesAtTheTopKeepingEight() {
        val activity = open().get()
        // An enabled clear button is taken as the sign that the first load has finished, before
        // any live event is sent.
        waitFor { activity.findViewById<View>(R.id.btn_clear_activity).isEnabled }
        // Live lines need the socket, which comes up only once the service MainActivity asked for
        // is running.
        StandIn.startedService()
        waitFor { SocketManager.isConnected() }
        // Nine live events are sent: one voice note, then Box 0 to Box 7. Each new line goes on
        // top and the list keeps eight. So Box 7 ends on top, Box 0 at the bottom, and the voice
        // note is dropped.
        visitor {
            send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 3))
            repeat(8) { send("drop-off", JSONObject().put("option", "Box $it")) }
        }
        waitFor { activity.lines().firstOrNull()?.startsWith("• 📦 Delivery: Box 7 (") == true }
        val lines = activity.lines()
        assertEquals(8, lines.size)
        // A live line uses the Delivery label and shows only hh:mm, unlike the longer time on
        // fetched lines.
        assertTrue(lines[7], lines[7].matches(Regex("• 📦 Delivery: Box 0 \\(\\d\\d:\\d\\d\\)")))

        visitor { send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 5)) }
        waitFor { activity.lines()[0].startsWith("• 🎙️ Voice Note (5s) (") }
        // A live voice note gets a play button as well.
        assertEquals(2, activity.rows()[0].childCount)
    }

    @Test
    fun aReopenedScreenLeavesTheServiceItsNotifications() {
        // This first screen is opened only so that a service start is requested. The second
        // screen, opened after the socket is up, must still get live lines while a notification
        // with the duration in its title is posted.
        open()
        StandIn.startedService()
        waitFor { SocketManager.isConnected() }
        val activity = open().get()
        waitFor { activity.findViewById<View>(R.id.btn_clear_activity).isEnabled }
        visitor { send("voice-note", JSONObject().put("audioData", "T2dnUw==").put("duration", 6)) }
        waitFor { activity.lines().firstOrNull()?.startsWith("• 🎙️ Voice Note (6s) (") == true }
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        waitFor { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "🎙️ New Voice Note (6s)" } }
    }

    /**
     * The first note comes with the fetched activity and carries its audio inline. The second
     * arrives live, and its audio is fetched when Play is pressed. The test checks each cached
     * file's suffix and bytes, not how the app chose them.
     */
    @Test
    fun voiceNotesPlayInlineOrFetchedAndStop() {
        val inline = byteArrayOf(0x4F, 0x67, 0x67, 0x53, 1, 2)
        visitor { send("voice-note", JSONObject().put("audioData", "T2dnUwEC").put("duration", 2)) }
        val activity = open().get()
        waitFor { activity.rows().size == 1 }
        activity.playButton(0).performClick()
        // For inline audio the button turns to Stop at once, and a second click turns it back to
        // Play.
        assertEquals("Stop", activity.playButton(0).text)
        waitFor { activity.cacheDir.listFiles()!!.any { it.name.endsWith(".ogg") && it.readBytes().contentEquals(inline) } }
        activity.playButton(0).performClick()
        assertEquals("Play", activity.playButton(0).text)

        StandIn.startedService()
        waitFor { SocketManager.isConnected() }
        val fetched = byteArrayOf(0, 0, 0, 0x20, 0x66, 0x74, 0x79, 0x70)
        visitor { send("voice-note", JSONObject().put("audioData", "AAAAIGZ0eXA=").put("duration", 1)) }
        // The live note goes on top of the fetched one, which gives two rows.
        waitFor { activity.lines().size == 2 }
        activity.playButton(0).performClick()
        waitFor { activity.cacheDir.listFiles()!!.any { it.name.endsWith(".mp4") && it.readBytes().contentEquals(fetched) } }
        // For fetched audio, Stop appears only after the download, hence the wait.
        waitFor { activity.playButton(0).text == "Stop" }
        // The clip set up before each test lasts 1000 ms, so two clock seconds let playback end
        // and the button return to Play on its own.
        idleSeconds(2)
        assertEquals("Play", activity.playButton(0).text)
    }

    /**
     * Clear must empty the server's list and the screen alike. The toast, the no-activity text and
     * a fresh API read all have to agree.
     */
    @Test
    fun clearEmptiesTheServerThenTheList() {
        visitor { send("ring") }
        val activity = open().get()
        waitFor { activity.lines().size == 1 }
        activity.findViewById<View>(R.id.btn_clear_activity).performClick()
        waitFor { activity.lines().isEmpty() }
        assertEquals("Activity cleared", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_no_activity).visibility)
        assertTrue(runBlocking { ApiClient(ApiClient.BASE_URL).getActivity(account.token) }.activities.isEmpty())
    }

    @Test
    fun statusTurnsOnlineOnceTheSocketIsUp() {
        // This screen is resumed twice and destroyed before the socket connects. It must still
        // read Connecting after the socket is up, while the screen that is still open turns
        // Online.
        val closed = open().apply { pause().resume() }.pause().stop().destroy().get()
        val activity = open().get()
        assertEquals("🔴 Connecting...", activity.text(R.id.status_indicator))
        StandIn.startedService()
        waitFor { SocketManager.isConnected() }
        // The test gives two clock seconds of looper time after the connect before it expects
        // Online.
        idleSeconds(2)
        assertEquals("🟢 Online", activity.text(R.id.status_indicator))
        assertEquals("🔴 Connecting...", closed.text(R.id.status_indicator))
    }

    @Test
    fun languagePickerSetsTheAppLocale() {
        val activity = open().get()
        activity.findViewById<View>(R.id.btn_language).performClick()
        val picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The picker offers nine languages. Clicking the last one (index 8) must set the app-wide
        // locale list to the single tag sw.
        assertEquals(9, picker.items.size)
        picker.clickOnItem(8)
        assertEquals("sw", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun tutorialOpensTheVideoLink() {
        val activity = open().get()
        activity.findViewById<View>(R.id.btn_watch_tutorial).performClick()
        // The tutorial opens through an ACTION_VIEW intent carrying the video link. Robolectric
        // records the intent instead of launching it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://youtu.be/XRAiEIewsRc", opened.dataString)
    }

    @Test
    fun logoutStopsTheServiceClearsTheSessionAndShowsSignIn() {
        // A ring leaves one row for the first account, so the end of the test can show that the
        // row has gone.
        visitor { send("ring") }
        val activity = open().get()
        waitFor { activity.lines().size == 1 }
        activity.findViewById<View>(R.id.btn_logout).performClick()
        // Logout must ask for CallListenerService to stop, and Robolectric records that request.
        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(CallListenerService::class.java.name, stopped.component!!.className)
        assertFalse(PrefsManager(activity).isLoggedIn())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.auth_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.homeowner_container).visibility)

        // A second account with its own drop-off signs in on the same screen. The list must then
        // hold that single line, with nothing of the first account's ring.
        val next = StandIn.signUp("Bo Keeper")
        Visitor(next.code).apply { send("drop-off", JSONObject().put("option", "Parcel for Bo")) }.close()
        // secret1 is the default password that signUp gives.
        activity.emailLogin(next.email, "secret1", terms = true)
        waitFor { activity.lines().singleOrNull()?.startsWith("• 💬 Msg: Parcel for Bo (") == true }
    }
}
