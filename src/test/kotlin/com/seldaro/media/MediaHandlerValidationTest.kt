/*
 * Checks that MediaHandler.upload refuses bad input by itself. Each case gathers the callbacks in
 * a list and expects exactly one Error with a fixed message.
 */
package com.seldaro.media

import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MediaHandlerValidationTest {

    // Each refusal must arrive before upload() returns, so no server or Koin is needed.
    private fun refusal(bytes: ByteArray, mimeType: String): UploadResult {
        // A plain list is enough only because every callback is expected on this thread before
        // upload returns.
        val results = mutableListOf<UploadResult>()
        // The handler is built directly instead of through shared().
        MediaHandler().upload(bytes, mimeType, MediaScope.USER, "u1", MediaCategory.AVATAR) { results += it }
        // single() throws if no callback came or more than one did, so a late or repeated callback
        // fails the test.
        return results.single()
    }

    @Test
    fun `refuses a type outside the exact allowlist`() {
        assertEquals(UploadResult.Error("Unsupported file type: text/plain"), refusal(byteArrayOf(1), "text/plain"))
        // The upper-case type is expected to be refused too, so matching is case-sensitive.
        assertEquals(UploadResult.Error("Unsupported file type: IMAGE/PNG"), refusal(byteArrayOf(1), "IMAGE/PNG"))
    }

    @Test
    fun `refuses empty bytes`() {
        assertEquals(UploadResult.Error("File is empty"), refusal(ByteArray(0), "image/png"))
    }

    @Test
    fun `refuses a file over its kind's limit`() {
        // 20 * 1024 * 1024 = 20971520, so 20971521 is one byte over the image limit named in the
        // message.
        val image = 20 * 1024 * 1024 + 1
        assertEquals(
            UploadResult.Error("File too large: $image bytes (max 20971520)"),
            refusal(ByteArray(image), "image/png")
        )
        // 50 * 1024 * 1024 = 52428800; a PDF of 52428801 bytes is one over, showing the limit
        // depends on the type.
        val pdf = 50 * 1024 * 1024 + 1
        assertEquals(
            UploadResult.Error("File too large: $pdf bytes (max 52428800)"),
            refusal(ByteArray(pdf), "application/pdf")
        )
    }
}
