package com.seldaro.core.di

import org.koin.core.context.GlobalContext

/**
 * Resolves from the Koin container that the host app has started.
 */
object SeldaroKoin {
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
