/*
 * Runs the Spotify plugin's service and proxy under Robolectric against SpotifyApp, driving
 * starts, binds and the main looper by hand. Each test installs or plays in the app, then lets the
 * posted connection answers run with idle. It then checks the notification title and the
 * connection flags. It also checks, in arrival order, the connection states, player states and
 * errors that the proxy's listeners record.
 */
package live.tastic.nanikiku.plugin.spotify

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.os.IBinder
import android.os.Looper
import com.spotify.music.SpotifyApp
import com.spotify.protocol.types.PlayerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The test plays the host's part: it builds and starts the service from the intents that the code
 * sends, hands bindService the service's binder and installs, plays and closes the Spotify app.
 */
@RunWith(RobolectricTestRunner::class)
class SpotifyPluginTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * SpotifyApp.on keys by application context, so this is the same app that the code's
     * connections reach, and play and close act on them.
     */
    private val spotify = SpotifyApp.on(context)
    /**
     * The service is created but not started: onStartCommand runs only when startSentIntent or
     * startCommand calls it.
     */
    private val service = Robolectric.buildService(SpotifyConnectionService::class.java).create()
    private val binder = service.get().onBind(Intent()) as SpotifyConnectionService.LocalBinder
    private val controller = binder.service

    private val states = mutableListOf<ConnectionState>()
    private val playerStates = mutableListOf<PlayerState>()
    private val errors = mutableListOf<Throwable>()
    private val proxy = SpotifyControllerProxy(context).apply {
        setListener(object : ConnectionStateListener {
            override fun onStateChanged(connectionState: ConnectionState) {
                states.add(connectionState)
            }
        })
        setPlayerListener(object : PlayerStateListener {
            override fun onPlayerState(playerState: PlayerState) {
                playerStates.add(playerState)
            }

            override fun onError(throwable: Throwable) {
                errors.add(throwable)
            }
        })
    }

    @Before
    fun handBinderToBindService() {
        val name = ComponentName(context, SpotifyConnectionService::class.java)
        // Makes each bindService for this component deliver this binder, so a proxy that binds
        // reaches the service instance built above.
        shadowOf(context).setComponentNameAndServiceForBindService(name, binder)
    }

    private fun installSpotify() {
        // Without this package, SpotifyApp.connect reports a failure, so the connection ends
        // Disconnected.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.spotify.music" })
    }

    private fun startSentIntent() {
        // The first intent is startService's; bindService's follows it.
        val intent = shadowOf(context).nextStartedService
        // Clearing also drops bindService's intent, so a later nextStartedService of null means no
        // new start intent was sent.
        shadowOf(context).clearStartedServices()
        service.get().onStartCommand(intent, 0, 1)
    }

    /**
     * SpotifyAppRemote.connect posts its answer to the main looper, so connection results and the
     * notices that follow them appear only after this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun noticeTitle(): String? {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification id 10 is read; null means the service shows no notification.
        return shadowOf(manager).getNotification(10)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    }

    private fun connectProxy() {
        proxy.connect()
        // proxy.connect is expected to send a start intent; the service handles it here, and idle
        // lets the connection complete.
        startSentIntent()
        idle()
    }

    private fun startService() {
        SpotifyConnectionService.startService(context, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}
            override fun onServiceDisconnected(name: ComponentName?) {}
        })
        startSentIntent()
    }

    @Test
    fun serviceShowsItsConnectionUntilDestroyed() {
        installSpotify()
        startService()
        // Before idle the connect answer is still queued, so the notice shows the connecting
        // title.
        assertEquals("Connecting to Spotify...", noticeTitle())
        idle()
        assertEquals("Connected with Spotify", noticeTitle())
        assertTrue(controller.isConnected())

        service.destroy()
        assertNull(noticeTitle())
    }

    @Test
    fun serviceConnectsOnlyForItsActionAndReconnectsOnTheNext() {
        // A start whose intent did not come from startService connects nothing and shows no
        // notice.
        service.startCommand(0, 1)
        idle()
        assertNull(noticeTitle())

        startService()
        idle()
        assertEquals("Disconnected from Spotify", noticeTitle())
        assertFalse(controller.isConnected())

        installSpotify()
        startService()
        idle()
        assertTrue(controller.isConnected())
        startService()
        // A further start while connected drops the connection at once and reconnects once idle.
        assertFalse(controller.isConnected())
        assertEquals("Connecting to Spotify...", noticeTitle())
        idle()
        assertTrue(controller.isConnected())
        assertEquals("Connected with Spotify", noticeTitle())
    }

    @Test
    fun proxyConnectsAndHandsOnPlayerStates() {
        installSpotify()
        // This state is played before connecting, so the new subscription delivers it first.
        spotify.play(PlayerState("first", false))
        connectProxy()

        assertEquals(listOf(ConnectionState.Connected), states)
        assertTrue(proxy.isConnected())
        assertEquals(listOf(PlayerState("first", false)), playerStates)
        spotify.play(PlayerState("first", true))
        assertEquals(PlayerState("first", true), playerStates.last())

        proxy.connect()
        // A second connect while connected sends no start intent and redelivers nothing.
        assertNull(shadowOf(context).nextStartedService)
        assertEquals(2, playerStates.size)

        // A second proxy binds, as onServiceDisconnected does, while the service is connected.
        val screen = SpotifyControllerProxy(context).apply { setPlayerListener(proxy.getPlayerListener()) }
        SpotifyConnectionService.bindService(context, screen)
        idle()
        spotify.play(PlayerState("second", false))
        // Binding resends the current state on a new subscription, and the next played state
        // arrives once, not once per proxy.
        assertEquals(listOf(PlayerState("first", true), PlayerState("second", false)), playerStates.drop(2))
    }

    @Test
    fun proxyReconnectsWhenSpotifyAppCloses() {
        installSpotify()
        spotify.play(PlayerState("first", false))
        connectProxy()

        spotify.close()
        // Closing fails the subscription once through onError and the connection through
        // onFailure.
        assertEquals(1, errors.size)
        assertEquals(ConnectionState.Disconnected, states.last())
        assertEquals("Disconnected from Spotify", noticeTitle())

        // The reconnect answer is posted, so it lands only after idle.
        idle()
        assertEquals(ConnectionState.Connected, states.last())
        assertTrue(proxy.isConnected())
        // Resubscribing after the reconnect delivers the current state again, which gives two
        // entries.
        assertEquals(listOf(PlayerState("first", false), PlayerState("first", false)), playerStates)
        spotify.play(PlayerState("second", false))
        assertEquals(PlayerState("second", false), playerStates.last())
    }

    @Test
    fun proxyDisconnectStopsTheService() {
        installSpotify()
        connectProxy()

        proxy.disconnect()
        assertFalse(proxy.isConnected())
        assertNotNull(shadowOf(context).nextStoppedService)
        assertTrue(shadowOf(context).unboundServiceConnections.contains(proxy))
        spotify.play(PlayerState("unheard", false))
        // Nothing was played before, so the empty list shows that no subscription outlived
        // disconnect.
        assertTrue(playerStates.isEmpty())
    }

    @Test
    fun proxyUnbindLeavesTheServiceConnected() {
        installSpotify()
        connectProxy()

        proxy.unbindController()
        assertTrue(shadowOf(context).unboundServiceConnections.contains(proxy))
        // Unbinding alone sends no stop, and the service's controller stays connected.
        assertNull(shadowOf(context).nextStoppedService)
        assertTrue(controller.isConnected())
        assertFalse(proxy.isConnected())
    }
}
