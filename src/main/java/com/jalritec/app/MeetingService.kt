/*
 * Keeps the call running as a foreground service. start asks the system to run it in the
 * foreground, and each onStartCommand makes sure the notification channel exists, builds an
 * ongoing low-priority notification titled with MeetingSession.title whose tap reopens
 * MeetingActivity, and calls startForeground. stop ends it, and nothing binds to it.
 */
package com.jalritec.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that keeps the call (and its microphone) alive while the meeting screen is
 * in the background. Its notification reopens the meeting screen.
 */
class MeetingService : Service() {

    companion object {
        private const val CHANNEL_ID = "meet_call"
        private const val NOTIF_ID = 4200

        fun start(context: Context) {
            context.startForegroundService(Intent(context, MeetingService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeetingService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "会议通话", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) }
            )
        }
        // SINGLE_TOP reuses the meeting screen if it is already on top instead of stacking
        // another. FLAG_IMMUTABLE is required for PendingIntents on newer Android, and
        // UPDATE_CURRENT refreshes an existing one with the same request code.
        val open = PendingIntent.getActivity(
            this, 200, Intent(this, MeetingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(MeetingSession.title)
            .setContentText("会议进行中")
            .setSmallIcon(R.drawable.ic_notif)
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // A service started with startForegroundService must call this soon after it starts, or
        // the system raises an error against the app.
        startForeground(NOTIF_ID, notification)
        // If the process is killed, the system does not recreate the service; only a new start
        // brings it back.
        return START_NOT_STICKY
    }
}
