/*
 * Checks an in-memory file's MIME type and size on the caller's thread, then runs a three-step
 * upload in a background coroutine. The steps are: request a presigned URL, PUT the bytes to it,
 * then confirm with the server by file id. Each step must succeed before the next starts, and the
 * first failure ends the flow with an Error. Results reach the caller only through onResult, and
 * awaitCallback turns the network's callback-style presign and confirm calls into suspending
 * calls.
 */
package com.seldaro.media

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.media.network.MediaNetwork
import com.seldaro.media.network.PresignRequest
import com.seldaro.media.network.PresignResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class MediaHandler {

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling others launched on this
     * shared scope; work runs on the Default dispatcher, so async outcomes reach onResult off the
     * caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun upload(
        bytes:           ByteArray,
        mimeType:        String,
        scope:           MediaScope,
        entityId:        String,
        category:        MediaCategory,
        featureObjectId: String = "",
        userId:          String = "",
        businessId:      String = "",
        onResult: (UploadResult) -> Unit
    ) {
        // 1) Validate mime type
        if (mimeType !in ALLOWED_MIME_TYPES) {
            // Validation failures call onResult synchronously, before any coroutine is launched.
            onResult(UploadResult.Error("Unsupported file type: $mimeType"))
            return
        }

        // 2) Validate size by media type
        if (bytes.isEmpty()) {
            onResult(UploadResult.Error("File is empty"))
            return
        }

        // Within the allowed set, only application/pdf falls through to the else branch.
        val maxAllowed = when {
            mimeType.startsWith("image/") -> IMAGE_MAX_BYTES
            mimeType.startsWith("video/") -> VIDEO_MAX_BYTES
            mimeType.startsWith("audio/") -> AUDIO_MAX_BYTES
            else                          -> DOC_MAX_BYTES
        }
        val size = bytes.size.toLong()
        // For example, a 25 MB image (26,214,400 bytes) exceeds the 20,971,520-byte image limit
        // and is rejected, while the same size as video/mp4 passes under the 52,428,800-byte
        // limit.
        if (size > maxAllowed) {
            onResult(UploadResult.Error("File too large: $size bytes (max $maxAllowed)"))
            return
        }

        // The explicit this is required because the upload parameter named scope shadows this
        // field; inside the block, plain scope refers to the MediaScope argument.
        this.scope.launch {
            val network = MediaNetwork.shared()

            // 3) Presign — get a signed R2 upload URL
            val presignResponse = awaitCallback<PresignResponse?> { cb ->
                network.presign(
                    PresignRequest(
                        scope           = scope.prefix,
                        entityId        = entityId,
                        category        = category.key,
                        mimeType        = mimeType,
                        fileSize        = size,
                        featureObjectId = featureObjectId,
                        userId          = userId,
                        businessId      = businessId
                    ),
                    cb
                )
            }
            // A null response and a response with a null payload are handled the same way.
            val presign = presignResponse?.payload

            if (presign == null) {
                onResult(UploadResult.Error("Failed to obtain presigned URL — check auth token"))
                return@launch
            }

            SeldaroLogger.d(TAG, "Presign OK fileId=${presign.fileId}")

            // 4) PUT bytes to R2 using the signed upload URL
            val uploaded = network.uploadToR2(
                uploadUrl = presign.uploadUrl,
                bytes     = bytes,
                mimeType  = mimeType
            )

            // The flow stops here, so confirm is never called for this fileId.
            if (!uploaded) {
                onResult(UploadResult.Error("R2 upload failed after retries for fileId=${presign.fileId}"))
                return@launch
            }

            SeldaroLogger.d(TAG, "R2 PUT OK fileId=${presign.fileId}")

            // 5) Confirm — tell the server the upload is complete
            val mediaFile = awaitCallback<MediaFile?> { cb ->
                network.confirm(presign.fileId, cb)
            }

            // A null MediaFile is confirm's only failure signal; its message differs from the
            // earlier errors because the PUT already succeeded.
            if (mediaFile != null) {
                SeldaroLogger.d(TAG, "Confirm OK fileUrl=${mediaFile.fileUrl}")
                onResult(UploadResult.Success(mediaFile))
            } else {
                SeldaroLogger.w(TAG, "Confirm call failed; upload not committed for fileId=${presign.fileId}")
                onResult(
                    UploadResult.Error(
                        "Upload not confirmed — bytes reached R2 but server confirm failed for fileId=${presign.fileId}"
                    )
                )
            }
        }
    }

    companion object {
        private const val TAG = "MediaHandler"

        // Max allowed file sizes (bytes)
        private const val IMAGE_MAX_BYTES = 20L * 1024 * 1024   //  20 MB
        private const val VIDEO_MAX_BYTES = 50L * 1024 * 1024   //  50 MB
        private const val AUDIO_MAX_BYTES = 50L * 1024 * 1024   //  50 MB
        private const val DOC_MAX_BYTES   = 50L * 1024 * 1024   //  50 MB

        // Allowed MIME types
        private val ALLOWED_MIME_TYPES = setOf(
            "image/jpeg", "image/png", "image/gif", "image/webp",
            "image/svg+xml", "image/avif", "image/heic", "image/heif",
            "video/mp4", "video/webm", "video/ogg", "video/quicktime",
            "audio/mpeg", "audio/ogg", "audio/wav", "audio/webm", "audio/aac",
            "application/pdf"
        )

        /**
         * Looks the handler up through SeldaroKoin rather than constructing one, so the instance
         * and its coroutine scope come from that container's registration.
         */
        fun shared(): MediaHandler = SeldaroKoin.get<MediaHandler>()
    }
}

// Suspends until the callback-style block delivers its result.
internal suspend fun <T> awaitCallback(block: ((T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        block { value -> cont.resume(value) }
    }
