// Stand-in for the LiveKit Android SDK's local participant and publish options (stubs/livekit): it
// announces the microphone and screen tracks to stubs/server/MeetServer and captures nothing.
package io.livekit.android.room.participant

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalParticipant internal constructor(private val context: Context, private val room: Room) {
    private var screen: ScreenCaptureParams? = null
    private val notifications get() = context.getSystemService(NotificationManager::class.java)

    suspend fun setMicrophoneEnabled(on: Boolean) {
        if (on && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO is not granted")
        }
        publish("audio", on)
    }

    suspend fun setScreenShareEnabled(on: Boolean, params: ScreenCaptureParams? = null) {
        publish("screen", on)
        if (!on) stopScreen() else if (params != null) {
            screen = params
            // This only posts the notification; the SDK shows it from a foreground screen-capture
            // service while capturing.
            notifications.notify(params.notificationId, params.notification)
        }
    }

    internal fun stopScreen() {
        val params = screen ?: return
        screen = null
        notifications.cancel(params.notificationId)
        params.onStop()
    }

    private suspend fun publish(kind: String, on: Boolean) =
        withContext(Dispatchers.IO) { room.post("track", "&kind=$kind&on=$on") }
}

data class AudioTrackPublishDefaults(val audioBitrate: Int, val dtx: Boolean, val red: Boolean, val stereo: Boolean)

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding, val simulcast: Boolean)
