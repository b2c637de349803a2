/*
 * Creates an OpenbaseConnection whenever Telecom asks for an outgoing or incoming call. Each
 * connection is handed to OpenbaseCallCoordinator.current() before it is returned to Telecom.
 * Outgoing connections start dialing and incoming ones start ringing. If Telecom fails to create
 * either kind, the coordinator is told the connection ended.
 */
package com.solsavia.android.call

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class OpenbaseConnectionService : ConnectionService() {
  override fun onCreateOutgoingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection {
    val connection = OpenbaseConnection().apply {
      // Every outgoing call shows the same openbase:dispatcher address, whatever the request
      // contains.
      setAddress(Uri.fromParts("openbase", "dispatcher", null), TelecomManager.PRESENTATION_ALLOWED)
      setInitializing()
      // Calling setInitializing and then setDialing puts the connection in the dialing state
      // before Telecom receives it.
      setDialing()
    }
    OpenbaseCallCoordinator.current().setConnection(connection)
    return connection
  }

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection {
    val connection = OpenbaseConnection().apply {
      setRinging()
    }
    OpenbaseCallCoordinator.current().setConnection(connection)
    return connection
  }

  override fun onCreateOutgoingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ) {
    OpenbaseCallCoordinator.current().onConnectionEnded()
  }

  override fun onCreateIncomingConnectionFailed(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ) {
    OpenbaseCallCoordinator.current().onConnectionEnded()
  }
}
