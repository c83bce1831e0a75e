/*
 * Robolectric tests of the join path. Each test runs against the MeetServer that MeetTest starts
 * on port 7880, drives JoinActivity through the shared helpers that type, tap and wait, and then
 * checks what MeetingActivity and MeetingSession show. They cover the launcher screen, codes and
 * names that need URL encoding, joining after a denied microphone, the messages for a blank name
 * or an unreachable backend, and a meeting screen started with no room or a forged token.
 */
package com.jalritec.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class JoinTest : MeetTest() {

    @Test fun launcherOpensJoinScreen() {
        val join = launchJoin()
        for (id in listOf(R.id.code, R.id.name, R.id.btnJoin, R.id.msg)) assertNotNull(join.findViewById<View>(id))
        assertEquals("加入", text(join, R.id.btnJoin))
    }

    @Test fun joinsTheBackendsRoom() {
        // The second pair contains spaces, so the code and name must survive URLEncoder on the way
        // out and come back unchanged in the title, label and session.
        for ((code, name) in listOf("c1" to "张三", "周会 2" to "李 四")) {
            val meeting = joinMeeting(code, name)
            assertEquals("http://127.0.0.1:7880", meeting.intent.getStringExtra(MeetingActivity.EXTRA_URL))
            assertEquals(name, MeetingSession.displayName)
            assertEquals("会议 $code", text(meeting, R.id.title))
            assertEquals(code, text(meeting, R.id.codeLabel))
            assertEquals("在线 1 人", text(meeting, R.id.status))
            // hangup followed by a half-second idle lets the finished meeting screen be destroyed
            // before the next iteration joins again.
            MeetingSession.hangup()
            idle(500)
        }
    }

    @Test fun deniedMicrophoneStillJoinsMuted() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val join = launchJoin()
        enter(join, "c1", "张三")
        val asked = shadowOf(join).lastRequestedPermission
        // Feeding a denial runs the launcher's callback, which calls join with askMic false, so
        // the join proceeds without the microphone.
        join.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val meeting = answer(join)!!
        until("connected") { MeetingSession.startedAt > 0 }
        assertEquals("在线 1 人", text(meeting, R.id.status))
        assertEquals("已静音", text(meeting, R.id.btnMic))
    }

    @Test fun blankNameOrNoBackendShowsWhy() {
        val join = launchJoin()
        // The name is trimmed to empty, so join stops before any request and answer returns null
        // because no activity was started.
        assertNull(join(join, "c1", "  "))
        assertEquals("请输入你的名字", text(join, R.id.msg))
        // stop(0) closes the port immediately, so the next request fails to connect and the catch
        // in join fills msg with some text.
        server.stop(0)
        assertNull(join(join, "c1", "张三"))
        assertTrue(text(join, R.id.msg).isNotBlank())
    }

    @Test fun meetingScreenClosesWithoutRoomOrWithForgedToken() {
        // The intent carries no url or token, and the test expects the meeting screen to finish
        // during create with a toast.
        val empty = Robolectric.buildActivity(MeetingActivity::class.java, Intent(app, MeetingActivity::class.java)).create().get()
        assertTrue(empty.isFinishing)
        assertEquals("会议已结束", ShadowToast.getTextOfLatestToast())

        val forged = Intent(app, MeetingActivity::class.java)
            .putExtra(MeetingActivity.EXTRA_URL, "http://127.0.0.1:7880").putExtra(MeetingActivity.EXTRA_TOKEN, "x.y")
        val meeting = meeting(forged)
        until("closed") { meeting.isFinishing }
        assertEquals("令牌无效，无法加入会议", ShadowToast.getTextOfLatestToast())
    }
}
