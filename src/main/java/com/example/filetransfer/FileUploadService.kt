/*
 * Runs file uploads as a foreground service on a background thread, in one of three ways chosen
 * from the start intent: a multipart POST of one file to a PC on the local network, a PUT of one
 * file to a signed URL fetched from the cloud server, or the same cloud PUT of a zip built from
 * several files. Each path first copies or zips the content into cacheDir, streams it through
 * createProgressRequestBody, and deletes the cache file in a finally block. Progress and results
 * go out as package-restricted broadcasts and through one notification that the service keeps
 * replacing. A CANCEL_UPLOAD intent sets uploadCancelled, which the streaming loops poll, and
 * cancels the call held in activeUploadCall.
 */
package com.example.filetransfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.OpenableColumns

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import okio.BufferedSink

import org.json.JSONObject

class FileUploadService : Service() {

    private val CHANNEL_ID = "file_upload_channel"
    private val NOTIFICATION_ID = 101
    /**
     * Assigned in onCreate, so it may only be read by code that runs after onCreate, such as the
     * worker threads started from onStartCommand.
     */
    private lateinit var CLOUD_URL: String
    // Read from the worker thread and the progress body while an upload runs. Set under the
    // service's lock, which broadcastUpdate sends under too, so no progress follows the cancel message.
    @Volatile private var uploadCancelled = false
    /**
     * The network call now running, kept so a CANCEL_UPLOAD intent can abort it; the worker's
     * finally sets it back to null.
     */
    private var activeUploadCall: Call? = null
    /**
     * The long write and read timeouts let large bodies stream for up to five minutes of
     * inactivity, while an unreachable host still fails within 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Get cloud URL from resources
        CLOUD_URL = getString(R.string.cloud_url)
    }

    /**
     * Each start either handles a cancel at once on the main thread or starts a new worker thread,
     * and always returns START_NOT_STICKY so the system does not restart the service with a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) return START_NOT_STICKY

        // The cancel message is sent with progress -1, which passes the filter in broadcastUpdate
        // even though uploadCancelled is already set.
        if (intent.action == "CANCEL_UPLOAD") {
            synchronized(this) { uploadCancelled = true }
            activeUploadCall?.cancel()
            broadcastUpdate("Error: Upload cancelled.", -1)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // A new start clears any earlier cancel so this upload's progress messages are not
        // filtered out.
        uploadCancelled = false
        val action = intent.action
        // A missing "uris" extra becomes an empty list; in cloud mode that matches neither branch
        // below, so the thread just stops the service.
        val uris = intent.getStringArrayListExtra("uris")?.map { Uri.parse(it) } ?: emptyList()
        val ip = intent.getStringExtra("ip") ?: ""
        val pin = intent.getStringExtra("pin") ?: "" // Can be empty for auto-PIN cloud
        val pairingCode = intent.getStringExtra("pairingCode") ?: ""
        val isLocal = intent.getBooleanExtra("isLocal", false)

        // startForeground is called before the thread starts, so the notification exists before
        // the first updateNotification call replaces it.
        startForeground(NOTIFICATION_ID, createNotification("Starting upload...", 0))

        Thread {
            try {
                if (isLocal) {
                    // Local mode sends only the first URI; any further URIs are ignored.
                    if (uris.isNotEmpty() && ip.isNotEmpty()) {
                        handleLocalUpload(uris[0], ip, pairingCode)
                    } else {
                        broadcastUpdate("Error: Invalid inputs for local mode", 0)
                    }
                } else {
                    // CLOUD MODE LOGIC
                    if (uris.size == 1) {
                        handleCloudSingleUpload(uris[0], pin)
                    } else if (uris.size > 1) {
                        handleCloudMultipleUpload(uris)
                    }
                }
            } catch (e: Exception) {
                val msg = e.localizedMessage ?: ""
                // The size-limit message is shown as-is, without the "Error: " prefix; every other
                // failure gets that prefix.
                val displayMsg = if (msg.startsWith("File is large")) {
                    msg
                } else {
                    "Error: $msg"
                }
                // Cancelling makes the stream throw, so that exception is silenced here to leave
                // the cancel message as the last status.
                if (!uploadCancelled) broadcastUpdate(displayMsg, -1)
            } finally {
                // Runs on every outcome, so the service always leaves the foreground and stops
                // itself when the worker ends.
                activeUploadCall = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }.start()

        return START_NOT_STICKY
    }

    // --- LOCAL UPLOAD ---
    private fun handleLocalUpload(uri: Uri, ip: String, pairingCode: String) {
        // The PC is reached over plain HTTP on port 5000, with the pairing code sent as the
        // X-Auth-Token header.
        val url = "http://$ip:5000/upload"
        broadcastUpdate("Sending to PC (Local)...", 0)

        val fileName = getFileName(uri)
        // The content is copied into cacheDir first so the request body has a real file with a
        // known length to stream.
        val tempFile = File(cacheDir, fileName)
        contentResolver.openInputStream(uri)?.use { input -> tempFile.outputStream().use { out -> input.copyTo(out) } }

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", tempFile.name, createProgressRequestBody(tempFile) { p ->
                updateNotification("Uploading $fileName...", p)
                broadcastUpdate("Uploading to PC: $p%", p)
            }).build()

        val req = Request.Builder().url(url)
            .addHeader("X-Auth-Token", pairingCode).post(requestBody).build()

        try {
            activeUploadCall = client.newCall(req)
            // execute blocks this worker thread until the response arrives or the call is
            // cancelled.
            val res = activeUploadCall!!.execute()
            if (res.isSuccessful) broadcastSuccess("✅ Sent to PC!")
            else broadcastUpdate("Error: ${res.code}", -1)
            res.close()
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions reach the thread's catch in
            // onStartCommand.
            if (!uploadCancelled) broadcastUpdate("Send failed: ${e.message}", -1)
        } finally {
            tempFile.delete()
        }
    }

    // --- CLOUD UPLOAD ---

    private fun handleCloudSingleUpload(uri: Uri, initialPin: String) {
        // When the caller gave no PIN, one is requested from the server and used for both the
        // upload link and the success broadcast.
        var pin = initialPin

        // 1. If no PIN provided, Get Auto-Generated PIN from Server
        if (pin.isEmpty()) {
            broadcastUpdate("Requesting PIN...", 0)
            val reqPin = Request.Builder().url("$CLOUD_URL/request-pin").get().build()
            activeUploadCall = client.newCall(reqPin)
            val resPin = activeUploadCall!!.execute()
            if (!resPin.isSuccessful) {
                resPin.close()
                throw Exception("Server error request-pin")
            }
            val json = JSONObject(resPin.body?.string() ?: "")
            pin = json.getString("pin")
        }

        // --- SIZE CHECK (2GB Limit) ---
        val fileName = getFileName(uri)
        // Stays 0 when the provider reports no size or the query throws, so the check below then
        // lets the file through.
        var fileSize = 0L
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1) fileSize = cursor.getLong(sizeIndex)
                }
            }
        } catch (e: Exception) { /* Ignore size check if undetermined */ }

        // 2GB limit = 2 * 1024 * 1024 * 1024 bytes
        val MAX_BYTES = 2147483648L
        // MAX_BYTES is 2 * 1024 * 1024 * 1024; a file of exactly 2147483648 bytes passes, and one
        // byte more throws the size message.
        if (fileSize > MAX_BYTES) {
            throw Exception("File is large....ZapLink accepts till 2gb uploads so select files upto 2gb")
        }
        // -----------------------------------

        val tempFile = File(cacheDir, fileName)
        contentResolver.openInputStream(uri)?.use { input -> tempFile.outputStream().use { out -> input.copyTo(out) } }

        try {
            // 2. Get Signed Upload URL from Server
            val jsonPayload = JSONObject().put("filename", tempFile.name)
            // The server is sent only the file name under the PIN and answers with a signed URL in
            // "upload_url", which the file is then PUT to directly.
            val reqLink = Request.Builder().url("$CLOUD_URL/upload-link/$pin")
                .post(RequestBody.create("application/json".toMediaTypeOrNull(), jsonPayload.toString()))
                .build()

            val resLink = client.newCall(reqLink).execute()
            if (!resLink.isSuccessful) {
                resLink.close()
                throw Exception("Failed to get link")
            }

            val jsonRes = JSONObject(resLink.body?.string() ?: "{}")
            val uploadUrl = jsonRes.getString("upload_url")

            // 3. Upload File directly to the signed storage URL (PUT Request)
            val reqPut = Request.Builder().url(uploadUrl)
                .put(createProgressRequestBody(tempFile) { p ->
                    updateNotification("Uploading to Cloud...", p)
                    broadcastUpdate("Uploading to Storage: $p%", p)
                }).build()

            activeUploadCall = client.newCall(reqPut)
            val resPut = activeUploadCall!!.execute()
            if (resPut.isSuccessful) {
                // The PIN goes back with the result, so the receiver can show it whether it was
                // given or generated.
                broadcastCloudSuccess(pin, "✅ Single Upload complete!")
            } else {
                broadcastUpdate("Upload error: ${resPut.code}", -1)
            }
            resPut.close()
        } finally {
            tempFile.delete()
        }
    }

    /**
     * Zips all URIs into one cache file, then follows the single-file cloud flow of PIN, signed
     * link and PUT, always with a server-generated PIN.
     */
    private fun handleCloudMultipleUpload(uris: List<Uri>) {
        broadcastUpdate("Preparing multi-upload...", 0)

        // The zip name holds only the file count, for example "_3_files.zip" after the prefix for
        // three URIs.
        val fileName = "ZapLink_${uris.size}_files.zip"
        val zipFile = File(cacheDir, fileName)

        // 1. Calculate Total Size FIRST
        var totalSize = 0L
        // URIs whose size cannot be read add nothing, so the total and the zipping percentage rest
        // only on the sizes that could be read.
        for (uri in uris) {
            try {
                contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIndex != -1) totalSize += cursor.getLong(sizeIndex)
                    }
                }
            } catch (e: Exception) { }
        }

        // 2. Check Limit (2GB)
        if (totalSize > 2147483648L) {
            throw Exception("File is large....ZapLink accepts till 2gb uploads so select files upto 2gb")
        }
        // -----------------------------------

        var zippedBytes = 0L
        broadcastUpdate("Zipping ${uris.size} files...", 0)

        try {
            java.util.zip.ZipOutputStream(zipFile.outputStream()).use { zos ->
                val usedNames = mutableSetOf<String>()
                for (uri in uris) {
                    // A zip holds each name once, so a repeated name gets a counter: "a.txt", "a-1.txt"
                    val baseName = getFileName(uri)
                    var name = baseName
                    var increment = 1
                    while (!usedNames.add(name)) {
                        // For "a.txt" the first repeat becomes "a-1.txt" and a third becomes
                        // "a-2.txt", since increment restarts at 1 for each URI; a name without a
                        // dot such as "README" becomes "README-1".
                        val extension = if (baseName.contains(".")) ".${baseName.substringAfterLast(".")}" else ""
                        name = "${baseName.substringBeforeLast(".")}-${increment++}$extension"
                    }
                    zos.putNextEntry(java.util.zip.ZipEntry(name))

                    contentResolver.openInputStream(uri)?.use { input ->
                        val buffer = ByteArray(8192)
                        var count: Int
                        while (input.read(buffer).also { count = it } != -1) {
                            // Polled once per 8 KB chunk, so a cancel stops zipping within one
                            // buffer; the exception ends up silenced in onStartCommand.
                            if (uploadCancelled) throw Exception("Upload Cancelled")

                            zos.write(buffer, 0, count)
                            // zippedBytes counts uncompressed input bytes, matching the provider
                            // sizes summed into totalSize.
                            zippedBytes += count

                            // Progress calculation
                            val p = if (totalSize > 0) (100 * zippedBytes / totalSize).toInt() else 0
                            broadcastUpdate("Zipping: $p%", p)
                            updateNotification("Zipping files...", p)
                        }
                    }
                    zos.closeEntry()
                }
            }

            // The PIN is requested only after zipping, so a long zip does not delay the request
            // but a failed zip never asks for one.
            broadcastUpdate("Requesting PIN...", 0)
            val reqPin = Request.Builder().url("$CLOUD_URL/request-pin").get().build()
            val resPin = client.newCall(reqPin).execute()
            val pin = JSONObject(resPin.body?.string() ?: "").getString("pin")

            val jsonPayload = JSONObject().put("filename", zipFile.name)
            val reqLink = Request.Builder().url("$CLOUD_URL/upload-link/$pin")
                .post(RequestBody.create("application/json".toMediaTypeOrNull(), jsonPayload.toString()))
                .build()
            val resLink = client.newCall(reqLink).execute()
            val uploadUrl = JSONObject(resLink.body?.string() ?: "{}").getString("upload_url")

            broadcastUpdate("Uploading zip...", 0)
            val reqPut = Request.Builder().url(uploadUrl)
                .put(createProgressRequestBody(zipFile) { p ->
                    updateNotification("Uploading multiple items...", p)
                    broadcastUpdate("Uploading ZIP: $p%", p)
                }).build()

            activeUploadCall = client.newCall(reqPut)
            val resPut = activeUploadCall!!.execute()
            if (resPut.isSuccessful) broadcastCloudSuccess(pin, "✅ ${uris.size} files uploaded!")
            else broadcastUpdate("Upload error: ${resPut.code}", -1)
            resPut.close()
        } finally {
            zipFile.delete()
        }
    }

    // --- SHARED UTILS ---

    private fun createProgressRequestBody(file: File, onProgress: (Int) -> Unit): RequestBody {
        // Streams the file in 8 KB chunks and reports a 0–100 percentage after each chunk.
        return object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaTypeOrNull()
            /**
             * Reporting the file length lets OkHttp send a fixed Content-Length instead of chunked
             * encoding.
             */
            override fun contentLength(): Long = file.length()
            override fun writeTo(sink: BufferedSink) {
                val fileLength = file.length()
                val buffer = ByteArray(8192)
                var uploaded = 0L
                file.inputStream().use { input ->
                    var read: Int
                    // Throwing an IOException from writeTo aborts the request; in local mode that
                    // exception is caught in handleLocalUpload and silenced if cancelled.
                    while (input.read(buffer).also { read = it } != -1) {
                        // Throw exception to abort upload stream if cancelled
                        if (uploadCancelled) throw IOException("Upload Cancelled")
                        sink.write(buffer, 0, read)
                        uploaded += read
                        // Multiplying before dividing keeps the integer math exact enough: 4096 of
                        // 8192 bytes gives 409600 / 8192 = 50, while dividing first would give 0.
                        val p = if (fileLength > 0) (100 * uploaded / fileLength).toInt() else 0
                        onProgress(p)
                    }
                }
            }
        }
    }

    /**
     * Prefers the provider's display name for content URIs, falls back to the last path segment,
     * and returns "shared_file" when neither yields a usable name.
     */
    private fun getFileName(uri: Uri): String {
        var result: String? = null
        if (uri.scheme == "content") {
            try {
                val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                cursor?.use { if (it.moveToFirst()) {
                    val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) result = it.getString(idx)
                }}
            } catch (e: Exception) {}
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) result = result?.substring(cut + 1)
        }
        // Cutting after the last '/' and rejecting "", "." and ".." keeps File(cacheDir, name) a
        // direct child of cacheDir.
        return result?.substringAfterLast('/')
            ?.takeUnless { it.isEmpty() || it == "." || it == ".." }
            ?: "shared_file"
    }

    /**
     * The bar has a fixed maximum of 100, so callers pass percentages; ongoing keeps the user from
     * swiping it away while the service runs.
     */
    private fun createNotification(content: String, progress: Int): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("File Transfer")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setProgress(100, progress, false)
            .setOngoing(true).build()
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification instead of
     * adding a new one.
     */
    private fun updateNotification(content: String, progress: Int) {
        val notification = createNotification(content, progress)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26, and on older versions the builder's channel
        // id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(CHANNEL_ID, "File Upload", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(serviceChannel)
        }
    }

    /**
     * setPackage limits delivery to receivers in this app; a progress of -1 marks an error or
     * cancel message.
     */
    private fun broadcastUpdate(statusText: String, progress: Int) {
        val intent = Intent("com.example.filetransfer.UPDATE_PROGRESS").apply {
            putExtra("statusText", statusText)
            putExtra("percent", progress)
            setPackage(packageName)
        }
        // After a cancel only messages without progress (errors, the cancel itself) go out
        synchronized(this) { if (progress < 0 || !uploadCancelled) sendBroadcast(intent) }
    }

    /**
     * Local success carries no PIN; receivers of UPLOAD_COMPLETE should treat the "pin" extra as
     * optional.
     */
    private fun broadcastSuccess(message: String) {
        val intent = Intent("com.example.filetransfer.UPLOAD_COMPLETE").apply {
            putExtra("success", true)
            putExtra("message", message)
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }

    // Helper for Cloud Success to handle PIN display
    private fun broadcastCloudSuccess(pin: String, message: String) {
        // Uses the same UPLOAD_COMPLETE action as broadcastSuccess, so one receiver handles both,
        // told apart by whether "pin" is present.
        val intent = Intent("com.example.filetransfer.UPLOAD_COMPLETE").apply {
            putExtra("success", true)
            putExtra("message", message)
            putExtra("pin", pin) // Send PIN back with the result
            setPackage(packageName)
        }
        sendBroadcast(intent)
    }
}
