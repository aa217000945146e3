/*
 * Builds a coroutine exception handler that sends any uncaught coroutine exception to
 * SeldaroLogger.e under the given tag.
 */
package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler

object SeldaroScope {
    fun loggingExceptionHandler(tag: String) = CoroutineExceptionHandler { _, throwable ->
        SeldaroLogger.e(tag, "Uncaught coroutine exception", throwable)
    }
}
