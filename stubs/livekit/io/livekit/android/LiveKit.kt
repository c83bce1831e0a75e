// Stand-in for the LiveKit Android SDK's entry point (stubs/livekit): no media, see stubs/server/MeetServer.java.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

object LiveKit {
    fun create(appContext: Context, options: RoomOptions): Room = Room(appContext)
}

/** Holds what the app passes; the stand-in captures and encodes nothing. */
data class RoomOptions(
    val adaptiveStream: Boolean,
    val dynacast: Boolean,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults,
)
