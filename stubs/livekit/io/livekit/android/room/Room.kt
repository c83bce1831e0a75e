// Stand-in for the LiveKit Android SDK's Room (stubs/livekit): joins a room of stubs/server/MeetServer
// over plain HTTP, one event a line, and turns the lines into RoomEvents. No media crosses it.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Room(context: Context) {
    val events = EventListenable()
    /** Remote identity -> its tracks by kind (audio, screen). */
    val remoteParticipants: MutableMap<String, MutableMap<String, Track>> = ConcurrentHashMap()
    val localParticipant = LocalParticipant(context, this)
    val audioHandler = AudioSwitchHandler(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var url = ""
    private var token = ""
    @Volatile private var stream: HttpURLConnection? = null
    @Volatile private var left = false

    /** Returns once the server says `joined`; a refusal emits FailedToConnect and throws its message. */
    suspend fun connect(url: String, token: String) {
        this.url = url.trimEnd('/')
        this.token = token
        left = false
        val lines = try {
            withContext(Dispatchers.IO) { open() }
        } catch (e: IOException) {
            emit(RoomEvent.FailedToConnect)
            throw e
        }
        emit(RoomEvent.Connected)
        scope.launch { follow(lines) }
    }

    fun disconnect() {
        left = true
        audioHandler.stop()
        localParticipant.stopScreen()
        remoteParticipants.keys.forEach { handle("participant_disconnected $it") }
        emit(RoomEvent.Disconnected)
        scope.launch {
            runCatching { post("leave") }
            stream?.disconnect()
        }
    }

    /**
     * This only calls the renderer's empty init, so nothing is drawn; the SDK initialises the
     * renderer with the room's EGL context.
     */
    fun initVideoRenderer(renderer: SurfaceViewRenderer) = renderer.init()

    internal fun post(path: String, query: String = "") {
        val c = request("/rtc/$path", query)
        c.requestMethod = "POST"
        check(c)
    }

    private fun request(path: String, query: String = "") =
        URL("$url$path?access_token=${URLEncoder.encode(token, "UTF-8")}$query").openConnection() as HttpURLConnection

    private fun check(c: HttpURLConnection) {
        if (c.responseCode / 100 != 2) {
            throw IOException(c.errorStream?.bufferedReader()?.readText() ?: "HTTP ${c.responseCode}")
        }
    }

    private fun open(): BufferedReader {
        val c = request("/rtc")
        c.readTimeout = 6000 // the server pings every 2 s
        check(c)
        stream = c
        val lines = c.inputStream.bufferedReader()
        while (!handle(lines.readLine() ?: throw IOException("stream closed"))) {}
        return lines
    }

    /** Reads the live stream; when it breaks, tries again a few times a second apart with the same token. */
    private suspend fun follow(first: BufferedReader) {
        var lines = first
        while (true) {
            try { while (true) handle(lines.readLine() ?: break) } catch (_: IOException) {}
            if (left) return
            emit(RoomEvent.Reconnecting)
            remoteParticipants.keys.forEach { handle("participant_disconnected $it") }
            lines = reopen() ?: break
            emit(RoomEvent.Reconnected)
        }
        if (left) return
        left = true
        audioHandler.stop()
        emit(RoomEvent.Disconnected)
    }

    private suspend fun reopen(): BufferedReader? {
        repeat(3) {
            delay(1000)
            if (left) return null
            try { return open() } catch (_: IOException) {}
        }
        return null
    }

    /** Applies one line of the stream; true for `joined`. */
    private fun handle(line: String): Boolean {
        val p = line.split(' ') + "" + ""
        val id = p[1]
        when (p[0]) {
            "joined" -> return true
            "participant_connected" ->
                if (remoteParticipants.putIfAbsent(id, ConcurrentHashMap()) == null) emit(RoomEvent.ParticipantConnected)
            "participant_disconnected" -> remoteParticipants.remove(id)?.let { tracks ->
                tracks.values.forEach { emit(RoomEvent.TrackUnsubscribed(it)) }
                emit(RoomEvent.ParticipantDisconnected)
            }
            "track_published" -> remoteParticipants[id]?.let { tracks ->
                if (p[2] !in tracks) {
                    val track = if (p[2] == "screen") VideoTrack() else AudioTrack()
                    tracks[p[2]] = track
                    emit(RoomEvent.TrackSubscribed(track))
                }
            }
            "track_unpublished" -> remoteParticipants[id]?.remove(p[2])?.let { emit(RoomEvent.TrackUnsubscribed(it)) }
        }
        return false
    }

    private fun emit(event: RoomEvent) {
        events.events.tryEmit(event)
    }
}
