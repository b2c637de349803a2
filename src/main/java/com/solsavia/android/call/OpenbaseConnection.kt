/*
 * Self-managed Telecom connection for a VoIP call that forwards its end and mute changes to
 * OpenbaseCallCoordinator.current(). Answering only marks it active. Disconnect, abort and reject
 * each mark it locally disconnected, destroy it, then notify the coordinator.
 */
package com.solsavia.android.call

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

class OpenbaseConnection : Connection() {
  init {
    connectionProperties = PROPERTY_SELF_MANAGED
    audioModeIsVoip = true
  }

  /**
   * Looked up on every access rather than kept in a field.
   */
  private val coordinator: OpenbaseCallCoordinator
    get() = OpenbaseCallCoordinator.current()

  override fun onAnswer() {
    setActive()
  }

  override fun onDisconnect() {
    setDisconnectedAndDestroy()
    coordinator.onConnectionEnded()
  }

  override fun onAbort() {
    setDisconnectedAndDestroy()
    coordinator.onConnectionEnded()
  }

  override fun onReject() {
    setDisconnectedAndDestroy()
    coordinator.onConnectionEnded()
  }

  override fun onCallAudioStateChanged(state: CallAudioState) {
    coordinator.setMuted(state.isMuted)
  }

  fun setDisconnectedAndDestroy() {
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    destroy()
  }
}
