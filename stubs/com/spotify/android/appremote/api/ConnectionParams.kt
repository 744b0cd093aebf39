// Stand-in for Spotify's App Remote SDK, which no registry serves.
package com.spotify.android.appremote.api

class ConnectionParams private constructor(val clientId: String, val redirectUri: String?) {
    class Builder(private val clientId: String) {
        private var redirectUri: String? = null

        fun setRedirectUri(redirectUri: String): Builder = apply { this.redirectUri = redirectUri }

        fun build(): ConnectionParams = ConnectionParams(clientId, redirectUri)
    }
}
