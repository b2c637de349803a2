// Starts the two stand-ins once per JVM: the sign-in one on the port of the openbase.auth.server
// system property, the LocalCoder one on Constants.LOCAL_CODER_PORT (18080) of localhost.
package stubs

import java.net.URI

object StandIns {
    val auth = AuthServerStandIn()
    val coder = LocalCoderStandIn(auth)

    init {
        auth.start(URI(System.getProperty("openbase.auth.server", "http://127.0.0.1:18081")).port)
        coder.start(18080)
    }
}
