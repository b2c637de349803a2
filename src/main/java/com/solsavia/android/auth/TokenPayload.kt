/*
 * JSON shape of the token reissue response; the refresh token can be absent.
 */
package com.solsavia.android.auth

import com.squareup.moshi.Json

internal data class TokenPayload(
    @Json(name = "access_token") val accessToken: String,
    @Json(name = "refresh_token") val refreshToken: String?,
)
