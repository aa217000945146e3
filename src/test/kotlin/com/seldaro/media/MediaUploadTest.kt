/*
 * Runs MediaHandler and MediaNetwork over real HTTP against a MediaStubServer created with the
 * test instance. Koin is started once before the tests with a SeldaroConfig pointing at that
 * server, and both are stopped after them. Tests cover a full upload read back from storage, a
 * refused presign, a refused storage PUT and a confirm for a file whose bytes never came.
 */
package com.seldaro.media

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.media.di.mediaModule
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.media.network.MediaNetwork
import com.seldaro.media.network.PresignRequest
import com.seldaro.stubs.MediaStubServer
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

// Against the stand-in on a free port, with Koin begun as the example begins it.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MediaUploadTest {

    /**
     * PER_CLASS makes a single test instance, so all tests share this one server and its in-memory
     * files.
     */
    private val stub = MediaStubServer().start()

    @BeforeAll
    fun startKoin() {
        // baseUrl is read after start(), so the config carries the port the server actually bound.
        startKoin { modules(mediaModule, module { single { SeldaroConfig(stub.baseUrl) } }) }
    }

    @AfterAll
    fun stop() {
        // Koin is stopped so that a later startKoin in another test class does not fail on an
        // already started context.
        stopKoin()
        stub.stop()
    }

    private fun upload(bytes: ByteArray, entityId: String): UploadResult {
        val result = CompletableFuture<UploadResult>()
        MediaHandler.shared().upload(bytes, "image/png", MediaScope.STORE, entityId, MediaCategory.LOGO) {
            result.complete(it)
        }
        // The 10-second timeout turns a callback that never comes into a TimeoutException instead
        // of a hung test.
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun `uploads a file end to end`() {
        // Bytes run 0..4095 through toByte, wrapping (128 becomes -128), so the content varies and
        // a swap or cut shows up in the comparison.
        val bytes = ByteArray(4096) { it.toByte() }
        val result = upload(bytes, "store-7") as UploadResult.Success

        assertTrue(result.mediaFile.fileUrl.startsWith("${stub.baseUrl}/objects/"))
        // The URL is fetched with a plain GET from the stub's objects route, checking the stored
        // type and bytes round-trip.
        val stored = URL(result.mediaFile.fileUrl).openConnection()
        assertEquals("image/png", stored.contentType)
        assertArrayEquals(bytes, stored.getInputStream().readBytes())
    }

    @Test
    fun `reports a refused presign`() {
        // The stub's presign answers 400 when entityId is empty; the test expects that refusal to
        // surface as this Error.
        assertEquals(UploadResult.Error("Failed to obtain presigned URL — check auth token"), upload(byteArrayOf(1), ""))
    }

    @Test
    fun `uploadToR2 is false when the storage refuses`() = runBlocking {
        // No file was presigned under this id, so the stub answers 404 to the PUT.
        assertFalse(MediaNetwork.shared().uploadToR2("${stub.baseUrl}/objects/unknown", byteArrayOf(1), "image/png"))
    }

    @Test
    fun `confirm calls back null for a file whose bytes never came`() {
        val network = MediaNetwork.shared()
        val request = PresignRequest("u", "user-1", "avatar", "image/png", 10)
        // The file is presigned, but no bytes are ever sent to its upload URL.
        val fileId = runBlocking { network.presignAsync(request) }.getOrThrow().payload!!.fileId

        val confirmed = CompletableFuture<MediaFile?>()
        network.confirm(fileId) { confirmed.complete(it) }
        // The stub answers 409 to confirming a file with no bytes, and the callback is expected to
        // get null.
        assertNull(confirmed.get(10, TimeUnit.SECONDS))
    }
}
