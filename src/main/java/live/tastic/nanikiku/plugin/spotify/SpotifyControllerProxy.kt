/*
 * ServiceConnection used by clients to start and bind the connection service. It relays the
 * controller's connection and player states to listeners the caller sets. On binding, it stores
 * the controller, registers its own connection listener, and either replays Connected or asks the
 * controller to connect. handleState subscribes to player state on Connected; on any other state
 * it unsubscribes and reconnects. unbindController detaches and leaves the service running, while
 * disconnect also stops it.
 */
package live.tastic.nanikiku.plugin.spotify

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.spotify.protocol.types.PlayerState

class SpotifyControllerProxy(private val context: Context) : ServiceConnection {

    private var controller: SpotifyService? = null
    private var listener: ConnectionStateListener? = null
    private var playerListener: PlayerStateListener? = null
    /**
     * A single instance, so removeConnectionListener in unbindController matches the one added in
     * onServiceConnected.
     */
    private val connectionListener = object : ConnectionStateListener {
        override fun onStateChanged(connectionState: ConnectionState) {
            handleState(connectionState)
        }
    }

    fun setListener(listener: ConnectionStateListener?) {
        this.listener = listener
    }

    fun setPlayerListener(listener: PlayerStateListener?) {
        this.playerListener = listener
    }

    fun getPlayerListener(): PlayerStateListener? = playerListener

    fun connect() {
        // A null controller, meaning not yet bound, also goes through startService.
        if (controller?.isConnected() == true) {
            // do nothing
            return
        }

        SpotifyConnectionService.startService(context, this)
    }

    /**
     * Clears the field and removes the listener before unbinding. The service is left running.
     */
    fun unbindController() {
        controller?.let {
            it.removeConnectionListener(connectionListener)
            controller = null
            SpotifyConnectionService.unbindService(context, this)
        }
    }

    fun disconnect() {
        releaseController()
    }

    fun isConnected(): Boolean {
        return controller?.isConnected() == true
    }

    private fun releaseController() {
        // The player subscription is dropped and the session closed before stopService unbinds and
        // stops the service.
        controller?.let {
            it.unsubscribePlayerState()
            it.disconnect()
            SpotifyConnectionService.stopService(context, this)
        }
    }

    private fun handleState(connectionState: ConnectionState) {
        // The caller's listener hears the state before any subscription change is made.
        listener?.onStateChanged(connectionState)
        // プレイヤーステータスの更新を受け取る
        when (connectionState) {
            is ConnectionState.Connected ->
                controller?.subscribePlayerState(object : PlayerStateListener {
                    // Reads playerListener on each event, so a listener set after subscribing
                    // still receives updates.
                    override fun onPlayerState(playerState: PlayerState) {
                        playerListener?.onPlayerState(playerState)
                    }

                    override fun onError(throwable: Throwable) {
                        playerListener?.onError(throwable)
                    }
                })
            else -> {
                // 万が一プレイヤーステータスの更新を受け取っている場合は切断
                controller?.unsubscribePlayerState()
                // Every state other than Connected triggers a new connect request.
                controller?.connect()
            }
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast assumes the binder is this process's LocalBinder; a null or foreign binder
        // throws here.
        val service = (binder as SpotifyConnectionService.LocalBinder).service
        // Set before handleState, which subscribes through it.
        controller = service

        service.addConnectionListener(connectionListener)

        // An already live connection fires no state change, so Connected is replayed here to
        // subscribe to player state.
        if (service.isConnected()) {
            handleState(ConnectionState.Connected)
        } else {
            service.connect()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.w(TAG, "Disconnected from SpotifyConnectionService")
        // Rebinding runs onServiceConnected again, which re-registers the connection listener.
        SpotifyConnectionService.bindService(context, this)
    }

    companion object {
        private val TAG = SpotifyControllerProxy::class.java.simpleName
    }
}
