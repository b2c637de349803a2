package com.solsavia.android.core

object Constants {
  const val DEFAULT_BACKEND_HOST: String = "localhost"
  const val LIVEKIT_DISPATCH_AGENT_ID: String = "livekit-agent"
  const val LOCAL_CODER_PORT = 18080
  const val LIVEKIT_PORT = 7880
  // The JVM system property openbase.auth.server points runs and tests at another sign-in server.
  val AUTH_SERVER_BASE_URL: String = System.getProperty("openbase.auth.server", "https://app.auth-service.example")
  val ALLAUTH_URL: String = "$AUTH_SERVER_BASE_URL/_allauth/app/v1"
  val TOKEN_REISSUE_URL: String = "$AUTH_SERVER_BASE_URL/api/openbase/auth/tokens/reissue/"

  fun localCoderUrl(backendHost: String): String =
    "http://${hostLiteral(backendHost)}:$LOCAL_CODER_PORT"

  fun liveKitUrl(backendHost: String): String =
    "ws://${hostLiteral(backendHost)}:$LIVEKIT_PORT"

  // Wraps bare IPv6 addresses in brackets so they can be used in a URL.
  private fun hostLiteral(host: String): String =
    if (host.contains(":") && !host.startsWith("[") && !host.endsWith("]")) "[$host]" else host
}
