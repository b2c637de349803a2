/*
 * Exercises the call feature in four ways: starting a call from the screen through the permission
 * prompt to a placed Telecom call and a room-token request; ending a call while the token is still
 * being fetched; Telecom connection callbacks reaching the coordinator; and the foreground
 * service's notification. Robolectric's shadows record what the app asks of Telecom and of
 * permissions, so the tests check what was asked for rather than a live call. The room is never
 * joined, so the first test ends on the error for the missing native library.
 */
package com.solsavia.android

import android.Manifest
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.TelecomManager
import com.solsavia.android.call.CallForegroundService
import com.solsavia.android.call.OpenbaseCallCoordinator
import com.solsavia.android.call.OpenbaseCallPhase
import com.solsavia.android.call.OpenbaseConnection
import com.solsavia.android.call.OpenbaseConnectionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager

class CallTest : AppTest() {
    @Test
    fun startCallPlacesTelecomCallFetchesRoomTokenAndShowsJoinError() {
        signedIn()
        val telecom = shadowOf(rule.activity.getSystemService(TelecomManager::class.java))
        // ALLOW_ALL makes the shadow allow the outgoing call the app places.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        // Counted before the click, so the later drop leaves only the requests this call made.
        val tokenRequests = coder.roomTokenRequests.size
        click("Start Call")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Nothing starts before the answer.
        node("State: Idle").assertExists()
        shadowOf(rule.activity.application).grantPermissions(*asked.requestedPermissions)
        // IntArray(2) holds two zeros, which is PERMISSION_GRANTED for each permission. The result
        // is delivered on the UI thread, as the system would deliver it.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2)) }
        // The phase ends at Error, not Connected, because the call gets as far as the room join
        // and no further.
        waitFor("State: Error")
        val placed = telecom.lastOutgoingCall
        assertEquals(Uri.fromParts("openbase", "dispatcher", null), placed.address)
        assertEquals(
            OpenbaseCallCoordinator.phoneAccountHandle(rule.activity),
            placed.extras.getParcelable<android.telecom.PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE),
        )
        // single fails if starting the call asked for a room token more than once.
        val request = coder.roomTokenRequests.drop(tokenRequests).single()
        assertTrue((request["room_name"] as String).startsWith("room-"))
        assertEquals("livekit-agent", request["livekit_dispatch_agent_name"])
        // The room is never joined here: LiveKit needs WebRTC's Android native library.
        waitFor("lkjingle_peerconnection_so")
    }

    @Test
    fun endingWhileTheRoomTokenIsFetchedLeavesTheCallEnded() {
        signedIn()
        val coordinator = container.callCoordinator
        val tokenRequests = coder.roomTokenRequests.size
        // The stand-in answers under its own lock: held here, the token request stays pending.
        synchronized(coder) {
            coordinator.startCall()
            waitFor("State: Connecting")
            coordinator.endCall()
            waitFor("State: Idle")
        }
        // Once the lock is released, the held token request goes through, and this wait confirms
        // coder received it.
        rule.waitUntil(15_000) { coder.roomTokenRequests.size > tokenRequests }
        // The pause gives the late token answer time to arrive, so the assertion shows that it did
        // not bring the ended call back.
        Thread.sleep(1_000)
        rule.waitForIdle()
        assertEquals(OpenbaseCallPhase.Idle, coordinator.state.value.phase)
    }

    @Test
    fun telecomCallbacksAndEndCallReachTheCoordinator() {
        val service = Robolectric.setupService(OpenbaseConnectionService::class.java)
        val handle = OpenbaseCallCoordinator.phoneAccountHandle(rule.activity)
        // Each connection is created by the service as Telecom would ask for it, using the same
        // account handle the coordinator uses.
        fun connect() = service.onCreateOutgoingConnection(handle, ConnectionRequest(handle, Uri.parse("openbase:dispatcher"), Bundle())) as OpenbaseConnection
        // Disconnect, abort and reject are each tried on a new connection, and each must leave it
        // disconnected and the mute button reset.
        listOf<(OpenbaseConnection) -> Unit>({ it.onDisconnect() }, { it.onAbort() }, { it.onReject() }).forEach { end ->
            val connection = connect()
            // A muted audio state turns the button into Unmute, which shows the callback reached
            // the coordinator; ending the connection turns it back to Mute.
            connection.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE))
            waitFor("Unmute")
            end(connection)
            waitFor("Mute", substring = false)
            assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        }
        val connection = connect()
        // Turning the speaker on shows the Earpiece toggle. endCall then resets the toggle to
        // Speaker and disconnects the Telecom connection.
        container.callCoordinator.setSpeakerEnabled(true)
        waitFor("Earpiece")
        container.callCoordinator.endCall()
        waitFor("Speaker")
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    }

    /** Started once a room is joined, which LiveKit's native library keeps from happening here. */
    @Test
    fun foregroundServiceShowsOngoingCallNotification() {
        // setupService runs the service's start, so it is already in the foreground with its
        // notification.
        val service = Robolectric.setupService(CallForegroundService::class.java)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Openbase call", shadowOf(notification).contentTitle)
        val channel = service.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals("Calls", channel.name)
    }
}
