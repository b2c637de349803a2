/*
 * Lists the stages an Openbase call passes through, including failure.
 */
package com.solsavia.android.call

enum class OpenbaseCallPhase {
  Idle,
  Dialing,
  Connecting,
  Connected,
  Ending,
  Error,
}
