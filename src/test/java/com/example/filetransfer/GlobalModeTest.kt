/*
 * Tests Global mode by driving the activity's controls against a MockWebServer whose `routes` play
 * the cloud server. Uploads follow the PIN flow: request a PIN, ask for an upload link, then PUT
 * the bytes to that link. Downloads follow the check flow: check the PIN, ask for a download link,
 * then GET the bytes. A test fills `routes` before it clicks, because the activity only asks for
 * its service; `runService` then starts that service as the system would. Assertions read the
 * screen and the requests the server recorded, which come back from `takeRequest` in the order
 * they arrived.
 */
package com.example.filetransfer

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.ImageView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Global mode's jobs against a cloud server on cloud_url's port. */
@RunWith(RobolectricTestRunner::class)
class GlobalModeTest : AppTest(8080) {

    /**
     * The upload link points back at this same server, so the PUT that follows is answered from
     * `routes` too. `putCode` lets a test make that storage step refuse the bytes, for example
     * with 403.
     */
    private fun serveUpload(putCode: Int = 200) {
        routes["GET /request-pin"] = { json("""{"pin":"123456"}""") }
        routes["POST /upload-link/123456"] = { json("""{"upload_url":"${server.url("/storage/123456")}"}""") }
        routes["PUT /storage/123456"] = { MockResponse().setResponseCode(putCode) }
    }

    /**
     * The pick only makes the activity ask for the upload service, so the service must be started
     * here before the PIN can arrive and show its area.
     */
    private fun upload(vararg uris: Uri) {
        pick(R.id.selectFileButton, *uris)
        runService(FileUploadService::class.java)
        waitFor("the PIN") { shown(R.id.pinResultArea) }
    }

    /**
     * The default body "bytes of <name>" is what the download test later expects to find in the
     * saved file.
     */
    private fun servePin(filename: String, body: MockResponse = json("bytes of $filename")) {
        routes["GET /check/123456"] = { json("""{"status":"ready","filename":"$filename"}""") }
        routes["GET /download-link/123456"] = { json("""{"download_url":"${server.url("/files/123456")}"}""") }
        routes["GET /files/123456"] = { body }
    }

    /**
     * Waits until the info area shows, which needs the check route to report the PIN as ready.
     */
    private fun checkPin(pin: String = "123456") {
        type(R.id.pinInput, pin)
        click(R.id.checkPinButton)
        waitFor("the file's name") { shown(R.id.fileInfoArea) }
    }

    @Test
    fun uploadOneFileShowsItsPinAndQrCode() {
        serveUpload()
        upload(file("notes.txt", "hello cloud"))

        assertEquals("✅ Single Upload complete!", text(R.id.statusText))
        assertEquals("123456", text(R.id.generatedPinText))
        assertNotNull(view<ImageView>(R.id.qrCodeImage).drawable)
        // The requests arrive in order: the PIN request, then the link request whose JSON body
        // carries the name, then the PUT with the raw bytes.
        assertEquals("/request-pin", server.takeRequest().path)
        assertTrue(server.takeRequest().body.readUtf8().contains("notes.txt"))
        assertEquals("hello cloud", server.takeRequest().body.readUtf8())
    }

    @Test
    fun uploadSeveralFilesSendsThemZippedAsOne() {
        serveUpload()
        upload(file("a.txt", "first"), file("b.txt", "second"))

        assertEquals("✅ 2 files uploaded!", text(R.id.statusText))
        assertEquals("123456", text(R.id.generatedPinText))
        // These two calls skip the PIN and link requests, so the third request is the PUT that
        // holds the zip.
        server.takeRequest()
        server.takeRequest()
        val zip = ZipInputStream(server.takeRequest().body.inputStream())
        // `generateSequence` stops at the first null `nextEntry`, and each `readBytes` reads only
        // the current entry, so this maps each entry's name to its content.
        val entries = generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        assertEquals(mapOf("a.txt" to "first", "b.txt" to "second"), entries)
    }

