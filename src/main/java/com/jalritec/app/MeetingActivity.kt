/*
 * Runs the meeting screen on top of the shared MeetingSession: it starts or adopts a session,
 * mirrors session state into labels and buttons, and binds remote video tracks to one renderer.
 * MeetingSession calls back through the Listener methods, which drive renderSync and refreshUi.
 * Lifecycle methods restart MeetingService while a session is active, rebind tracks on start and
 * unbind them on stop. Screen sharing goes through the system projection picker, whose result
 * starts the LiveKit share with a foreground notification. onSessionEnded stops the service and
 * finishes the screen, and onDestroy hangs up only when the activity is finishing without that
 * callback having run.
 */
package com.jalritec.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.jalritec.app.databinding.ActivityMeetingBinding
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon

/**
 * Meeting screen. Thin view over [MeetingSession]. Video is screenshare-only: every
 * remote video track is rendered into the single renderer; there is no camera-grid mode.
 */
class MeetingActivity : AppCompatActivity(), MeetingSession.Listener {

    /**
     * Intent extra keys read in onCreate only when no session is active yet; a blank url or token
     * closes the screen at once.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CODE = "code"
        const val EXTRA_NAME = "name"

        private const val TAG = "MeetApp"
        /**
         * Fixed id handed to ScreenCaptureParams for the notification built by
         * buildScreenNotification.
         */
        private const val SCREEN_NOTIF_ID = 4201
        /**
         * Saved once the battery check has run, so the exemption dialog appears at most once while
         * app data is kept.
         */
        private const val KEY_BATTERY_ASKED = "battery_asked"
    }

    private lateinit var binding: ActivityMeetingBinding
    private val prefs by lazy { getSharedPreferences("meet", MODE_PRIVATE) }
    /**
     * Tracks currently drawing into binding.renderer. As a set, add returns false for a track
     * already bound, which stops renderSync from attaching the renderer twice.
     */
    private val boundTracks = HashSet<VideoTrack>()
    /**
     * Set by onSessionEnded. It blocks repeated end handling, stops onDestroy from hanging up
     * again and suppresses the battery prompt.
     */
    private var ended = false
    /**
     * Per-instance guard, since onSessionStateChanged reaches the prompt on every state change
     * while connected.
     */
    private var batteryPrompted = false
    /**
     * Makes leave run hangup once, even if the button and back press both fire.
     */
    private var leaving = false

    // Screen-share picker.
    private val screenLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val data = res.data
            // Only RESULT_OK with data carries the projection grant; any other outcome is reported
            // as cancelled.
            if (res.resultCode == Activity.RESULT_OK && data != null) {
                lifecycleScope.launch {
                    try {
                        // The trailing callback resets the sharing flag when capture stops; it is
                        // wrapped in runOnUiThread so the flag and views change on the main
                        // thread.
                        val params = ScreenCaptureParams(data, SCREEN_NOTIF_ID, buildScreenNotification()) {
                            runOnUiThread { MeetingSession.markScreenSharing(false); refreshUi() }
                        }
                        MeetingSession.room?.localParticipant?.setScreenShareEnabled(true, params)
                        // The flag is set only after the enable call returns, so an exception
                        // leaves it unchanged and goes to the toast below.
                        MeetingSession.markScreenSharing(true)
                        refreshUi()
                    } catch (e: Exception) {
                        Log.e(TAG, "screen share failed", e)
                        toast(e.message ?: "屏幕共享失败")
                    }
                }
            } else {
                toast("已取消屏幕共享")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMeetingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Wrapped so a renderer failure cannot abort onCreate before the layout is usable.
        runCatching { binding.renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT) }

        // If a session is already active (user didn't hang up but came back), just adopt it.
        if (!MeetingSession.isActive) {
            val url = intent.getStringExtra(EXTRA_URL).orEmpty()
            val token = intent.getStringExtra(EXTRA_TOKEN).orEmpty()
            // With nothing to join, finish and return before any service, connect or listener
            // setup.
            if (url.isBlank() || token.isBlank()) { toast("会议已结束"); finish(); return }
            MeetingService.start(this)
            MeetingSession.connect(
                this, url, token,
                intent.getStringExtra(EXTRA_TITLE) ?: "会议",
                intent.getStringExtra(EXTRA_CODE).orEmpty(),
                intent.getStringExtra(EXTRA_NAME).orEmpty(),
            )
        } else {
            MeetingService.start(this)
        }

        // Skipped when room is null; the renderer needs this setup before tracks can draw into it.
        MeetingSession.room?.initVideoRenderer(binding.renderer)

        binding.btnMic.setOnClickListener { MeetingSession.toggleMic() }
        binding.btnScreen.setOnClickListener { toggleScreen() }
        // Flips the speaker flag, then reroutes audio immediately so the button and the output
        // device agree.
        binding.btnSpeaker.setOnClickListener { MeetingSession.setSpeaker(!MeetingSession.speakerOn); applyAudioRoute(); refreshUi() }
        binding.btnLeave.setOnClickListener { leave() }
        // Back press goes through leave(), so leaving the screen this way hangs up the call.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
    }

    override fun onStart() {
        super.onStart()
        // Keep the foreground service running whenever we're visible (including after the
        // screen-share picker returns).
        if (MeetingSession.isActive) MeetingService.start(this)
        // The listener is added here and removed only in onDestroy.
        MeetingSession.addListener(this)
        // onStop detached every track, so this reattaches the current ones.
        renderSync()
        refreshUi()
    }

    override fun onResume() {
        super.onResume()
        if (MeetingSession.isActive) {
            // Re-arm audio if the audio mode was left while we were in the background.
            if (MeetingSession.isConnected && !inCommunicationMode()) MeetingSession.ensureAudio()
            applyAudioRoute()
            renderSync()
            refreshUi()
        }
    }

    /**
     * Any exception reads as false, which makes onResume re-arm audio.
     */
    private fun inCommunicationMode(): Boolean = runCatching {
        (getSystemService(AUDIO_SERVICE) as AudioManager).mode == AudioManager.MODE_IN_COMMUNICATION
    }.getOrDefault(false)

    override fun onStop() {
        super.onStop()
        // Iterates a copy and clears the set, so the next renderSync sees nothing bound and
        // reattaches every current track.
        for (t in boundTracks.toList()) runCatching { t.removeRenderer(binding.renderer) }
        boundTracks.clear()
    }

    override fun onDestroy() {
        MeetingSession.removeListener(this)
        boundTracks.clear()
        runCatching { binding.renderer.release() }
        // Activity finished while the session is still running → tear down.
        if (isFinishing && MeetingSession.isActive && !ended) {
            MeetingSession.hangup()
        }
        super.onDestroy()
    }

    // ── MeetingSession.Listener ──────────────────────────────────────────────────

    override fun onSessionStateChanged() {
        // Once connected, claim the output device.
        if (MeetingSession.isConnected) applyAudioRoute()
        refreshUi()
        if (MeetingSession.isConnected) maybeAskBatteryOptimization()
    }

    override fun onRemoteVideoChanged() { renderSync(); refreshUi() }

    override fun onSessionEnded(reason: String) {
        if (ended) return
        ended = true
        MeetingService.stop(this)
        if (reason.isNotBlank()) toast(reason)
        // Skips finish if the activity is already finishing or destroyed.
        if (!isFinishing && !isDestroyed) finish()
    }

    // ── Rendering ────────────────────────────────────────────────────────────────

    private fun renderSync() {
        // Diffs current tracks against bound ones. Example: bound {A,B}, current [B,C]: C gets the
        // renderer, A loses it, bound becomes {B,C}.
        val current = MeetingSession.remoteVideoTracks
        for (t in current) {
            if (boundTracks.add(t)) runCatching { t.addRenderer(binding.renderer) }
        }
        // filter copies the stale tracks into a new list, so removing them from boundTracks inside
        // the loop is allowed.
        val stale = boundTracks.filter { it !in current }
        for (t in stale) {
            runCatching { t.removeRenderer(binding.renderer) }
            boundTracks.remove(t)
        }
        binding.screenPlaceholder.visibility =
            if (current.isEmpty()) View.VISIBLE else View.GONE
    }

    fun refreshUi() {
        binding.title.text = MeetingSession.title
        binding.codeLabel.text = MeetingSession.code
        // Exhaustive over all five states, so adding a state forces a label here.
        binding.status.text = when (MeetingSession.state) {
            MeetingSession.State.CONNECTED -> "在线 ${MeetingSession.participantCount} 人"
            MeetingSession.State.CONNECTING -> "连接中"
            MeetingSession.State.RECONNECTING -> "重连中…"
            MeetingSession.State.FAILED -> "连接失败"
            MeetingSession.State.IDLE -> "已结束"
        }
        // The hint changes only while no video is shown; with video present it keeps its last
        // text.
        if (MeetingSession.remoteVideoTracks.isEmpty()) {
            binding.hint.text = when (MeetingSession.state) {
                MeetingSession.State.CONNECTED -> "等待屏幕共享"
                MeetingSession.State.RECONNECTING -> "网络波动，正在重连…"
                MeetingSession.State.FAILED -> "连接失败"
                else -> "正在连接…"
            }
        }
        updateMicBtn(); updateScreenBtn(); updateSpeakerBtn()
    }

    private fun updateMicBtn() {
        binding.btnMic.setBackgroundResource(if (MeetingSession.micOn) R.drawable.bg_ctl_on else R.drawable.bg_ctl)
        binding.btnMic.text = if (MeetingSession.micOn) "麦克风" else "已静音"
    }
    private fun updateScreenBtn() {
        binding.btnScreen.setBackgroundResource(if (MeetingSession.screenOn) R.drawable.bg_ctl_on else R.drawable.bg_ctl)
        binding.btnScreen.text = if (MeetingSession.screenOn) "共享中" else "共享屏幕"
    }
    private fun updateSpeakerBtn() {
        binding.btnSpeaker.setBackgroundResource(if (MeetingSession.speakerOn) R.drawable.bg_ctl_on else R.drawable.bg_ctl)
        binding.btnSpeaker.text = if (MeetingSession.speakerOn) "扬声器" else "听筒"
    }

    /**
     * When sharing, disabling runs in a coroutine and the flag is cleared even if the disable call
     * throws, since runCatching swallows the error.
     */
    private fun toggleScreen() {
        if (MeetingSession.screenOn) {
            lifecycleScope.launch {
                runCatching { MeetingSession.room?.localParticipant?.setScreenShareEnabled(false) }
                MeetingSession.markScreenSharing(false)
                refreshUi()
            }
            return
        }
        // The picker is offered only once connected, so the result handler has a room to publish
        // into.
        if (!MeetingSession.isConnected) { toast("尚未连接，请稍候"); return }
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        try {
            screenLauncher.launch(mpm.createScreenCaptureIntent())
        } catch (e: Exception) {
            Log.e(TAG, "request projection failed", e)
            toast("无法启动屏幕共享")
        }
    }

    fun buildScreenNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        val chId = "meet_screen_share"
        // The channel is created once; an existing channel is left as it is.
        if (nm.getNotificationChannel(chId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(chId, "屏幕共享", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            )
        }
        // Request code 201 with FLAG_UPDATE_CURRENT reuses one PendingIntent; SINGLE_TOP brings
        // back the top instance instead of stacking a new screen.
        val open = PendingIntent.getActivity(
            this, 201, Intent(this, MeetingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, chId)
            .setContentTitle("正在共享屏幕")
            .setContentText(MeetingSession.title)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Example on Android 12+: speakerOn true with a wired headset attached picks the headset; with
     * none attached it picks the built-in speaker.
     */
    private fun applyAudioRoute() {
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            if (am.mode != AudioManager.MODE_IN_COMMUNICATION) am.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = am.availableCommunicationDevices
                // Prefer a headset if one is attached, otherwise speaker or earpiece.
                val preferred = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                }?.type ?: (if (MeetingSession.speakerOn) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                // If the chosen type is not in the list, no device is set and the current route
                // stays.
                devices.firstOrNull { it.type == preferred }?.let { am.setCommunicationDevice(it) }
            } else {
                // Before Android 12 only the speaker on/off flag is applied; headsets are not
                // chosen explicitly.
                @Suppress("DEPRECATION") am.isSpeakerphoneOn = MeetingSession.speakerOn
            }
        } catch (e: Exception) {
            Log.w(TAG, "audio route failed", e)
        }
    }

    private fun maybeAskBatteryOptimization() {
        if (batteryPrompted || ended) return
        batteryPrompted = true
        if (prefs.getBoolean(KEY_BATTERY_ASKED, false)) return
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // A failed query counts as already exempt, so no dialog is shown.
        val ignoring = runCatching { pm.isIgnoringBatteryOptimizations(packageName) }.getOrDefault(true)
        // Recorded before the result is checked, so the check is not repeated even when the app is
        // already exempt.
        prefs.edit().putBoolean(KEY_BATTERY_ASKED, true).apply()
        if (ignoring) return
        AlertDialog.Builder(this)
            .setTitle("让会议在后台保持通话")
            .setMessage("切到其他应用或锁屏时，系统会限制麦克风。允许本应用在后台运行，才能保证你说话时对方一直听得见。")
            .setPositiveButton("允许") { _, _ -> requestIgnoreBattery() }
            .setNegativeButton("暂不", null)
            .show()
    }

    @Suppress("BatteryLife")
    private fun requestIgnoreBattery() {
        val uri = Uri.parse("package:$packageName")
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri))
        } catch (_: Exception) {
            // Falls back to the app's details page if the exemption request cannot be opened.
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)) }
        }
    }

    // ── Hang up ──────────────────────────────────────────────────────────────────

    private fun leave() {
        if (leaving) return
        leaving = true
        MeetingSession.hangup()
    }

    /**
     * Any exception from showing the toast is swallowed, so callers need no guard.
     */
    fun toast(msg: String) { runCatching { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() } }
}
