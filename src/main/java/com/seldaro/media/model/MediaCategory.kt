/*
 * Names media kinds, each carrying a string key; keys are not unique, since BANNER and
 * STORE_BANNER both use "banner".
 */
package com.seldaro.media.model

enum class MediaCategory(val key: String) {
    AVATAR("avatar"),
    COVER("cover"),
    LOGO("logo"),
    BANNER("banner"),

    PRODUCT("products"),
    POST("posts"),
    CAMPAIGN("campaigns"),
    MENU("menus"),

    CATALOG("catalog"),
    STORE_IMAGE("images"),
    STORE_BANNER("banner"),

    DELIVERY_PROOF("proof"),

    ATTACHMENT("attachments"),

    UPLOAD("uploads")
}
