package live.tastic.nanikiku.plugin.spotify

/**
 * Controls the connection to the Spotify app and its player state updates.
 */
interface SpotifyService {
    fun isConnected(): Boolean

    fun connect()

    /**
     * In SpotifyAppRemoteService no listener hears of this, unlike a lost connection.
     */
    fun disconnect()

    fun addConnectionListener(listener: ConnectionStateListener)

    fun removeConnectionListener(listener: ConnectionStateListener)

    fun subscribePlayerState(listener: PlayerStateListener)

    fun unsubscribePlayerState()
}
