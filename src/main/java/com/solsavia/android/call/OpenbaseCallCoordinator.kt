/*
 * Ties a self-managed Android telecom call to a LiveKit voice room and publishes its progress
 * through one state flow. startCall places the call under this app's phone account, then fetches a
 * room token from the backend and joins a newly named room; endCall and onConnectionEnded leave
 * the room and reset the state. The room name kept in state marks the current attempt, and
 * connectLiveKit compares it after each suspension so that a call ended in the meantime is not
 * carried on. Coroutines launched here start on Main.immediate. install must run before current is
 * called.
 */
package com.solsavia.android.call

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.solsavia.android.OpenbaseContainer
import com.solsavia.android.core.Constants
import com.solsavia.android.network.OpenbaseApiClient
import com.solsavia.android.settings.SettingsRepository
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.UUID

class OpenbaseCallCoordinator(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val apiClient: OpenbaseApiClient
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls on this
     * coordinator still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val telecomManager = context.getSystemService(TelecomManager::class.java)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val _state = MutableStateFlow(OpenbaseCallState())
    /**
     * Set by connectLiveKit and cleared by disconnectLiveKit, so it is null whenever no room is
     * held.
     */
    private var room: Room? = null
    /**
     * Supplied from outside through setConnection; endCall and connectLiveKit act on it only when
     * it is set.
     */
    private var connection: OpenbaseConnection? = null

    val state: StateFlow<OpenbaseCallState> = _state.asStateFlow()

    fun registerPhoneAccount() {
        val handle = phoneAccountHandle(context)
        // CAPABILITY_SELF_MANAGED makes this a self-managed account, so the app presents its own
        // call UI.
        val account = PhoneAccount.builder(handle, "Openbase")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .setShortDescription("Openbase voice sessions")
            .build()
        telecomManager.registerPhoneAccount(account)
    }

    fun startCall() {
        scope.launch {
            _state.value = OpenbaseCallState(phase = OpenbaseCallPhase.Dialing)
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle(context))
                // Each call gets a fresh random id, which is passed through the placeCall extras.
                putString(EXTRA_CALL_ID, UUID.randomUUID().toString())
            }

            runCatching {
                // The call is placed to a fixed "openbase" URI rather than to a phone number.
                val uri = Uri.fromParts("openbase", "dispatcher", null)
                telecomManager.placeCall(uri, extras)
            }.onFailure { error ->
                _state.value = OpenbaseCallState(
                    phase = OpenbaseCallPhase.Error,
                    error = error.message
                )
            }

            // The LiveKit connection is started whether or not placeCall succeeded.
            connectLiveKit()
        }
    }

    fun endCall() {
        scope.launch {
            _state.value = _state.value.copy(phase = OpenbaseCallPhase.Ending)
            connection?.setDisconnectedAndDestroy()
            disconnectLiveKit()
        }
    }

    fun setConnection(newConnection: OpenbaseConnection?) {
        this.connection = newConnection
    }

    fun setMuted(muted: Boolean) {
        scope.launch {
            runCatching {
                // Muting means disabling the microphone. The flag is stored even when there is no
                // room or the call throws, and connectLiveKit applies it after joining.
                room?.localParticipant?.setMicrophoneEnabled(!muted)
            }
            _state.value = _state.value.copy(isMuted = muted)
        }
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        // Runs on the caller's thread, not through the scope.
        audioManager.isSpeakerphoneOn = enabled
        _state.value = _state.value.copy(isSpeakerEnabled = enabled)
    }

    fun onConnectionEnded() {
        scope.launch {
            disconnectLiveKit()
        }
    }

    private suspend fun connectLiveKit() {
        val settings = settingsRepository.settings.first()
        // A new lowercase random name per attempt, which also identifies this attempt in the
        // checks below.
        val roomName = "room-${UUID.randomUUID().toString().lowercase()}"
        _state.value = _state.value.copy(phase = OpenbaseCallPhase.Connecting, roomName = roomName)

        // runCatching is inline, so the early returns inside leave connectLiveKit entirely and
        // skip onFailure.
        runCatching {
            val token = fetchRoomToken(roomName)
            // A call ended (or replaced) while the token was fetched has no room to join.
            if (_state.value.roomName != roomName) return
            val room = LiveKit.create(appContext = context)
            this.room = room
            room.connect(settings.liveKitUrl, token)
            // Ending the call during connect has already disconnected this room.
            if (_state.value.roomName != roomName) return
            room.localParticipant.setMicrophoneEnabled(!_state.value.isMuted)

            // Started only after the room is joined; disconnectLiveKit stops it again.
            context.startService(Intent(context, CallForegroundService::class.java))
            connection?.setActive()
            _state.value = _state.value.copy(phase = OpenbaseCallPhase.Connected)
        }.onFailure { error ->
            // A connect failing because the call was ended is no error of the ended call.
            if (_state.value.roomName != roomName) return
            // Reset first: disconnectLiveKit returns the state to Idle, which would hide the error.
            disconnectLiveKit()
            _state.value = OpenbaseCallState(
                phase = OpenbaseCallPhase.Error,
                error = error.message
            )
        }
    }

    private suspend fun disconnectLiveKit() {
        // Disconnect errors are swallowed, so the room is still dropped and the state still
        // returns to its default.
        runCatching {
            room?.disconnect()
        }
        room = null
        context.stopService(Intent(context, CallForegroundService::class.java))
        _state.value = OpenbaseCallState()
    }

    private suspend fun fetchRoomToken(roomName: String): String {
        val response = apiClient.post(
            "/api/livekit-room-token/",
            mapOf(
                "room_name" to roomName,
                "livekit_dispatch_agent_name" to Constants.LIVEKIT_DISPATCH_AGENT_ID
            )
        )

        // Takes the first "token" string value from the raw response text. A value that contains
        // an escaped quote would be cut short at that quote.
        val token = Regex(""""token"\s*:\s*"([^"]+)"""")
            .find(response)
            ?.groupValues
            ?.getOrNull(1)

        // A missing token throws here, and connectLiveKit's runCatching turns that into the Error
        // state.
        return token ?: error("LiveKit room token missing from response.")
    }

    companion object {
        const val EXTRA_CALL_ID = "com.solsavia.android.call.CALL_ID"
        private const val PHONE_ACCOUNT_ID = "openbase"

        fun phoneAccountHandle(context: Context): PhoneAccountHandle = PhoneAccountHandle(
            ComponentName(context, OpenbaseConnectionService::class.java),
            PHONE_ACCOUNT_ID
        )

        /**
         * Volatile so that an instance installed on one thread is seen by current() on another.
         */
        @Volatile
        private var installed: OpenbaseCallCoordinator? = null

        fun install(container: OpenbaseContainer) {
            installed = container.callCoordinator
        }

        /**
         * requireNotNull throws IllegalArgumentException if install has not run yet.
         */
        fun current(): OpenbaseCallCoordinator = requireNotNull(installed) {
            "OpenbaseCallCoordinator is not installed."
        }
    }
}
