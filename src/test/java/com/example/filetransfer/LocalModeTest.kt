package com.example.filetransfer

import android.widget.Button
import android.widget.ListView
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Local mode's jobs against a PC program on 127.0.0.1:5000. */
@RunWith(RobolectricTestRunner::class)
class LocalModeTest : AppTest(5000) {

    @Before
    fun switchToLocal() {
        click(R.id.modeLocal)
        type(R.id.ipAddressInput, "127.0.0.1")
        type(R.id.pairingCodeInput, "4321")
    }

    private fun fetch(status: String) {
        click(R.id.localFetchButton)
        waitForStatus(status)
    }

    /**
     * Reads back every item the list's adapter holds, in order.
     */
    private fun listed() = view<ListView>(R.id.availableFilesList).adapter.let { list -> (0 until list.count).map { list.getItem(it) } }

    @Test
    fun fetchListsThePcFiles() {
        routes["GET /files"] = { json("""{"files":["a.txt","b.jpg"]}""") }
        fetch("Tap a file to download.")

        assertEquals(listOf("a.txt", "b.jpg"), listed())
        assertEquals("4321", server.takeRequest().getHeader("X-Auth-Token"))
    }

    @Test
    fun fetchReportsAnEmptyFolderABadListMissingFieldsRefusalAndNoPc() {
        routes["GET /files"] = { json("""{"files":[]}""") }
        fetch("No files on PC.")
        assertEquals(emptyList<Any>(), listed())

        // "[]" is a JSON array, not an object with a "files" field, so the fetch fails while
        // parsing.
        routes["GET /files"] = { json("[]") }
        click(R.id.localFetchButton)
        waitFor("the failure") { text(R.id.statusText).startsWith("Fetch failed: ") }

        // An empty pairing code is refused on the phone. The count of 2 is just the two fetches
        // made before it.
        type(R.id.pairingCodeInput, "")
        click(R.id.localFetchButton)
        assertEquals("Enter PC IP and Pairing Code first.", text(R.id.statusText))
        assertEquals(2, server.requestCount)

        type(R.id.pairingCodeInput, "wrong")
        routes["GET /files"] = { MockResponse().setResponseCode(401) }
        fetch("Fetch failed: HTTP 401")

        server.shutdown()
        click(R.id.localFetchButton)
        waitFor("the failure") { text(R.id.statusText).startsWith("Fetch failed: ") }
    }

    @Test
    fun tappingAListedFileSavesItInDownloadsWithoutOverwriting() {
        routes["GET /files"] = { json("""{"files":["report.txt"]}""") }
        routes["GET /download/report.txt"] = { json("pc bytes") }
        fetch("Tap a file to download.")
        // Takes the /files request off the queue, so that each later `takeRequest` returns a
        // download request.
        server.takeRequest()

        for (saved in listOf("report.txt", "report-1.txt")) {
            // Taps the first row, report.txt. On the second round the name is taken, so the file
            // is saved as report-1.txt.
            shadowOf(view<ListView>(R.id.availableFilesList)).performItemClick(0)
            runService(FileDownloadService::class.java)
            waitForStatus("✅ Saved to Downloads: $saved")
            assertEquals("pc bytes", File(downloads, saved).readText())
            assertEquals("4321", server.takeRequest().getHeader("X-Auth-Token"))
        }
    }

    @Test
    fun sendPostsThePickedFileToThePc() {
        routes["POST /upload"] = { MockResponse() }
        pick(R.id.localSendButton, file("notes.txt", "from the phone"))
        runService(FileUploadService::class.java)
        waitForStatus("✅ Sent to PC!")

        val request = server.takeRequest()
        assertEquals("4321", request.getHeader("X-Auth-Token"))
        val body = request.body.readUtf8()
        // The body must hold a form part named "file" with the picked file's name, and that file's
        // content.
        assertTrue(body, body.contains("name=\"file\"; filename=\"notes.txt\"") && body.contains("from the phone"))
    }

    @Test
    fun sendNeedsThePcAddress() {
        // Clearing the address makes the pick be refused, and no service is asked for.
        type(R.id.ipAddressInput, "")
        pick(R.id.localSendButton, file("notes.txt", "hello"))

        assertEquals("Enter the PC IP address first.", text(R.id.statusText))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun failedSendShowsItsErrorAndLetsTheUserSendAgain() {
        server.shutdown()
        pick(R.id.localSendButton, file("notes.txt", "hello"))
        // The send button stays disabled while the send is pending.
        assertFalse(view<Button>(R.id.localSendButton).isEnabled)
        runService(FileUploadService::class.java)
        waitFor("the failure") { text(R.id.statusText).startsWith("Send failed: ") }

        assertTrue(view<Button>(R.id.localSendButton).isEnabled)
        assertFalse(shown(R.id.progressBar))
    }
}
