/*
 * Defines a serializable record of four strings, each bound to a same-named JSON key through
 * kotlinx.serialization.
 */
package com.seldaro.media.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default or is nullable, so decoding fails when any key is missing or null;
 * expiresAt stays an unparsed string.
 */
@Serializable
data class PresignPayload(
    @SerialName("fileId")
    val fileId: String,
    @SerialName("uploadUrl")
    val uploadUrl: String,
    @SerialName("mediaUrl")
    val mediaUrl: String,
    @SerialName("expiresAt")
    val expiresAt: String,
)
