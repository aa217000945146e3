/*
 * Checks the argument count, starts Koin, then starts one upload and blocks the main thread on a
 * future until its callback fires. It maps the outcome to an exit code.
 */
package com.seldaro.example

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.di.mediaModule
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * The host app's part: starts Koin with mediaModule and a SeldaroConfig whose REST base URL is the
 * setting SELDARO_REST_BASE_URL, then uploads one file.
 * Arguments: <file> <mimeType> <MediaScope> <MediaCategory> <entityId>
 */
fun main(args: Array<String>) {
    // Exit code 2 marks bad usage, kept apart from 1 for a failed upload and 0 for success.
    if (args.size != 5) {
        System.err.println("usage: <file> <mimeType> <MediaScope> <MediaCategory> <entityId>")
        exitProcess(2)
    }
    // The fallback port 8080 matches MediaStubServer's default, so the stub's main run without
    // MEDIA_STUB_PORT pairs with this example as is.
    val baseUrl = System.getenv("SELDARO_REST_BASE_URL") ?: "http://localhost:8080"
    // Koin must be started before any shared() lookup, since SeldaroConfig.shared() resolves the
    // single declared here.
    startKoin { modules(mediaModule, module { single { SeldaroConfig(baseUrl) } }) }

    val result = CompletableFuture<UploadResult>()
    // Arguments are read out of order: args[4] is the entityId and args[3] the category, as in the
    // usage line; an unknown enum name makes valueOf throw before any request.
    MediaHandler.shared().upload(
        bytes    = File(args[0]).readBytes(),
        mimeType = args[1],
        scope    = MediaScope.valueOf(args[2]),
        entityId = args[4],
        category = MediaCategory.valueOf(args[3]),
    ) { result.complete(it) }

    // get() blocks until the callback completes the future; without it main would reach
    // exitProcess before the upload ends.
    when (val outcome = result.get()) {
        is UploadResult.Success -> println("Uploaded: ${outcome.mediaFile.fileUrl}")
        is UploadResult.Error -> {
            System.err.println("Upload failed: ${outcome.message}")
            exitProcess(1)
        }
    }
    exitProcess(0)
}
