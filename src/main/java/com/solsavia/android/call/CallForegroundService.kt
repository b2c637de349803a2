/*
 * Keeps the app in the foreground for a voice call by posting an ongoing, low-importance
 * notification as soon as the service is created. onCreate registers the notification channel
 * first and only then calls startForeground, because the notification is built on that channel.
 * Tapping the notification opens MainActivity.
 */
package com.solsavia.android.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.solsavia.android.MainActivity
import com.solsavia.android.R

class CallForegroundService : Service() {
  override fun onCreate() {
    super.onCreate()
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.call_channel_name),
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    // Runs on every creation, and only after the channel above exists, so the notification always
    // has a channel to post to.
    startForeground(NOTIFICATION_ID, notification())
  }

  /**
   * Returning null means the service can only be started, never bound.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  private fun notification(): Notification {
    val intent = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle("Openbase call")
      .setContentText("Voice session in progress")
      .setOngoing(true)
      .setContentIntent(intent)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "openbase_calls"
    private const val NOTIFICATION_ID = 1001
  }
}
