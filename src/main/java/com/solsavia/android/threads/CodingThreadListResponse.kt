/*
 * Holds one page of threads from a paginated list response.
 */
package com.solsavia.android.threads

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CodingThreadListResponse(
    val threads: List<CodingThread> = emptyList(),
    val count: Int = threads.size,
    val page: Int = 1,
    @Json(name = "page_size") val pageSize: Int = threads.size,
    val next: String? = null,
    val previous: String? = null
)
