package com.solsavia.android.settings

import com.solsavia.android.core.Constants

/** Resolved connection settings. */
data class OpenbaseSettings(val backendHost: String = Constants.DEFAULT_BACKEND_HOST) {
  /** The LocalCoder HTTP base URL. */
  val localCoderUrl: String = Constants.localCoderUrl(backendHost)

  /** The LiveKit server URL. */
  val liveKitUrl: String = Constants.liveKitUrl(backendHost)
}
