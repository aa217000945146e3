package com.seldaro.media.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Media upload worker.
 *
 * Upload flow:
 *   1. [presign] — server returns a presigned `uploadUrl`.
 *   2. [uploadToR2] — PUT the bytes to the presigned URL, attempting up to
 *      `maxRetries` times; returns `false` when every attempt fails.
 *   3. [confirm] — finalise; server returns the canonical [MediaFile] JSON.
 */
class MediaNetwork : BaseNetwork() {

    /**
     * Scope for the callback-based [presign] and [confirm] fire-and-forget
     * wrappers. Uncaught exceptions go to [SeldaroScope.loggingExceptionHandler];
     * the [SupervisorJob] keeps one failing wrapper from cancelling the others.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG),
    )

    /**
     * Dedicated Ktor client for presigned R2 PUTs, lazily built on first use.
     *
     * Request, connect and socket timeouts are set explicitly; request and
     * socket timeouts are 10 minutes to leave room for large uploads.
     */
    private val r2Client by lazy {
        HttpClient {
            install(HttpTimeout) {
                // 600_000 ms is 10 minutes; the connect timeout of 30_000 ms is 30 seconds.
                requestTimeoutMillis = 600_000
                connectTimeoutMillis = 30_000
                socketTimeoutMillis = 600_000
            }
        }
    }

    /**
     * Fire-and-forget wrapper for call sites that have no coroutine scope of
     * their own. Prefer [presignAsync] from any already-suspending caller.
     */
    fun presign(
        request: PresignRequest,
        onResult: (PresignResponse?) -> Unit,
    ) {
        scope.launch {
            // onResult runs on Dispatchers.Default; a failed Result reaches it as null.
            onResult(presignAsync(request).getOrNull())
        }
    }

    /**
     * `PUT` the raw bytes to the presigned `uploadUrl` using the Ktor client.
     *
     * Makes up to [maxRetries] attempts, moving on after a non-2xx response
     * or an exception. Each attempt re-sends the full body.
     *
     * @return `true` on a 2xx response, `false` otherwise.
     */
    suspend fun uploadToR2(
        uploadUrl: String,
        bytes: ByteArray,
        mimeType: String,
        maxRetries: Int = 3,
    ): Boolean {
        // Attempts run back to back with no delay. With maxRetries of zero or less no request is
        // sent and the result is false.
        repeat(maxRetries) { attempt ->
            try {
                val response = r2Client.put(uploadUrl) {
                    header(HttpHeaders.ContentType, mimeType)
                    header(HttpHeaders.ContentLength, bytes.size.toLong())
                    setBody(bytes)
                }
                if (response.status.isSuccess()) return true
                // attempt starts at zero, so with the default of 3 the logs read attempts 1 to 3.
                SeldaroLogger.w(TAG, "R2 upload attempt ${attempt + 1} failed: ${response.status}")
            } catch (t: Throwable) {
                // Rethrown so that cancelling the caller stops the loop at once instead of being
                // logged and counted as a failed attempt.
                if (t is CancellationException) throw t
                SeldaroLogger.w(TAG, "R2 upload attempt ${attempt + 1} threw: ${t.message}")
                // The error is logged only when the last attempt throws. A final non-2xx response
                // gets just the warning above.
                if (attempt == maxRetries - 1) {
                    SeldaroLogger.e(TAG, "R2 upload exhausted retries", t)
                }
            }
        }
        return false
    }

    /**
     * Fire-and-forget convenience wrapper. Prefer [confirmAsync] from any
     * already-suspending caller.
     */
    fun confirm(
        fileId: String,
        onResult: (MediaFile?) -> Unit,
    ) {
        scope.launch {
            // As in presign, a failure reaches onResult as null.
            onResult(confirmAsync(fileId).getOrNull())
        }
    }

    /**
     * Ask the server to issue a presigned `PUT` URL.
     */
    suspend fun presignAsync(request: PresignRequest): Result<PresignResponse> {
        // The key is made once, outside the request block, so every send that block makes carries
        // the same key. Each call to presignAsync gets its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "presign", decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(MEDIA_API, "presign")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }

    /**
     * Confirm the upload of [fileId].
     */
    suspend fun confirmAsync(fileId: String): Result<MediaFile> {
        // Same rule as presignAsync: one key per confirmAsync call.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(TAG, "confirm", decoder) {
            // fileId goes into the path as is, so "abc" gives "abc/confirm".
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(MEDIA_API, "$fileId/confirm")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
            }
        }
    }

    companion object {
        private const val TAG = "MediaNetwork"
        private const val MEDIA_API = "/api/v1/media/"

        /**
         * Returns the instance bound in the Koin root scope.
         */
        fun shared(): MediaNetwork = SeldaroKoin.get<MediaNetwork>()
    }
}
