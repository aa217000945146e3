/*
 * Serializable confirmation reply: status and message must be present, while payload becomes null
 * when its field is missing.
 */
package com.seldaro.media.network

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaConfirmResponse(
    @SerialName("status")
    val status: String,
    @SerialName("message")
    val message: String,
    @SerialName("payload")
    val payload: MediaFile? = null
)
