package com.jalritec.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import meet.MeetServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

private val meetings = mutableListOf<ActivityController<MeetingActivity>>()

/** Opens the meeting screen for an intent, as the system would. */
fun meeting(intent: Intent): MeetingActivity =
    Robolectric.buildActivity(MeetingActivity::class.java, intent).also { meetings.add(it) }.setup().get()

/** Runs the main looper for a while of its clock and, as the system would, destroys finished meeting screens. */
fun idle(ms: Long = 50) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    meetings.removeAll { screen -> screen.get().isFinishing.also { if (it) screen.pause().stop().destroy() } }
}

fun until(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        idle()
        Thread.sleep(20)
    }
}

fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

/** JoinActivity as the launcher starts it. */
fun launchJoin(): JoinActivity = Robolectric.buildActivity(
    JoinActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
).setup().get()

/** Types code and name into the join screen and taps btnJoin. */
fun enter(join: JoinActivity, code: String, name: String) {
    join.findViewById<TextView>(R.id.code).text = code
    join.findViewById<TextView>(R.id.name).text = name
    tap(join, R.id.btnJoin)
}

/** Waits for the backend's answer; returns the meeting screen that the join screen opens, if any. */
fun answer(join: JoinActivity): MeetingActivity? {
    until("the backend's answer") { join.findViewById<View>(R.id.btnJoin).isEnabled }
    return meeting(shadowOf(join).nextStartedActivity ?: return null)
}

fun join(join: JoinActivity, code: String, name: String): MeetingActivity? {
    enter(join, code, name)
    return answer(join)
}

/** Tests against a MeetServer on the manifest's address, with the microphone allowed. */
@RunWith(RobolectricTestRunner::class)
abstract class MeetTest {
    lateinit var server: HttpServer

    @Before fun startServer() {
        server = MeetServer.start(7880)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    }

    @After fun stopServer() {
        MeetingSession.hangup()
        idle(500)
        server.stop(0)
    }

    /** Joins through the join screen and waits until the meeting screen is online with the mic on. */
    fun joinMeeting(code: String = "c1", name: String = "张三"): MeetingActivity {
        val meeting = join(launchJoin(), code, name)!!
        until("online with the mic on") { text(meeting, R.id.status).startsWith("在线") && text(meeting, R.id.btnMic) == "麦克风" }
        return meeting
    }
}
