// Stand-in for the LiveKit Android SDK's screen capture parameters (stubs/livekit).
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int,
    val notification: Notification,
    val onStop: () -> Unit,
)
