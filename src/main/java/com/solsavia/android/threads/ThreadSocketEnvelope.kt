/*
 * Holds one thread socket message: a type tag plus an optional, untyped payload.
 */
package com.solsavia.android.threads

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ThreadSocketEnvelope(
    val type: String,
    val data: Any? = null,
)
