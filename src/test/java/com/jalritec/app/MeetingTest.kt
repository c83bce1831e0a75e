/*
 * Robolectric tests of the meeting screen against MeetServer and the LiveKit Room classes on the
 * test classpath. Each test joins through the join screen, then checks the buttons, MeetingSession
 * and, where it matters, what a second Room joined through the backend sees, so changes are
 * confirmed from both sides. The room talks to the server on background threads, so the checks use
 * until, which idles the main looper and polls for up to 15 seconds. The tests cover mute,
 * speaker, screen sharing both ways, participant counts, reconnect and loss, leave, the foreground
 * service and the battery prompt.
 */
package com.jalritec.app

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import io.livekit.android.room.Room
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import meet.MeetServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Inherits MeetTest's server and teardown, so every test ends with hangup and a stopped server,
 * even after a failure.
 */
class MeetingTest : MeetTest() {

    /** A second participant: the stand-in SDK's own Room, joined through the backend. */
    private fun peer(): Room {
        // Joins code c1, the same as joinMeeting's default, so both participants are in one room.
        val answer = JSONObject(URL("http://127.0.0.1:7880/join?code=c1&name=peer").readText())
        // connect suspends until the server's joined line arrives, so runBlocking returns a peer
        // that is already in the room.
        return Room(app).also { runBlocking { it.connect(answer.getString("url"), answer.getString("token")) } }
    }

    /** The kinds of track that the meeting screen's participant has published, as the peer sees them. */
    private fun Room.seen() = remoteParticipants.values.singleOrNull()?.keys.orEmpty()

    @Test fun micMutesAndUnmutesThroughTheRoom() {
        val meeting = joinMeeting()
        val peer = peer()
        // Waiting for the audio track first makes the mute below a real change that the peer can
        // observe.
        until("peer hears") { "audio" in peer.seen() }
        tap(meeting, R.id.btnMic)
        // Both sides must agree: the label reads muted and the peer has lost the audio track.
        until("muted") { text(meeting, R.id.btnMic) == "已静音" && "audio" !in peer.seen() }
        tap(meeting, R.id.btnMic)
        until("unmuted") { text(meeting, R.id.btnMic) == "麦克风" && "audio" in peer.seen() }
        peer.disconnect()
    }

    @Test fun speakerFlipsToEarpieceAndBack() {
        val meeting = joinMeeting()
        tap(meeting, R.id.btnSpeaker)
        assertEquals("听筒", text(meeting, R.id.btnSpeaker))
        // speakerOn must follow the label, false for the earpiece and true for the speaker.
        assertFalse(MeetingSession.speakerOn)
        tap(meeting, R.id.btnSpeaker)
        assertEquals("扬声器", text(meeting, R.id.btnSpeaker))
        assertTrue(MeetingSession.speakerOn)
    }

