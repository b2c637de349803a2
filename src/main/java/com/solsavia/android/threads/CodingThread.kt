/*
 * Models one coding thread decoded by Moshi from snake_case JSON, with defaults so absent fields
 * still decode. Computed properties build display text from optional fields in fallback order and
 * classify the thread by its voice route role.
 */
package com.solsavia.android.threads

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CodingThread(
    @Json(name = "thread_id") val threadId: String,
    val directory: String = "",
    val name: String? = null,
    @Json(name = "agent_name") val agentName: String? = null,
    @Json(name = "display_name") val displayName: String? = null,
    val title: String? = null,
    val preview: String? = null,
    @Json(name = "is_favorite") val isFavorite: Boolean = false,
    @Json(name = "favorited_at") val favoritedAt: String? = null,
    @Json(name = "created_at") val createdAt: String = "",
    @Json(name = "updated_at") val updatedAt: String? = null,
    val status: String? = null,
    @Json(name = "voice_route") val voiceRoute: CodingThreadVoiceRoute = CodingThreadVoiceRoute(),
    @Json(name = "voice_assignment") val voiceAssignment: CodingThreadVoiceAssignment? = null,
    @Json(name = "current_turn") val currentTurn: CodingThreadTurn? = null,
    @Json(name = "turn_history") val turnHistory: List<CodingThreadTurn> = emptyList()
) {
    // Display name, then title, then the first preview line, then the last path segment, then a short thread id.
    val label: String
        get() {
            // Blank strings are skipped, so an empty display name falls through to the title, and
            // only the first preview line counts.
            val explicit = displayName?.takeIf { it.isNotBlank() }
                ?: title?.takeIf { it.isNotBlank() }
                ?: preview?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
            if (explicit != null) {
                return explicit
            }
            // For directory "/src/app" this yields "app"; an empty directory or one ending in '/'
            // yields the first eight characters of threadId.
            return directory.substringAfterLast('/').ifBlank { threadId.take(8) }
        }

    /**
     * A trailing slash gives a blank segment, so the whole directory is shown instead.
     */
    val projectLabel: String
        get() = directory.substringAfterLast('/').ifBlank { directory }

    /**
     * The thread's own status wins, then the current turn, then the latest history turn, else
     * "idle".
     */
    val statusText: String
        get() = status ?: currentTurn?.status ?: turnHistory.lastOrNull()?.status ?: "idle"

    val isDispatchConversation: Boolean
        get() = voiceRoute.role == "dispatcher"

    val isActiveVoiceTarget: Boolean
        get() = voiceRoute.role == "active_target"
}
