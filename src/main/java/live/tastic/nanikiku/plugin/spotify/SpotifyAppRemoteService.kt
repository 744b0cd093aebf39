package live.tastic.nanikiku.plugin.spotify

import android.content.Context
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.PlayerState
import live.tastic.nanikiku.R

/**
 * Talks to the Spotify app through the App Remote SDK.
 */
class SpotifyAppRemoteService(private val context: Context) : SpotifyService {
    /**
     * A set, so adding the same listener twice still notifies it once per change.
     */
    private val listeners = mutableSetOf<ConnectionStateListener>()
    private var appRemote: SpotifyAppRemote? = null
    private var playerStateSubscription: Subscription<PlayerState>? = null
    /**
     * Cleared in both callbacks, so after a failed attempt the next connect() tries again.
     */
    private var connecting = false

    /**
     * onFailure keeps appRemote, so after a lost connection this relies on the remote's own flag.
     */
    override fun isConnected(): Boolean = appRemote?.isConnected == true

    /**
     * Starts nothing while an attempt is under way: the service and the proxy both connect when
     * they start.
     */
    override fun connect() {
        if (connecting) return
        connecting = true
        val params = ConnectionParams.Builder(context.getString(R.string.spotify_client_id))
            .setRedirectUri(context.getString(R.string.spotify_redirect_uri))
            .build()

        SpotifyAppRemote.connect(context, params, object : Connector.ConnectionListener {
            override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                connecting = false
                appRemote = spotifyAppRemote
                notifyListeners(ConnectionState.Connected)
            }

            // Called when connecting fails, and later when the connection is lost.
            override fun onFailure(throwable: Throwable) {
                connecting = false
                notifyListeners(ConnectionState.Disconnected)
            }
        })
    }

    /**
     * Ends the connection without telling the listeners.
     */
    override fun disconnect() {
        // The player subscription and the listeners stay; unsubscribePlayerState cancels the
        // subscription.
        appRemote?.let { SpotifyAppRemote.disconnect(it) }
        appRemote = null
    }

    override fun addConnectionListener(listener: ConnectionStateListener) {
        listeners.add(listener)
    }

    override fun removeConnectionListener(listener: ConnectionStateListener) {
        listeners.remove(listener)
    }

    /**
     * Replaces the current subscription, so each state reaches the listener once.
     */
    override fun subscribePlayerState(listener: PlayerStateListener) {
        unsubscribePlayerState()
        // Without a connection this stores null, and the listener gets neither states nor an
        // error.
        playerStateSubscription = appRemote?.playerApi?.subscribeToPlayerState()
            ?.setErrorCallback { listener.onError(it) }
            ?.setEventCallback { listener.onPlayerState(it) }
    }

    override fun unsubscribePlayerState() {
        playerStateSubscription?.cancel()
        playerStateSubscription = null
    }

    private fun notifyListeners(connectionState: ConnectionState) {
        // Iterates a copy, so listeners may add or remove themselves during notification without a
        // ConcurrentModificationException.
        listeners.toList().forEach { it.onStateChanged(connectionState) }
    }
}
