// Starts the two stand-ins once per JVM: the sign-in one on the port of the openbase.auth.server
// system property, the LocalCoder one on Constants.LOCAL_CODER_PORT (18080) of the first loopback
// address (127.0.0.1, 127.0.0.2, ...) where that port is free, so that runs can go on side by side;
// tests point the backend host setting at [backendHost].
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

object StandIns {
    val auth = AuthServerStandIn()
    val coder = LocalCoderStandIn(auth)
    val backendHost = (1..254).map { "127.0.0.$it" }
        .first { host -> runCatching { ServerSocket(18080, 50, InetAddress.getByName(host)).close() }.isSuccess }

    init {
        auth.start(URI(System.getProperty("openbase.auth.server", "http://127.0.0.1:18081")).port)
        coder.start(backendHost, 18080)
    }
}
