package com.seldaro.core.constant

import com.seldaro.core.di.SeldaroKoin

/**
 * The REST base URL is a setting, given by whoever starts the library.
 */
class SeldaroConfig(private val restBaseUrl: String) {

    fun getRestApiEndPointFor(api: String, path: String): String = restBaseUrl.trimEnd('/') + api + path

    companion object {
        fun shared(): SeldaroConfig = SeldaroKoin.get<SeldaroConfig>()
    }
}
