/*
 * Models one turn of a coding thread, decoded by Moshi from snake_case JSON keys; any key that is
 * absent takes its constructor default.
 */
package com.solsavia.android.threads

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CodingThreadTurn(
    @Json(name = "turn_id") val turnId: String = "",
    @Json(name = "run_id") val runId: String? = null,
    @Json(name = "started_at") val startedAt: String = "",
    @Json(name = "completed_at") val completedAt: String? = null,
    val status: String = "",
    val prompt: String = "",
    val message: String? = null,
    @Json(name = "accumulated_output") val accumulatedOutput: String? = null,
    @Json(name = "accumulated_stderr") val accumulatedStderr: String? = null,
    @Json(name = "return_code") val returnCode: Int? = null,
) {
    /**
     * A blank turnId falls back to runId: turnId "" with runId "r1" gives "r1", and no runId gives
     * "".
     */
    val id: String get() = turnId.ifBlank { runId ?: "" }
    /**
     * Same fallback, from a blank prompt to message.
     */
    val displayPrompt: String get() = prompt.ifBlank { message ?: "" }
}
