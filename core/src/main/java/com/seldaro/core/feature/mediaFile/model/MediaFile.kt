/*
 * Serializable model with one field, the file URL, read from JSON key fileUrl.
 */
package com.seldaro.core.feature.mediaFile.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaFile(
    @SerialName("fileUrl")
    val fileUrl: String,
)
