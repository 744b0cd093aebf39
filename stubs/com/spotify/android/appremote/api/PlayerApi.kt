// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.android.appremote.api

import com.spotify.music.SpotifyApp
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.PlayerState

class PlayerApi internal constructor(private val app: SpotifyApp) {
    /**
     * Every state that the app plays from now on, the current one first.
     */
    fun subscribeToPlayerState(): Subscription<PlayerState> = app.subscribe()
}
