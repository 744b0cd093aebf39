/*
 * Android service that keeps the Spotify remote connection alive and hands its controller to bound
 * clients through a local binder. startService starts it with the CONNECT action and then binds.
 * onStartCommand resets any live connection, registers the notice listener, connects, and goes
 * foreground with a connecting notification. Later connection states replace that notification
 * under the same ID. stopService unbinds before stopping, and onDestroy removes the notification.
 */
package live.tastic.nanikiku.plugin.spotify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import live.tastic.nanikiku.R

class SpotifyConnectionService : Service() {
    companion object {
        val TAG = SpotifyConnectionService::class.java.simpleName

        private const val CONNECT = "connect_to_spotify"
        private const val CHANNEL_ID = "spotify-connection"
        private const val NOTIFICATION_ID = 10

        fun startService(context: Context, serviceConnection: ServiceConnection) {
            Log.d(TAG, "start")
            val intent = Intent(context, SpotifyConnectionService::class.java)
                .apply {
                    action = CONNECT
                }

            // Starting before binding keeps the service alive after clients unbind, until
            // stopService.
            context.startService(intent)
            bindService(context, serviceConnection)
        }

        fun stopService(context: Context, serviceConnection: ServiceConnection) {
            Log.d(TAG, "stop")
            // A service that is both started and bound is destroyed only once it is stopped and
            // all clients have unbound.
            unbindService(context, serviceConnection)
            context.stopService(Intent(context, SpotifyConnectionService::class.java))
        }

        fun bindService(context: Context, serviceConnection: ServiceConnection) {
            Log.d(TAG, "bind")
            context.bindService(
                Intent(context, SpotifyConnectionService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }

        fun unbindService(context: Context, serviceConnection: ServiceConnection) {
            Log.d(TAG, "unbind")
            // Android throws IllegalArgumentException if this connection is not currently bound.
            context.unbindService(serviceConnection)
        }
    }

    private val binder = LocalBinder()
    private val controller = SpotifyAppRemoteService(this)

    // One listener for every CONNECT, so the controller holds it once.
    private val noticeListener = object : ConnectionStateListener {
        // Only Connected and Disconnected change the notification; any other state leaves it as it
        // is.
        override fun onStateChanged(connectionState: ConnectionState) {
            when (connectionState) {
                is ConnectionState.Connected -> {
                    postNotification(
                        createNotification(
                            ConnectionNotice.CONNECTED
                        )
                    )
                }

                is ConnectionState.Disconnected -> {
                    postNotification(
                        createNotification(
                            ConnectionNotice.DISCONNECTED
                        )
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Plain Binder, so the controller is reachable only from callers in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: SpotifyService
            get() = controller
    }

    /**
     * Title and body text shown in the notification for each connection stage.
     */
    enum class ConnectionNotice(
        private val title: String,
        private val text: String
    ) {
        CONNECTING(
            "Connecting to Spotify...",
            "しばらくお待ちください"
        ),
        CONNECTED(
            "Connected with Spotify",
            "Spotifyの再生情報取得中..."
        ),
        DISCONNECTED(
            "Disconnected from Spotify",
            "自動で再接続します。接続されない場合は、画面を開いてスイッチを一度オフにしてみてください。"
        );

        fun getTitle(): String = title

        fun getText(): String = text
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Notification channels exist only from API 26. The channel must be created before
        // anything is posted on CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Spotify Connection",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Same ID used by startForeground and postNotification, so this clears whichever was shown
        // last.
        getNotificationManager().cancel(NOTIFICATION_ID)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        Log.d(TAG, "onStartCommand")

        when (intent?.action) {
            CONNECT -> {
                // A repeated CONNECT drops the current session first, so every CONNECT starts a
                // fresh connection.
                if (controller.isConnected()) {
                    controller.disconnect()
                }

                controller.addConnectionListener(noticeListener)
                controller.connect()
                // Called on every CONNECT, which promotes the started service to the foreground
                // with the connecting text.
                startForeground(NOTIFICATION_ID, createNotification(ConnectionNotice.CONNECTING))

                // START_STICKY lets the system recreate the service after it is killed. The intent
                // is then null, which takes the else branch.
                return START_STICKY
            }
            else -> {
                return super.onStartCommand(intent, flags, startId)
            }
        }
    }

    private fun getNotificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun createNotification(notice: ConnectionNotice) =
        NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notice.getTitle())
            .setContentText(notice.getText())
            .setStyle(
                NotificationCompat.BigTextStyle()
            )
            .build()

    private fun postNotification(notification: Notification) {
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a second
        // one.
        getNotificationManager().notify(NOTIFICATION_ID, notification)
    }
}
