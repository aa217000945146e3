/*
 * Returns a new random UUID string on every call; no two calls share state.
 */
package com.seldaro.core.network

import java.util.UUID

object IdempotencyKey {
    fun fresh(): String = UUID.randomUUID().toString()
}
