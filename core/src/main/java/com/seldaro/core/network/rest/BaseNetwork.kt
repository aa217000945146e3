package com.seldaro.core.network.rest

import com.seldaro.core.log.SeldaroLogger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

abstract class BaseNetwork {
    /** Reads JSON answers; keys this side does not know are skipped. */
    protected val decoder = Json { ignoreUnknownKeys = true }
}

/** The shared REST client; it sends request bodies as JSON. */
val seldaroClient: HttpClient by lazy {
    HttpClient {
        install(ContentNegotiation) { json() }
    }
}

/**
 * Sends [request] and decodes a 2xx body into [T]. A non-2xx answer or an exception is logged and
 * returned as a failure; cancellation is rethrown.
 */
suspend inline fun <reified T> safeApiCall(
    tag: String,
    operation: String,
    decoder: Json,
    request: () -> HttpResponse,
): Result<T> = try {
    val response = request()
    val body = response.bodyAsText()
    if (response.status.isSuccess()) {
        Result.success(decoder.decodeFromString<T>(body))
    } else {
        SeldaroLogger.w(tag, "$operation failed: ${response.status} $body")
        Result.failure(IllegalStateException("$operation failed: ${response.status}"))
    }
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    SeldaroLogger.e(tag, "$operation threw", t)
    Result.failure(t)
}
