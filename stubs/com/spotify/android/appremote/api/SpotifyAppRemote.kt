// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.android.appremote.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.spotify.music.SpotifyApp

/**
 * A connection to the Spotify app. It stays connected until it is disconnected or the app closes.
 */
class SpotifyAppRemote internal constructor(
    internal val app: SpotifyApp,
    internal val listener: Connector.ConnectionListener
) {
    var isConnected = true
        internal set

    val playerApi = PlayerApi(app)

    companion object {
        /**
         * Answers later on the main thread, never within this call: [listener] gets a connected
         * remote while the device has the Spotify app, else a failure.
         */
        fun connect(context: Context, params: ConnectionParams, listener: Connector.ConnectionListener) {
            val app = SpotifyApp.on(context)
            Handler(Looper.getMainLooper()).post { app.connect(context, listener) }
        }

        /**
         * Ends the connection without telling its listener.
         */
        fun disconnect(remote: SpotifyAppRemote) {
            remote.app.disconnect(remote)
        }
    }
}
