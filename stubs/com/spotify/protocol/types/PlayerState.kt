// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.protocol.types

data class PlayerState(val trackName: String, val isPaused: Boolean)