    @Test fun screenShareStartsFromThePickerAndStops() {
        val meeting = joinMeeting()
        val peer = peer()
        tap(meeting, R.id.btnScreen)
        // The tap launches the picker for a result; the shadow hands back its intent so the test
        // can answer it.
        val picker = shadowOf(meeting).nextStartedActivityForResult
        // A cancelled picker may only show the toast; the label stays unchanged and nothing is
        // published.
        shadowOf(meeting).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals("已取消屏幕共享", ShadowToast.getTextOfLatestToast())

        tap(meeting, R.id.btnScreen)
        shadowOf(meeting).receiveResult(shadowOf(meeting).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // Sharing counts only once the label has changed and the peer sees a track of kind screen.
        until("sharing") { text(meeting, R.id.btnScreen) == "共享中" && "screen" in peer.seen() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // LocalParticipant posts params.notificationId when sharing starts and cancels it in
        // stopScreen, so this id must be present now and gone after stopping.
        assertEquals("正在共享屏幕", notifications.getNotification(4201).extras.getString("android.title"))
        tap(meeting, R.id.btnScreen)
        until("stopped") { text(meeting, R.id.btnScreen) == "共享屏幕" && "screen" !in peer.seen() }
        assertNull(notifications.getNotification(4201))
        peer.disconnect()
    }

    @Test fun screenShareWaitsForTheConnection() {
        // Nothing ever answers on this loopback socket, so the room's connect stays pending and
        // the screen is tapped before it is connected.
        val meeting = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val meeting = meeting(Intent(app, MeetingActivity::class.java)
                .putExtra(MeetingActivity.EXTRA_URL, "http://127.0.0.1:${silent.localPort}")
                .putExtra(MeetingActivity.EXTRA_TOKEN, "t"))
            tap(meeting, R.id.btnScreen)
            assertEquals("尚未连接，请稍候", ShadowToast.getTextOfLatestToast())
            // No picker may start while the room is not connected.
            assertNull(shadowOf(meeting).nextStartedActivityForResult)
            // Leaving use closes the socket; that or the 6-second read timeout makes the pending
            // connect fail, and the screen is expected to finish.
            meeting
        }
        until("the connection fails") { meeting.isFinishing }
    }

    @Test fun anothersScreenIsShownUntilItStops() {
        val meeting = joinMeeting()
        val peer = peer()
        // Here the peer shares instead, so the meeting side receives TrackSubscribed with a
        // VideoTrack for kind screen.
        runBlocking { peer.localParticipant.setScreenShareEnabled(true) }
        until("shown") { meeting.findViewById<View>(R.id.screenPlaceholder).visibility == View.GONE }
        // There must be exactly one remote video track, drawn only into the screen's renderer
        // view.
        assertEquals(setOf(meeting.findViewById<View>(R.id.renderer)), MeetingSession.remoteVideoTracks.single().renderers)
        runBlocking { peer.localParticipant.setScreenShareEnabled(false) }
        until("placeholder") { meeting.findViewById<View>(R.id.screenPlaceholder).visibility == View.VISIBLE }
        assertEquals("等待屏幕共享", text(meeting, R.id.hint))
        peer.disconnect()
    }

    @Test fun othersJoiningAndLeavingMoveTheCount() {
        val meeting = joinMeeting()
        val peer = peer()
        // Alone the status reads 1 and with the peer 2, so the count includes the local user.
        until("two") { text(meeting, R.id.status) == "在线 2 人" }
        peer.disconnect()
        until("one") { text(meeting, R.id.status) == "在线 1 人" }
    }

    @Test fun networkLossReconnectsOrEnds() {
        val meeting = joinMeeting()
        // Without the server the room's line stream breaks, so Room emits Reconnecting and retries
        // up to three times, one second apart, with the same token.
        server.stop(0)
        until("reconnecting") { text(meeting, R.id.status) == "重连中…" }
        // Starting again on the same port within those retries lets reopen succeed; the microphone
        // must still be on afterwards.
        server = MeetServer.start(7880)
        until("back") { text(meeting, R.id.status) == "在线 1 人" }
        assertEquals("麦克风", text(meeting, R.id.btnMic))
        // This time nothing comes back, so the three retries run out, Room emits Disconnected, and
        // the screen must close with a toast.
        server.stop(0)
        until("closed") { meeting.isFinishing }
        assertEquals("连接已断开", ShadowToast.getTextOfLatestToast())
    }

    @Test fun leaveEndsTheSessionAndAllowsANewJoin() {
        val first = joinMeeting()
        tap(first, R.id.btnLeave)
        assertTrue(first.isFinishing)
        assertEquals(MeetingSession.State.IDLE, MeetingSession.state)
        // Leaving must also stop the foreground service that joining started.
        assertEquals(MeetingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        idle(500)
        // A leave while still connecting also drops that connect's late answer.
        val early = JSONObject(URL("http://127.0.0.1:7880/join?code=c1&name=early").readText())
        MeetingSession.connect(app, early.getString("url"), early.getString("token"), "", "c1", "early")
        MeetingSession.hangup()
        // A real-time sleep lets the background connect finish; idle then runs whatever it posted
        // to the main looper, and the state must still be IDLE afterwards.
        Thread.sleep(500)
        idle(500)
        assertEquals(MeetingSession.State.IDLE, MeetingSession.state)
        val second = joinMeeting()
        // The back press must end the session the same way the leave button does.
        second.onBackPressedDispatcher.onBackPressed()
        assertTrue(second.isFinishing)
        assertEquals(MeetingSession.State.IDLE, MeetingSession.state)
    }

    @Test fun serviceKeepsTheCallAndReopensTheScreen() {
        val meeting = joinMeeting()
        val started = shadowOf(app).nextStartedService
        // Robolectric only records the start, so the test creates the service from that intent and
        // runs onStartCommand itself.
        val service = Robolectric.buildService(MeetingService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("会议 c1", notification.extras.getString("android.title"))
        val room = MeetingSession.room
        // Opening the notification's intent builds a second meeting screen, which must reuse the
        // live room and not connect again.
        val again = meeting(shadowOf(notification.contentIntent).savedIntent)
        idle(500)
        assertSame(room, MeetingSession.room)
        assertEquals("在线 1 人", text(again, R.id.status))
        // Leaving from the first screen still stops the service.
        tap(meeting, R.id.btnLeave)
        assertEquals(MeetingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun batteryPromptIsAskedOnce() {
        val meeting = joinMeeting()
        // The prompt appears on the first join, so it is the latest dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button must open the system screen that asks to ignore battery
        // optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(meeting).nextStartedActivity.action)
        tap(meeting, R.id.btnLeave)
        idle(500)
        joinMeeting()
        // After the second join the latest dialog is still the same object, so no new prompt was
        // shown.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
