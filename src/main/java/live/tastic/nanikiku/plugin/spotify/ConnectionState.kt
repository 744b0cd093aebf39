package live.tastic.nanikiku.plugin.spotify

/**
 * Sealed with two objects, so a when over it needs no else branch and states compare by identity.
 */
sealed class ConnectionState {
    object Connected : ConnectionState()

    /**
     * Reported when connecting fails or an established connection is lost.
     */
    object Disconnected : ConnectionState()
}