    /**
     * Reports a size of 3L shl 30 bytes (3 × 1,073,741,824 = 3,221,225,472) for any URI, which is
     * over the 2 GB limit, so no real file is needed. Only `query` is ever asked for a value here.
     */
    class HugeFileProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.SIZE)).apply { addRow(arrayOf(3L shl 30)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun filesOverTwoGigabytesAreRefused() {
        Robolectric.setupContentProvider(HugeFileProvider::class.java, "huge")
        pick(R.id.selectFileButton, Uri.parse("content://huge/disk.iso"))

        assertEquals("Selected files exceed 2GB limit. Please choose smaller files.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun refusedOrFailedUploadShowsItsErrorLeavesNoZipAndLetsTheUserTryAgain() {
        // The PUT answers 403, so the service's status shows that HTTP code.
        serveUpload(putCode = 403)
        pick(R.id.selectFileButton, file("notes.txt", "hello"))
        runService(FileUploadService::class.java)
        waitForStatus("Upload error: 403")

        assertTrue(view<Button>(R.id.selectFileButton).isEnabled)
        assertFalse(shown(R.id.cancelUploadButton))
        assertFalse(shown(R.id.progressBar))

        server.shutdown()
        pick(R.id.selectFileButton, file("a.txt", "first"), file("b.txt", "second"))
        runService(FileUploadService::class.java)
        waitFor("the failure") { text(R.id.statusText).startsWith("Error: ") }
        assertTrue(view<Button>(R.id.selectFileButton).isEnabled)
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.endsWith(".zip") })
    }

    @Test
    fun pinCanBeCopiedSharedAndItsQrCodeToggled() {
        serveUpload()
        upload(file("notes.txt", "hello"))

        click(R.id.copyPinButton)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("123456", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("PIN copied!", ShadowToast.getTextOfLatestToast())

        click(R.id.sharePinButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("PIN: 123456") && shared.contains("http://127.0.0.1:8080"))

        click(R.id.showQrToggle)
        assertTrue(shown(R.id.qrArea))
        assertEquals("▼ Hide QR Code", text(R.id.showQrToggle))
        click(R.id.showQrToggle)
        assertFalse(shown(R.id.qrArea))
        assertEquals("▶ Show QR Code", text(R.id.showQrToggle))
    }

    @Test
    fun checkingAReadyPinShowsItsFile() {
        servePin("photo.jpg")
        checkPin()

        assertEquals("photo.jpg", text(R.id.fileInfoName))
        assertTrue(shown(R.id.confirmDownloadButton))
    }

    @Test
    fun checkReportsWaitingUnknownMalformedPinsAndAMissingServer() {
        // Only 111111 has a route. A request for 222222 falls through to the dispatcher's 404,
        // which the app reports as an invalid or expired PIN.
        routes["GET /check/111111"] = { json("""{"status":"waiting"}""") }
        type(R.id.pinInput, "111111")
        click(R.id.checkPinButton)
        waitForStatus("Sender still uploading. Try again shortly.")

        type(R.id.pinInput, "222222")
        click(R.id.checkPinButton)
        waitForStatus("Invalid or expired PIN.")

        // "12345" has five digits, so it is refused on the phone, and the unchanged request count
        // shows that nothing was sent.
        val asked = server.requestCount
        type(R.id.pinInput, "12345")
        click(R.id.checkPinButton)
        assertEquals("Please enter a valid 6-digit PIN.", text(R.id.statusText))
        assertEquals(asked, server.requestCount)

        server.shutdown()
        type(R.id.pinInput, "333333")
        click(R.id.checkPinButton)
        waitForStatus("Network error.")
        assertFalse(shown(R.id.fileInfoArea))
    }

    @Test
    fun scanningAPinQrCodeFillsInThePinAndChecksIt() {
        servePin("scanned.txt")
        click(R.id.scanQrButton)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomCaptureActivity::class.java.name, scan.intent.component!!.className)
        // Runs the capture screen from the very intent the app sent, through its whole lifecycle,
        // to show that it opens and closes. The scan result is then handed back by hand.
        Robolectric.buildActivity(CustomCaptureActivity::class.java, scan.intent).setup().pause().stop().destroy()

        // A URL is not a 6-digit PIN, so it is rejected before any check is made.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://example.com"))
        assertEquals("Invalid QR code.", text(R.id.statusText))

        click(R.id.scanQrButton)
        val again = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "123456"))
        assertEquals("123456", text(R.id.pinInput))
        waitFor("the file's name") { shown(R.id.fileInfoArea) }
        assertEquals("scanned.txt", text(R.id.fileInfoName))
    }

    @Test
    fun downloadByPinSavesUnderTheCheckedNameWithoutOverwriting() {
        servePin("report.pdf")
        // The same route serves both rounds. On the second round report.pdf already exists, so the
        // file is saved as report-1.pdf.
        for (saved in listOf("report.pdf", "report-1.pdf")) {
            checkPin()
            click(R.id.confirmDownloadButton)
            runService(FileDownloadService::class.java)
            waitForStatus("✅ Saved to Downloads: $saved")
            assertEquals("bytes of report.pdf", File(downloads, saved).readText())
        }
    }

    @Test
    fun cancelUploadStopsItInTheService() {
        val release = CountDownLatch(1)
        serveUpload()
        // The latch holds back the PIN response, so the upload is still in flight when it is
        // cancelled. The 10-second bound keeps a missed `countDown` from hanging the server
        // thread.
        routes["GET /request-pin"] = { release.await(10, TimeUnit.SECONDS); json("""{"pin":"123456"}""") }
        pick(R.id.selectFileButton, file("notes.txt", "hello"))
        val upload = runService(FileUploadService::class.java)
        waitFor("the PIN request") { server.requestCount == 1 }

        // The screen changes at once on the click, before the service has heard of the cancel.
        click(R.id.cancelUploadButton)
        assertEquals("❌ Upload cancelled.", text(R.id.statusText))
        assertFalse(shown(R.id.cancelUploadButton))
        assertTrue(view<Button>(R.id.selectFileButton).isEnabled)
        // Only now does the service get the cancel intent, and only after that is the PIN response
        // let through.
        deliverTo(upload)
        release.countDown()
        waitFor("the service to stop") { shadowOf(upload.get()).isStoppedBySelf }
        // The pause gives any late request time to reach the server, so the count of 1 shows that
        // no upload-link request followed the PIN.
        Thread.sleep(300)

        assertEquals(1, server.requestCount)
        assertFalse(shown(R.id.pinResultArea))

        // Cancelled during a zip upload's PIN request, which goes on: no later progress shows
        val zipRelease = CountDownLatch(1)
        routes["GET /request-pin"] = { zipRelease.await(10, TimeUnit.SECONDS); json("""{"pin":"123456"}""") }
        pick(R.id.selectFileButton, file("a.txt", "first"), file("b.txt", "second"))
        val zipUpload = runService(FileUploadService::class.java)
        // Two requests here means the first part's PIN request plus this zip upload's PIN request.
        waitFor("the zip's PIN request") { server.requestCount == 2 }
        click(R.id.cancelUploadButton)
        deliverTo(zipUpload)
        zipRelease.countDown()
        // The zip's removal marks the end of the service's work. Idling the looper then delivers
        // its last status update to the screen.
        waitFor("the zip to go") { app.cacheDir.listFiles()!!.none { it.name.endsWith(".zip") } }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Error: Upload cancelled.", text(R.id.statusText))
        assertFalse(shown(R.id.progressBar))
    }

    @Test
    fun cancelDownloadStopsItAndDeletesThePartialFile() {
        // 4,000,000 bytes at 64 KiB per 100 ms take about 62 chunks, or roughly 6 seconds, so the
        // cancel lands while the file is still partial.
        servePin("big.bin", MockResponse().setBody(Buffer().write(ByteArray(4_000_000))).throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS))
        checkPin()
        click(R.id.confirmDownloadButton)
        val download = runService(FileDownloadService::class.java)
        // The partial file takes the name that the check reported.
        val partial = File(downloads, "big.bin")
        waitFor("a partial file") { partial.length() > 0 }

        click(R.id.cancelDownloadButton)
        assertEquals("❌ Download cancelled.", text(R.id.statusText))
        assertFalse(shown(R.id.cancelDownloadButton))
        deliverTo(download)
        waitFor("the partial file's removal") { !partial.exists() }
        // The status is read again after the service has finished, to show that its last update
        // left the cancel message in place.
        assertEquals("❌ Download cancelled.", text(R.id.statusText))
    }
}
