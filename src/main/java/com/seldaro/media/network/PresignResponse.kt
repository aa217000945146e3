/*
 * Decodes the presign answer; payload defaults to null, so an answer without that key, such as an
 * error body, still decodes.
 */
package com.seldaro.media.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PresignResponse(
    @SerialName("status")
    val status: String,
    @SerialName("message")
    val message: String,
    @SerialName("payload")
    val payload: PresignPayload? = null
)
