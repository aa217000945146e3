/*
 * Names media owner kinds, each with a one-letter prefix string.
 */
package com.seldaro.media.model

enum class MediaScope(val prefix: String) {
    USER("u"),
    BUSINESS("b"),
    STORE("s"),
    ORDER("o"),
    MESSAGE("m"),
    GATHERING("g")
}
