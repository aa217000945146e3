@file:JvmName("MediaHandlerKt")
package com.seldaro.media

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// Suspends until the callback-style block delivers its result.
internal suspend fun <T> awaitCallback(block: ((T) -> Unit) -> Unit): T =
    suspendCancellableCoroutine { cont ->
        block { value -> cont.resume(value) }
    }
