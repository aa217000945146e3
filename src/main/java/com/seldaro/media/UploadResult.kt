/*
 * Upload outcome: Success holds the confirmed MediaFile; Error holds a message and optional cause.
 */
package com.seldaro.media

import com.seldaro.core.feature.mediaFile.model.MediaFile

sealed class UploadResult {
    data class Success(val mediaFile: MediaFile) : UploadResult()
    data class Error(val message: String, val cause: Throwable? = null) : UploadResult()
}
