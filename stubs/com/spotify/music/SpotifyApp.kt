// Stand-in for the Spotify app itself (package com.spotify.music), the host program that the App
// Remote SDK stand-in talks to. A test plays the host's part through play and close.
package com.spotify.music

import android.content.Context
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.PlayerState
import java.util.WeakHashMap

class SpotifyApp private constructor() {
    private val remotes = mutableListOf<SpotifyAppRemote>()
    private val subscriptions = mutableListOf<Subscription<PlayerState>>()
    private var playerState: PlayerState? = null

    /**
     * Every live subscription gets [playerState].
     */
    fun play(playerState: PlayerState) {
        this.playerState = playerState
        subscriptions.toList().forEach { it.deliver(playerState) }
    }

    /**
     * The app closes and stays installed: every live subscription gets an error and every live
     * connection's listener a failure.
     */
    fun close() {
        val error = IllegalStateException("The Spotify app closed")
        subscriptions.toList().forEach { it.fail(error) }
        subscriptions.clear()
        remotes.toList().forEach {
            disconnect(it)
            it.listener.onFailure(error)
        }
    }

    internal fun connect(context: Context, listener: Connector.ConnectionListener) {
        if (runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isFailure) {
            listener.onFailure(IllegalStateException("$PACKAGE is not installed"))
            return
        }
        val remote = SpotifyAppRemote(this, listener)
        remotes.add(remote)
        listener.onConnected(remote)
    }

    internal fun disconnect(remote: SpotifyAppRemote) {
        remote.isConnected = false
        remotes.remove(remote)
    }

    internal fun subscribe(): Subscription<PlayerState> =
        Subscription<PlayerState> { subscriptions.remove(it) }.also { subscription ->
            subscriptions.add(subscription)
            playerState?.let { subscription.deliver(it) }
        }

    companion object {
        const val PACKAGE = "com.spotify.music"

        private val devices = WeakHashMap<Context, SpotifyApp>()

        /**
         * The app on the device that [context] belongs to.
         */
        fun on(context: Context): SpotifyApp = synchronized(devices) {
            devices.getOrPut(context.applicationContext) { SpotifyApp() }
        }
    }
}
