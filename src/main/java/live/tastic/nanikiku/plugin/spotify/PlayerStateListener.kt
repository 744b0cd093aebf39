/*
 * Callback receiving each PlayerState update and any error that the update stream reports.
 */
package live.tastic.nanikiku.plugin.spotify

import com.spotify.protocol.types.PlayerState

interface PlayerStateListener {
    fun onPlayerState(playerState: PlayerState)

    fun onError(throwable: Throwable)
}
