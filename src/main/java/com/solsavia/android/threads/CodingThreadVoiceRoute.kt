/*
 * A thread's voice role and whether it is active, defaulting to inactive "none".
 */
package com.solsavia.android.threads

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CodingThreadVoiceRoute(
    val role: String = "none",
    val active: Boolean = false,
)
