/*
 * Writes each log line to standard error as level letter, tag and message; e adds the throwable's
 * toString after a colon when one is given.
 */
package com.seldaro.core.log

object SeldaroLogger {
    fun d(tag: String, message: String) = System.err.println("D/$tag: $message")

    fun w(tag: String, message: String) = System.err.println("W/$tag: $message")

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        System.err.println("E/$tag: $message${throwable?.let { ": $it" } ?: ""}")
}
