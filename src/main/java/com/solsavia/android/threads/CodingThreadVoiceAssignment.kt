/*
 * Links a thread to an optional agent and voice, decoded by Moshi from snake_case keys; source is
 * empty when absent.
 */
package com.solsavia.android.threads

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CodingThreadVoiceAssignment(
    @Json(name = "thread_id") val threadId: String = "",
    @Json(name = "agent_name") val agentName: String? = null,
    @Json(name = "voice_id") val voiceId: String? = null,
    @Json(name = "voice_name") val voiceName: String? = null,
    val source: String = "",
)
