/*
 * Callback that receives each ConnectionState, Connected or Disconnected, as it changes.
 */
package live.tastic.nanikiku.plugin.spotify

interface ConnectionStateListener {
    fun onStateChanged(connectionState: ConnectionState)
}
