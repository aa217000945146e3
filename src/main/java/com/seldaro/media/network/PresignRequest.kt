/*
 * Defines a kotlinx.serialization data class whose properties map to same-named JSON keys; the
 * last three identifiers default to empty strings.
 */
package com.seldaro.media.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unless the Json instance sets encodeDefaults, properties still at their default values are left
 * out of the encoded output.
 */
@Serializable
data class PresignRequest(
    @SerialName("scope")
    val scope: String,
    @SerialName("entityId")
    val entityId: String,
    @SerialName("category")
    val category: String,
    @SerialName("mimeType")
    val mimeType: String,
    @SerialName("fileSize")
    val fileSize: Long,
    @SerialName("featureObjectId")
    val featureObjectId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("businessId")
    val businessId: String = "",
)
