package com.jalritec.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, with Robolectric as the host: `java stubs/server/MeetServer.java`, then
 * `mvn test -Dtest=AppStart -Dcode=C -Dname=N`. Opens the launcher's screen, answers and taps as the
 * user would, prints the meeting screen's texts, saves it as target/meeting.png and leaves.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val join = launchJoin()
        enter(join, System.getProperty("code", "1001"), System.getProperty("name", "张三"))
        // The user allows the microphone.
        shadowOf(join).lastRequestedPermission?.let {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            join.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        val meeting = answer(join)
        if (meeting == null) {
            println("join screen: " + text(join, R.id.msg))
            return
        }
        until("the connection") { text(meeting, R.id.status) != "连接中" }
        for (id in listOf(R.id.title, R.id.codeLabel, R.id.status, R.id.hint, R.id.btnMic, R.id.btnSpeaker, R.id.btnScreen, R.id.btnLeave)) {
            println(meeting.resources.getResourceEntryName(id) + ": " + text(meeting, id))
        }
        val root = meeting.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/meeting.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/meeting.png")
        tap(meeting, R.id.btnLeave)
    }
}
