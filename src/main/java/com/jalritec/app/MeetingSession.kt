/*
 * Keeps one process-wide meeting session on top of a LiveKit Room. connect stores the session
 * fields, creates the Room and its event collector once, then connects, turns on the mic and
 * starts audio handling in a coroutine. Room events flow through handleEvent, which updates the
 * state, the participant count and the remote video set, then notifies listeners. end tears the
 * session down, resets the shared fields and reports a reason, while the closing flag blocks a
 * second end for 400 ms. Listeners receive no values; they read the public fields when called.
 */
package com.jalritec.app

import android.content.Context
import android.media.AudioManager
import android.util.Log

import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack

import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 进程级会议会话（单例），统一托管 LiveKit 连接、会话状态与远端视频轨。
 */
object MeetingSession {
    private const val TAG = "MeetSession"

    /**
     * isActive counts CONNECTING, CONNECTED and RECONNECTING as a live session; FAILED is set only
     * by the FailedToConnect event and, like IDLE, lets connect start again.
     */
    enum class State { IDLE, CONNECTING, CONNECTED, RECONNECTING, FAILED }

    /**
     * Every callback has an empty default, so an implementer overrides only what it needs.
     */
    interface Listener {
        fun onSessionStateChanged() {}
        fun onRemoteVideoChanged() {}
        fun onSessionEnded(reason: String) {}
    }

    var state: State = State.IDLE
        private set
    /**
     * Non-null from the first connect until end. A later connect reuses an existing Room, and
     * connect's coroutine compares against this reference to detect that its session has ended.
     */
    var room: Room? = null
        private set

    var url: String = ""
        private set
    var token: String = ""
        private set
    var title: String = "会议"
        private set
    var code: String = ""
        private set
    var displayName: String = ""
        private set
    var micOn: Boolean = false
        private set
    var screenOn: Boolean = false
        private set
    var speakerOn: Boolean = true
        private set
    /**
     * Remote participants plus one for the local user; for example, two remote participants give
     * 3, and being alone or idle gives 1.
     */
    var participantCount: Int = 1
        private set
    var lastError: String? = null
        private set
    /**
     * Wall-clock millis of a successful connect, and 0 when no session is running.
     */
    var startedAt: Long = 0
        private set

    /** 远端视频缓存：整场会议只维护一份 */
    val remoteVideoTracks = LinkedHashSet<VideoTrack>()

    /**
     * Copy-on-write, so a callback may add or remove listeners during a notify loop without a
     * ConcurrentModificationException; adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private var eventsJob: Job? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the event collector or any other
     * coroutine; Main.immediate runs launched work inline when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val isActive: Boolean
        get() = state == State.CONNECTING || state == State.CONNECTED || state == State.RECONNECTING

    val isConnected: Boolean
        get() = state == State.CONNECTED

    /**
     * Calls back at once so a new listener can sync with the current fields.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onSessionStateChanged()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** 连接到 LiveKit（会话已在进行时重复调用为空操作） */
    fun connect(
        context: Context,
        url: String,
        token: String,
        title: String,
        code: String,
        name: String
    ) {
        // A second call while CONNECTING, CONNECTED or RECONNECTING cannot replace the url, token
        // or room mid-session.
        if (isActive) return
        this.url = url
        this.token = token
        this.title = title.ifBlank { "会议" }
        this.code = code
        displayName = name
        lastError = null
        // A new session may begin inside the previous end's 400ms window; its own failure must end it.
        closing = false
        state = State.CONNECTING
        participantCount = 1
        notifyState()
        val appCtx = context.applicationContext

        // A Room is created only when none exists (first use, or after end set room to null), and
        // only then are audio settings applied and one event collector started; end cancels that
        // collector.
        val r = room ?: LiveKit.create(appCtx, buildRoomOptions()).also { created ->
            room = created
            tuneAudio(created)
            eventsJob = scope.launch { created.events.events.collect { e -> handleEvent(e) } }
        }
        scope.launch {
            try {
                r.connect(url, token)
                // A hangup while connecting has ended this session and dropped r; leave that room.
                if (room !== r) { r.disconnect(); return@launch }
                state = State.CONNECTED
                startedAt = System.currentTimeMillis()
                // Counts participants already present at join time; later changes come from the
                // participant events in handleEvent.
                participantCount = r.remoteParticipants.size + 1
                // A mic failure is only logged and does not fail the connection; micOn stays
                // false, so listeners see the mic as off.
                try {
                    r.localParticipant.setMicrophoneEnabled(true)
                    micOn = true
                } catch (e: Throwable) {
                    Log.w(TAG, "auto mic failed", e)
                }
                notifyState()
                // 开麦之后再启动音频处理
                joinAudio()
            } catch (e: Exception) {
                Log.e(TAG, "connect failed", e)
                // If end or a later connect has already replaced room, this failure belongs to a
                // stale room and must not end the current session.
                if (room !== r) return@launch
                val message = e.message ?: "无法连接服务器"
                lastError = message
                end(message)
            }
        }
    }

