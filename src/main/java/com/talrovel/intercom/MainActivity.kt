/*
 * Runs both sign-in and the homeowner dashboard, switching between two containers with
 * showAuthView and showDashboardView. Email and Google sign-in both wake the server, call
 * ApiClient, store the session in PrefsManager and then open the dashboard. The dashboard
 * subscribes to SocketManager events, fetches recent activity, starts the call service and loads
 * the permanent code and its QR image. Recent activity lives in activityLog, playableNotes and
 * inlineAudioData, all keyed by the exact rendered line, and updateActivityLogUI rebuilds the rows
 * from them. Network calls run in lifecycleScope coroutines, with view changes sent through
 * runOnUiThread.
 */
package com.talrovel.intercom

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import com.talrovel.intercom.api.ApiClient
import com.talrovel.intercom.databinding.ActivityMainBinding
import com.talrovel.intercom.socket.SocketManager
import com.talrovel.intercom.utils.PrefsManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"
    private lateinit var binding: ActivityMainBinding
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var prefs: PrefsManager
    /**
     * Last socket state seen by updateOnlineStatus, so activity reloads only when the state goes
     * from offline to online.
     */
    private var wasOnline = false
    /**
     * Runs updateOnlineStatus's poll, so only one poll is ever pending and onDestroy can drop it.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Epoch millis of the last fetch that passed the throttle; starting at 0 lets the first call
     * always pass the 30-second check.
     */
    private var lastFetchTime: Long = 0L

    private val api = ApiClient(ApiClient.BASE_URL)
    /**
     * Rendered activity lines in display order, newest first for real-time entries; both add paths
     * keep at most 8. Each line's text is also the key into playableNotes and inlineAudioData, so
     * two identical lines share one map entry.
     */
    private val activityLog = mutableListOf<String>()
    /**
     * Line text to noteId; a line with an entry gets a Play button, and addActivityLog scans the
     * values to skip a noteId already shown.
     */
    private val playableNotes = mutableMapOf<String, String>()
    /**
     * Filled only by loadRecentActivity when the server sends audio inline; playVoiceNote prefers
     * it over a network fetch.
     */
    private val inlineAudioData = mutableMapOf<String, Pair<String, String>>() // log → (base64, mimeType)
    /**
     * At most one player exists; every new playback calls stopAudio first, which releases the old
     * one.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Line whose row shows Stop; it is set before audio is ready, so the row switches as soon as
     * Play is tapped.
     */
    private var playingLogMessage: String? = null

    /**
     * Reads the Google sign-in result: getResult throws ApiException on failure, and its status
     * code is shown; a missing ID token is reported separately, and only a present token reaches
     * performGoogleAuth.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)
            val idToken = account?.idToken
            if (idToken != null) {
                performGoogleAuth(idToken)
            } else {
                showError("Google Sign-In failed: No ID Token returned")
            }
        } catch (e: ApiException) {
            showError("Google Sign-In failed: error code ${e.statusCode}")
        }
    }

    /**
     * Results are ignored; the call service starts whether or not the user grants these
     * permissions.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be set before the isLoggedIn check below; the listeners set up next also read it
        // when clicked.
        prefs = PrefsManager(this)

        // Runs before the homeowner listeners because logout and performGoogleAuth use
        // googleSignInClient.
        setupGoogleSignIn()
        setupHomeownerUIListeners()

        // A stored session opens the dashboard at once, while verifyExistingSession checks it in
        // the background and may return to the auth view.
        if (prefs.isLoggedIn()) {
            showDashboardView()
            verifyExistingSession()
        } else {
            showAuthView()
        }
    }

    /**
     * Builds the Google client to request an ID token for the server-side client ID plus email and
     * profile, and wires both login buttons.
     */
    private fun setupGoogleSignIn() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .requestProfile()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, options)

        binding.btnGoogleSignin.setOnClickListener {
            // The terms checkbox gates Google sign-in here and email login inside
            // handleEmailLogin.
            if (!binding.cbTerms.isChecked) {
                Toast.makeText(this, "Please agree to the Terms and Conditions", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            signInLauncher.launch(googleSignInClient.signInIntent)
        }

        binding.btnEmailLogin.setOnClickListener {
            handleEmailLogin()
        }
    }

    /**
     * Checks run in order: empty fields first, then the terms box; only then does the network
     * sequence start.
     */
    private fun handleEmailLogin() {
        val email = binding.etEmail.text.toString().trim()
        val password = binding.etPassword.text.toString().trim()

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter email and password", Toast.LENGTH_SHORT).show()
            return
        }
        if (!binding.cbTerms.isChecked) {
            Toast.makeText(this, "Please agree to the Terms and Conditions", Toast.LENGTH_SHORT).show()
            return
        }

        // setLoading(true) hides tvError, so it runs before showLoadingMessage, which reuses that
        // same view for progress text.
        setLoading(true)
        showLoadingMessage("Connecting to server...")
        lifecycleScope.launch {
            try {
                // The server is woken before login so the login call is not the one that meets a
                // cold start.
                api.wakeServer()
                showLoadingMessage("Logging in...")
                val resp = api.login(email, password)

                // Success also needs a user object; the session token is then asserted non-null,
                // while a missing name or email is stored as null, as on the Google path.
                if (resp.success && resp.user != null) {
                    saveSession(resp.sessionToken!!, resp.user.id, resp.user.name, resp.user.email)
                    showDashboardView()
                    updateOnlineStatus()
                } else {
                    showError(resp.error ?: "Incorrect email or password")
                }
            } catch (e: IOException) {
                // Maps errors by substring of the exception message: one containing "503" gives
                // the startup notice, one containing "401" gives the wrong-credentials text, and
                // anything else is treated as no connection.
                val msg = e.message ?: ""
                if (msg.contains("503")) {
                    showError("Server is starting up. Please try again in 30 seconds.")
                } else if (msg.contains("401")) {
                    showError("Incorrect email or password")
                } else {
                    showError("Cannot connect. Check your internet connection.")
                }
            } catch (e: Exception) {
                showError("Cannot connect. Check your internet connection.")
            } finally {
                // Runs on every outcome, so the login buttons are always re-enabled.
                setLoading(false)
            }
        }
    }

    /**
     * Progress text shares tvError with showError, so a later error replaces it in the same place.
     */
    private fun showLoadingMessage(msg: String) = runOnUiThread {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
    }

    /**
     * Collects only permissions not yet granted: notifications on API 33 (TIRAMISU) and up,
     * microphone on all versions; nothing is launched when the list is empty.
     */
    private fun requestPermissionsIfNeeded() {
        val toRequest = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                toRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            toRequest.add(Manifest.permission.RECORD_AUDIO)
        if (toRequest.isNotEmpty()) permissionsLauncher.launch(toRequest.toTypedArray())
    }

    /**
     * The permission request is not awaited; the service starts right after the dialog is
     * launched.
     */
    private fun startCallService() {
        requestPermissionsIfNeeded()
        BootReceiver.startService(this)
    }

    private fun stopCallService() {
        // Stops CallListenerService by class, the counterpart of BootReceiver.startService.
        stopService(Intent(this, CallListenerService::class.java))
    }

    private fun setupHomeownerUIListeners() {
        binding.btnLanguage.setOnClickListener {
            showLanguagePicker()
        }

        // Logout stops the service, signs out of Google, wipes prefs and this user's activity
        // lines, and lifts the throttle so the next sign-in fetches its own, before showing the
        // auth view.
        binding.btnLogout.setOnClickListener {
            stopCallService()
            googleSignInClient.signOut()
            prefs.clear()
            activityLog.clear(); playableNotes.clear(); inlineAudioData.clear()
            lastFetchTime = 0L
            showAuthView()
        }

        binding.btnCopyCode.setOnClickListener {
            // Copies whatever tvPermanentCode shows, which includes the fallback text
            // loadDashboard writes on failure.
            val code = binding.tvPermanentCode.text.toString()
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("code", code))
            Toast.makeText(this, "✅ Code copied!", Toast.LENGTH_SHORT).show()
        }

        binding.btnClearActivity.setOnClickListener { clearActivityLog() }

        binding.btnWatchTutorial.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://youtu.be/XRAiEIewsRc")))
        }
    }

    /**
     * Without a session token nothing happens; local lists and inline audio are cleared only after
     * the server confirms, so a failed call leaves the list unchanged.
     */
    private fun clearActivityLog() {
        val token = prefs.sessionToken ?: return
        lifecycleScope.launch {
            try {
                val resp = api.clearActivity(token)
                if (resp.success) {
                    runOnUiThread {
                        activityLog.clear()
                        playableNotes.clear()
                        inlineAudioData.clear()
                        updateActivityLogUI()
                        Toast.makeText(this@MainActivity, "Activity cleared", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Clear error: ${e.message}")
                Toast.makeText(this@MainActivity, "Failed to clear", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adds a real-time event. An event whose noteId is already shown is dropped. The new line goes
     * to index 0 with an HH:mm time, and with 8 lines already present the oldest is removed,
     * keeping the count at 8.
     */
    private fun addActivityLog(message: String, noteId: String? = null) {
        if (noteId != null && playableNotes.values.contains(noteId)) return
        val time = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
        val entry = "• $message ($time)"
        activityLog.add(0, entry)
        if (noteId != null) playableNotes[entry] = noteId
        if (activityLog.size > 8) activityLog.removeAt(activityLog.size - 1)
        updateActivityLogUI()
    }

    /**
     * Fetches the server's activity list unless throttled: without force, a call within 30000 ms
     * of the last accepted fetch returns early. After a fetch at 0 s, a call at 10 s is skipped
     * and one at 31 s runs. lastFetchTime is set before the request, so failed fetches count
     * toward the throttle.
     */
    private fun loadRecentActivity(force: Boolean = false) {
        val token = prefs.sessionToken
        if (token.isNullOrEmpty()) {
            Log.w(TAG, "Cannot load activity: No session token")
            return
        }
        
        val now = System.currentTimeMillis()
        if (!force && (now - lastFetchTime) < 30000) {
            Log.d(TAG, "Skipping fetch: Throttled (last fetch was ${now - lastFetchTime}ms ago)")
            return
        }
        lastFetchTime = now

        // Clear is disabled while the fetch runs; every outcome below turns it back on.
        runOnUiThread {
            binding.btnClearActivity.isEnabled = false
        }

        lifecycleScope.launch {
            try {
                Log.d(TAG, "Fetching activity from server...")
                val resp = api.getActivity(token)
                if (resp.success) {
                    Log.d(TAG, "Successfully fetched ${resp.activities.size} activity items")
                    runOnUiThread {
                        // Server data replaces the local lines; server order is kept and only the
                        // first 8 items are used.
                        activityLog.clear()
                        playableNotes.clear()
                        val fmt = java.text.SimpleDateFormat("MMM dd, HH:mm", java.util.Locale.getDefault())
                        if (resp.activities.isEmpty()) {
                            Log.d(TAG, "No activity found on server")
                        }
                        resp.activities.take(8).forEach { item ->
                            val timeMillis = try {
                                // createdAt may be a number used directly as epoch millis, or an
                                // ISO string with milliseconds and a trailing Z parsed as UTC. Any
                                // other form, or a parse failure, falls back to the current time.
                                if (item.createdAt.isJsonPrimitive && item.createdAt.asJsonPrimitive.isNumber) {
                                    item.createdAt.asLong
                                } else {
                                    val s = item.createdAt.asString
                                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                                    sdf.timeZone = java.util.TimeZone.getTimeZone("UTC") // Server returns ISO UTC
                                    sdf.parse(s)?.time ?: System.currentTimeMillis()
                                }
                            } catch (e: Exception) {
                                System.currentTimeMillis()
                            }
                            val timeStr = fmt.format(java.util.Date(timeMillis))
                            // Any type not listed, including voice_note, gets the voice label.
                            val typeIcon = when(item.type) {
                                "message" -> "💬 Msg"
                                "call" -> "📞 Call"
                                "call_recording" -> "⏺️ Rec"
                                else -> "🎙️ Voice"
                            }
                            // Text wins when present; a voice_note without text shows its
                            // duration, so a duration of 12 becomes "12s", and other types show
                            // "Incoming".
                            val content = item.text ?: if(item.type == "voice_note") "${item.duration}s" else "Incoming"
                            val msg = "• $typeIcon: $content ($timeStr)"
                            activityLog.add(msg)
                            
                            // Only items marked hasAudio get a Play button; inline audio is kept
                            // too when sent, with the MIME type defaulting to audio/webm.
                            if (item.hasAudio) {
                                playableNotes[msg] = item.noteId
                                if (item.audioData != null) {
                                    val mimeType = item.audioMimeType ?: "audio/webm"
                                    inlineAudioData[msg] = Pair(item.audioData, mimeType)
                                }
                            }
                        }
                        updateActivityLogUI()
                        binding.btnClearActivity.isEnabled = true
                    }
                } else {
                    // A server-reported failure replaces the list with a single error line and
                    // also shows a toast.
                    val errorMsg = resp.error ?: "Unknown error"
                    Log.e(TAG, "Failed to fetch activity: $errorMsg")
                    
                    runOnUiThread {
                        activityLog.clear()
                        activityLog.add("❌ Error: $errorMsg")
                        updateActivityLogUI()
                        binding.btnClearActivity.isEnabled = true
                        
                        Toast.makeText(this@MainActivity, "Refresh failed: $errorMsg", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: IOException) {
                val msg = e.message ?: ""
                Log.e(TAG, "Error fetching activity: $msg")
                runOnUiThread {
                    // Maps by substring: "429" or "Too many" means busy, and "401" means an
                    // expired session. The existing list is kept with a toast, and a warning line
                    // is added only when the list is empty.
                    val friendlyMsg = when {
                        msg.contains("429") || msg.contains("Too many") -> "Server busy, try again shortly"
                        msg.contains("401") -> "Session expired, please log in again"
                        else -> "Could not load activity (no connection)"
                    }
                    if (activityLog.isEmpty()) {
                        activityLog.add("⚠️ $friendlyMsg")
                        updateActivityLogUI()
                    } else {
                        Toast.makeText(this@MainActivity, friendlyMsg, Toast.LENGTH_SHORT).show()
                    }
                    binding.btnClearActivity.isEnabled = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error fetching activity: ${e.message}")
                runOnUiThread {
                    if (activityLog.isEmpty()) {
                        activityLog.add("⚠️ Could not load activity")
                        updateActivityLogUI()
                    }
                    binding.btnClearActivity.isEnabled = true
                }
            }
        }
    }

    /**
     * Rebuilds every row from activityLog on each call, so it must run on the UI thread.
     * tvNoActivity is re-added into llRecentActivity after removeAllViews, so that view has to
     * live in this layout.
     */
    private fun updateActivityLogUI() {
        binding.tvNoActivity.visibility = if (activityLog.isEmpty()) View.VISIBLE else View.GONE
        binding.llRecentActivity.removeAllViews()
        if (activityLog.isEmpty()) {
            binding.llRecentActivity.addView(binding.tvNoActivity)
            return
        }
        activityLog.forEach { message ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 12, 0, 12)
            }
            val tvMessage = TextView(this).apply {
                text = message
                textSize = 14f
                setTextColor(Color.WHITE)
                // Zero width with weight 1 lets the text take all width left over after the
                // optional button.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            row.addView(tvMessage)
            val noteId = playableNotes[message]
            if (noteId != null) {
                // Captured when the row is built; each change to playingLogMessage calls this
                // method again, so the value stays current.
                val isPlaying = (playingLogMessage == message)
                val btnPlay = Button(this).apply {
                    text = if (isPlaying) "Stop" else "Play"
                    textSize = 12f
                    isAllCaps = false
                    setBackgroundColor(if (isPlaying) Color.RED else Color.parseColor("#4A90E2"))
                    setTextColor(Color.WHITE)
                    // Height 32 dp and margin 8 dp are scaled by density; at density 2.0 that
                    // gives 64 px and 16 px.
                    val lp = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (32 * resources.displayMetrics.density).toInt()
                    )
                    lp.marginStart = (8 * resources.displayMetrics.density).toInt()
                    layoutParams = lp
                    setOnClickListener { if (isPlaying) stopAudio() else playVoiceNote(message, noteId) }
                }
                row.addView(btnPlay)
            }
            binding.llRecentActivity.addView(row)
        }
    }

    /**
     * Stops any playback, marks this line and re-renders so its row shows Stop. Inline base64
     * audio is played directly; otherwise the audio is fetched with the session token, or an empty
     * string when there is none. A failed fetch clears the marker and restores the Play button.
     */
    private fun playVoiceNote(logMessage: String, noteId: String) {
        stopAudio()
        playingLogMessage = logMessage
        updateActivityLogUI()

        val inline = inlineAudioData[logMessage]
        if (inline != null) {
            Log.d(TAG, "▶️ Playing inline audio (${inline.second})")
            playFromBase64(logMessage, inline.first, inline.second)
            return
        }

        lifecycleScope.launch {
            try {
                val token = prefs.sessionToken ?: ""
                val audioBytes = api.fetchVoiceNoteAudio(token, noteId)
                runOnUiThread { playBytes(logMessage, audioBytes) }
            } catch (e: IOException) {
                Log.e(TAG, "❌ Fetch audio failed: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Audio unavailable: ${e.message}", Toast.LENGTH_LONG).show()
                    playingLogMessage = null
                    updateActivityLogUI()
                }
            }
        }
    }

    /**
     * Decoding failures reset the row like playback failures do; mimeType is not used to choose
     * the format here.
     */
    private fun playFromBase64(logMessage: String, base64: String, mimeType: String) {
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            playBytes(logMessage, bytes)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Base64 decode failed: ${e.message}")
            Toast.makeText(this, "Playback error: ${e.message}", Toast.LENGTH_SHORT).show()
            playingLogMessage = null
            updateActivityLogUI()
        }
    }

    /**
     * Writes the bytes to a temp file in cacheDir, in place of the last one, and plays it with an
     * async-prepared MediaPlayer. The file extension is chosen from the leading bytes, with .webm
     * as the default. The size checks keep every index read within the array.
     */
    private fun playBytes(logMessage: String, audioBytes: ByteArray) {
        try {
            // Detect format from magic bytes
            val ext = when {
                audioBytes.size > 3 && audioBytes[0] == 0x4F.toByte() && audioBytes[1] == 0x67.toByte() -> ".ogg"
                audioBytes.size > 7 && audioBytes[4] == 0x66.toByte() && audioBytes[5] == 0x74.toByte() -> ".mp4"
                else -> ".webm"
            }
            Log.d(TAG, "▶️ Playing ${audioBytes.size}b ext=$ext")

            // The earlier notes' files go first (their player was released by stopAudio), so the
            // cache keeps only the note playing.
            cacheDir.listFiles { f -> f.name.startsWith("voicenote") }?.forEach { it.delete() }
            val tempFile = File.createTempFile("voicenote", ext, cacheDir)
            tempFile.writeBytes(audioBytes)

            val player = MediaPlayer()
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            player.setDataSource(tempFile.absolutePath)
            // Playback starts only once preparation finishes; completion goes through stopAudio,
            // which releases the player and resets the row.
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { stopAudio() }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "❌ MediaPlayer error what=$what extra=$extra")
                Toast.makeText(this, "Playback error (code $what)", Toast.LENGTH_SHORT).show()
                playingLogMessage = null
                runOnUiThread { updateActivityLogUI() }
                true
            }
            player.prepareAsync()
            // Stored right after prepareAsync so stopAudio can stop a player that is still
            // preparing.
            mediaPlayer = player
        } catch (e: Exception) {
            Log.e(TAG, "❌ playBytes error: ${e.message}")
            Toast.makeText(this, "Playback error: ${e.message}", Toast.LENGTH_SHORT).show()
            playingLogMessage = null
            updateActivityLogUI()
        }
    }

    /**
     * Does nothing to the player when none exists, but always clears the marker and re-renders;
     * onPause, completion and every new playback call it.
     */
    private fun stopAudio() {
        mediaPlayer?.stop(); mediaPlayer?.release()
        mediaPlayer = null; playingLogMessage = null
        runOnUiThread { updateActivityLogUI() }
    }

    /**
     * The auth and homeowner containers are always shown one at a time.
     */
    private fun showAuthView() {
        binding.authContainer.visibility = View.VISIBLE
        binding.homeownerContainer.visibility = View.GONE
    }

    private fun showDashboardView() {
        binding.authContainer.visibility = View.GONE
        binding.homeownerContainer.visibility = View.VISIBLE
        binding.tvWelcome.text = "Welcome, ${prefs.userName ?: "Homeowner"}!"
        binding.tvEmailDisplay.text = prefs.userEmail ?: ""
        binding.statusIndicator.text = "🔴 Connecting..."
        // This method runs after every login and on a restored session; SocketManager.on replaces
        // only this screen's earlier handlers, so the call service's notification handlers stay.
        // optString returns an empty string for a missing noteId, and that still counts as a note
        // id for duplicate checks and the Play button.
        SocketManager.on("voice-note-received") { data ->
            val noteId = data.optString("noteId")
            val duration = data.optInt("duration", 0)
            Log.d(TAG, "Real-time voice note received: $noteId")
            runOnUiThread { addActivityLog("🎙️ Voice Note (${duration}s)", noteId) }
        }
        SocketManager.on("drop-off-selected") { data ->
            val option = data.optString("option")
            runOnUiThread { addActivityLog("📦 Delivery: $option") }
        }

        // Renders current lines at once, then runs a throttled fetch, starts the call service and
        // loads the code.
        updateActivityLogUI()
        loadRecentActivity(force = false)
        startCallService()
        loadDashboard()
    }

    /**
     * Same flow as email login, but every failure also signs out of the Google client so no
     * account is kept after a failed attempt.
     */
    private fun performGoogleAuth(idToken: String) {
        setLoading(true)
        showLoadingMessage("Connecting to server...")
        lifecycleScope.launch {
            try {
                api.wakeServer()
                showLoadingMessage("Signing in with Google...")
                val resp = api.googleAuth(idToken)
                // Unlike the email path, the token and user are both checked for null before
                // saving.
                if (resp.success && resp.sessionToken != null && resp.user != null) {
                    saveSession(resp.sessionToken, resp.user.id, resp.user.name, resp.user.email)
                    showDashboardView()
                    updateOnlineStatus()
                } else {
                    showError(resp.error ?: "Authentication failed")
                    googleSignInClient.signOut()
                }
            } catch (e: IOException) {
                val msg = e.message ?: ""
                if (msg.contains("503")) showError("Server is starting up — please try again in 30 seconds")
                else showError("Cannot connect to server. Check your internet.")
                googleSignInClient.signOut()
            } catch (e: Exception) {
                showError("Cannot connect to server. Check your internet.")
                googleSignInClient.signOut()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Clears the session only when the server returns no user and an error containing
     * "authenticated"; network and other errors are just logged and the session is kept.
     */
    private fun verifyExistingSession() {
        lifecycleScope.launch {
            try {
                val resp = api.getMe(prefs.sessionToken!!)
                if (resp.user == null && resp.error?.contains("authenticated") == true) {
                    prefs.clear()
                    runOnUiThread { showAuthView() }
                }
            } catch (e: IOException) {
                Log.w(TAG, "Session verify skipped (network): ${e.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Session verify skipped: ${e.message}")
            }
        }
    }

    /**
     * Only the token must be non-null; id, name and email may be stored as null.
     */
    private fun saveSession(token: String, id: String?, name: String?, email: String?) {
        prefs.sessionToken = token
        prefs.userId = id
        prefs.userName = name
        prefs.userEmail = email
    }

    /**
     * Updates the status text and color from SocketManager.isConnected. While offline and logged
     * in, it polls itself every 2000 ms on the main looper, one poll at a time. If the socket
     * connects on the third poll, about 6 s later, the status shows Online and a throttled
     * activity fetch runs.
     */
    private fun updateOnlineStatus() {
        val isOnline = SocketManager.isConnected()
        binding.statusIndicator.text = if (isOnline) "🟢 Online" else "🔴 Connecting..."
        binding.statusIndicator.setTextColor(if (isOnline) Color.GREEN else Color.LTGRAY)
        if (isOnline && !wasOnline) loadRecentActivity(force = false)
        wasOnline = isOnline
        if (!isOnline) {
            if (prefs.isLoggedIn()) {
                statusHandler.removeCallbacksAndMessages(null)
                statusHandler.postDelayed({ updateOnlineStatus() }, 2000)
            }
        }
    }

    /**
     * The code falls back from permanentId to the stored userId, then to an empty string. Without
     * a qrUrl, the visitor link is built from that id. On a failed response or an exception the QR
     * stays hidden and the stored userId or an error text is shown.
     */
    private fun loadDashboard() {
        lifecycleScope.launch {
            try {
                val resp = api.getPermanentCode(prefs.sessionToken ?: "")
                if (resp.success) {
                    val id = resp.permanentId ?: prefs.userId ?: ""
                    val qr = resp.qrUrl ?: "${api.baseUrl}/visitor.html?homeowner=$id"
                    runOnUiThread {
                        binding.tvPermanentCode.text = id
                        generateQrCode(qr)
                        binding.loadingQr.visibility = View.GONE
                        binding.qrContainer.visibility = View.VISIBLE
                    }
                } else throw IOException("Code request failed")
            } catch (e: Exception) {
                runOnUiThread {
                    binding.tvPermanentCode.text = prefs.userId ?: "Error loading code"
                    binding.loadingQr.visibility = View.GONE
                }
            }
        }
    }

    private fun generateQrCode(url: String) {
        try {
            // Encodes the URL as a 600×600 pixel QR bitmap with ZXing's BarcodeEncoder; an
            // encoding failure only shows a toast.
            val bitmap = BarcodeEncoder().encodeBitmap(url, BarcodeFormat.QR_CODE, 600, 600)
            binding.ivQrCode.setImageBitmap(bitmap)
        } catch (e: Exception) {
            Toast.makeText(this, "Failed to generate QR code", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showError(msg: String) = runOnUiThread { binding.tvError.text = msg; binding.tvError.visibility = View.VISIBLE }
    /**
     * Disables both login buttons while a request runs and hides the previous error when one
     * starts.
     */
    private fun setLoading(loading: Boolean) = runOnUiThread {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnGoogleSignin.isEnabled = !loading
        binding.btnEmailLogin.isEnabled = !loading
        if (loading) binding.tvError.visibility = View.GONE
    }

    /**
     * Also runs right after onCreate; the fetch here is not forced, so it is throttled just after
     * showDashboardView's fetch.
     */
    override fun onResume() {
        super.onResume()
        if (prefs.isLoggedIn()) {
            updateOnlineStatus()
            loadRecentActivity(force = false)
        }
    }

    /**
     * Playback stops when the activity is paused.
     */
    override fun onPause() { super.onPause(); stopAudio() }
    /**
     * Releases any player left and stops the status poll when the activity is destroyed.
     */
    override fun onDestroy() { super.onDestroy(); mediaPlayer?.release(); mediaPlayer = null; statusHandler.removeCallbacksAndMessages(null) }

    /**
     * Sets the chosen language as the app-wide locale through
     * AppCompatDelegate.setApplicationLocales.
     */
    private fun showLanguagePicker() {
        val languages = arrayOf(
            "English", "हिंदी (Hindi)", "తెలుగు (Telugu)", "ಕನ್ನಡ (Kannada)",
            "മലയാളം (Malayalam)", "தமிழ் (Tamil)", "العربية (Arabic)",
            "Português", "Kiswahili"
        )
        // Matched to the display names by index, so both arrays must keep the same order and
        // length.
        val languageCodes = arrayOf("en", "hi", "te", "kn", "ml", "ta", "ar", "pt", "sw")
        
        AlertDialog.Builder(this)
            .setTitle("Select Language")
            .setItems(languages) { _, which ->
                val appLocale = LocaleListCompat.forLanguageTags(languageCodes[which])
                AppCompatDelegate.setApplicationLocales(appLocale)
            }
            .show()
    }
}
