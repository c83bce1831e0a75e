// Stand-in for the LiveKit Android SDK's audio handler (stubs/livekit): audio focus and mode only.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

class AudioSwitchHandler(context: Context) {
    var manageAudioFocus = true
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var focusMode = AudioManager.AUDIOFOCUS_GAIN
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null

    fun start() {
        if (manageAudioFocus && focus == null) {
            focus = AudioFocusRequest.Builder(focusMode).build().also { audioManager.requestAudioFocus(it) }
        }
        audioManager.mode = audioMode
    }

    fun stop() {
        focus?.let { audioManager.abandonAudioFocusRequest(it) }
        focus = null
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
