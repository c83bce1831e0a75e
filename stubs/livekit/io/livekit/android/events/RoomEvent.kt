// Stand-in for the LiveKit Android SDK's room events (stubs/livekit).
package io.livekit.android.events

import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow

class EventListenable {
    val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
}

/**
 * These events carry no room or participant, unlike the SDK's, which include both.
 */
sealed class RoomEvent {
    class TrackSubscribed(val track: Track) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    object ParticipantConnected : RoomEvent()
    object ParticipantDisconnected : RoomEvent()
    object Connected : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    object FailedToConnect : RoomEvent()
    object Disconnected : RoomEvent()
}
