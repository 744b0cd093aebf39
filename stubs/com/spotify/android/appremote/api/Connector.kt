// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.android.appremote.api

interface Connector {
    interface ConnectionListener {
        fun onConnected(spotifyAppRemote: SpotifyAppRemote)

        /**
         * Connecting failed, or the connection was lost later.
         */
        fun onFailure(throwable: Throwable)
    }
}
