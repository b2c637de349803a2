/*
 * Immutable snapshot of one call's phase, room, mute and speaker flags, and error text.
 */
package com.solsavia.android.call

data class OpenbaseCallState(
  val phase: OpenbaseCallPhase = OpenbaseCallPhase.Idle,
  val roomName: String? = null,
  val isMuted: Boolean = false,
  val isSpeakerEnabled: Boolean = false,
  val error: String? = null,
) {
  /**
   * True from Dialing through Ending; false only for Idle and Error.
   */
  val hasActiveCall: Boolean
    get() = phase == OpenbaseCallPhase.Dialing ||
      phase == OpenbaseCallPhase.Connecting ||
      phase == OpenbaseCallPhase.Connected ||
      phase == OpenbaseCallPhase.Ending
}
