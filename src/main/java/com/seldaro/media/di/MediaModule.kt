/*
 * Registers MediaNetwork and MediaHandler as Koin singletons, so every injection shares one
 * instance.
 */
package com.seldaro.media.di

import com.seldaro.media.MediaHandler
import com.seldaro.media.network.MediaNetwork
import org.koin.core.module.Module
import org.koin.dsl.module

val mediaModule: Module = module {
    single { MediaNetwork() }

    single { MediaHandler() }
}