    /** 会议的采集与发布参数 */
    private fun buildRoomOptions(): RoomOptions = RoomOptions(
        adaptiveStream = true,
        dynacast = true,
        audioTrackCaptureDefaults = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            highPassFilter = true,
            typingNoiseDetection = false
        ),
        audioTrackPublishDefaults = AudioTrackPublishDefaults(32_000, true, true, true),
        videoTrackCaptureDefaults = LocalVideoTrackOptions(
            true,
            captureParams = VideoCaptureParameter(
                width = 1280,
                height = 720,
                maxFps = 15
            )
        ),
        videoTrackPublishDefaults = VideoTrackPublishDefaults(
            VideoEncoding(maxBitrate = 1_200_000, maxFps = 15),
            false
        )
    )

    /** 由 LiveKit 管理音频焦点，并以通话模式接入路由 */
    private fun tuneAudio(r: Room) {
        // Only an AudioSwitchHandler exposes these settings; any other handler keeps its defaults.
        val handler = r.audioHandler as? AudioSwitchHandler ?: return
        try {
            handler.manageAudioFocus = true
            handler.audioMode = AudioManager.MODE_IN_COMMUNICATION
            handler.focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        } catch (t: Throwable) {
            Log.w(TAG, "tune audio failed", t)
        }
    }

    /** 已连接时恢复音频焦点/路由 */
    fun ensureAudio() {
        val r = room ?: return
        // Skipped while connecting or reconnecting, so start runs only on a connected room.
        if (!isConnected) return
        try { r.audioHandler.start() } catch (t: Throwable) { Log.w(TAG, "ensureAudio failed", t) }
    }

    /**
     * 启动 LiveKit 音频处理。失败时记录日志，不向上抛。
     */
    private fun joinAudio() {
        val r = room ?: return
        try {
            r.audioHandler.start()
        } catch (t: Throwable) {
            Log.w(TAG, "joinAudio failed", t)
        }
    }

    private fun handleEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    remoteVideoTracks.add(track)
                    notifyVideo()
                }
            }
            is RoomEvent.TrackUnsubscribed -> {
                val track = event.track
                if (track is VideoTrack) {
                    remoteVideoTracks.remove(track)
                    notifyVideo()
                }
            }
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected -> {
                // Recomputed from the room instead of counted up or down, so a missed or repeated
                // event cannot make the count drift.
                participantCount = (room?.remoteParticipants?.size ?: 0) + 1
                notifyState()
            }
            is RoomEvent.Connected -> {
                state = State.CONNECTED
                participantCount = (room?.remoteParticipants?.size ?: 0) + 1
                notifyState()
            }
            is RoomEvent.Reconnecting -> {
                state = State.RECONNECTING
                notifyState()
            }
            is RoomEvent.Reconnected -> {
                state = State.CONNECTED
                notifyState()
                // 重连后重新开麦
                if (micOn) scope.launch {
                    try { room?.localParticipant?.setMicrophoneEnabled(true) } catch (t: Throwable) { }
                }
            }
            is RoomEvent.FailedToConnect -> {
                state = State.FAILED
                notifyState()
            }
            is RoomEvent.Disconnected -> {
                // An unexpected disconnect ends the session with a reason; a disconnect caused by
                // end itself is filtered out by closing.
                if (!closing) end("连接已断开")
            }
            else -> {}
        }
    }

    /** 切换麦克风 */
    fun toggleMic() = setMic(!micOn)

    /**
     * micOn changes and listeners are notified only after LiveKit accepts the change; on failure
     * the old value stays and only a warning is logged.
     */
    fun setMic(on: Boolean) {
        val r = room ?: return
        scope.launch {
            try {
                r.localParticipant.setMicrophoneEnabled(on)
                micOn = on
                notifyState()
            } catch (e: Exception) { Log.w(TAG, "setMic failed", e) }
        }
    }

    /**
     * Only records the choice and notifies listeners; no audio route is changed here.
     */
    fun setSpeaker(on: Boolean) {
        speakerOn = on
        notifyState()
    }

    /**
     * Records a flag that the caller reports; no track is published or stopped here.
     */
    fun markScreenSharing(on: Boolean) {
        screenOn = on
        notifyState()
    }

    /**
     * The empty reason lets listeners tell a user hangup from an error or a dropped connection,
     * which pass non-empty text.
     */
    fun hangup() = end("")

    private var closing = false

    private fun end(reason: String) {
        // end runs at most once until the delayed reset below, or the next connect, clears closing.
        if (closing) return
        closing = true
        screenOn = false
        micOn = false
        // State turns IDLE before teardown, so isActive is already false. Setting room to null
        // below makes a connect coroutine still waiting in r.connect find room !== r and leave its
        // room.
        state = State.IDLE
        try { room?.disconnect() } catch (_: Throwable) {}
        eventsJob?.cancel(); eventsJob = null
        room = null
        remoteVideoTracks.clear()
        startedAt = 0
        participantCount = 1
        // Listeners are notified after every field is reset, so they read the idle values.
        notifyEnded(reason)
        // 400ms 内忽略本场的重复结束（如 disconnect 引起的 Disconnected）
        scope.launch {
            delay(400)
            closing = false
        }
    }

    /**
     * Each notify helper walks the current listeners and swallows any throwable from one callback,
     * so the remaining listeners are still called.
     */
    private fun notifyState() { listeners.forEach { try { it.onSessionStateChanged() } catch (_: Throwable) {} } }
    private fun notifyVideo() { listeners.forEach { try { it.onRemoteVideoChanged() } catch (_: Throwable) {} } }
    private fun notifyEnded(reason: String) { listeners.forEach { try { it.onSessionEnded(reason) } catch (_: Throwable) {} } }
}
