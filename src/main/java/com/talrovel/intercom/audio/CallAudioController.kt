/*
 * Sets the phone's audio up for a call and puts it back afterwards. prepareForCall remembers the
 * current audio mode and speakerphone state, takes transient audio focus for voice
 * communication, then switches to MODE_IN_COMMUNICATION on the speaker. release abandons that
 * focus request and restores the remembered mode and speakerphone state; it does nothing unless
 * prepareForCall ran, so calling it twice is harmless.
 */
package com.talrovel.intercom.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

class CallAudioController(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /** Set by prepareForCall and cleared by release; non-null means the call audio is in place. */
    private var focusRequest: AudioFocusRequest? = null
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphone = false

    @Suppress("DEPRECATION")
    fun prepareForCall() {
        previousMode = audioManager.mode
        previousSpeakerphone = audioManager.isSpeakerphoneOn
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build())
            .build()
        audioManager.requestAudioFocus(request)
        focusRequest = request
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true
    }

    @Suppress("DEPRECATION")
    fun release() {
        val request = focusRequest ?: return
        focusRequest = null
        audioManager.abandonAudioFocusRequest(request)
        audioManager.mode = previousMode
        audioManager.isSpeakerphoneOn = previousSpeakerphone
    }
}
