/*
 * Downloads a file over HTTP as a foreground service and saves it in the public Downloads
 * directory under a name that does not overwrite an existing file. onStartCommand either handles a
 * cancel intent or reads the url, fileName and optional token extras, shows a notification, and
 * runs executeDownload on a new thread. That thread streams the body to disk, limits how often it
 * updates the notification and sends progress, and reports success or failure as broadcasts
 * limited to this package. The cancel path and the worker share the volatile downloadCancelled
 * flag and activeDownloadCall. The worker stops the service once it finishes.
 */
package com.example.filetransfer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class FileDownloadService : Service() {
    private val CHANNEL_ID = "file_download_channel"
    private val NOTIFICATION_ID = 102
    /**
     * Set by the worker thread so the cancel path on the main thread can abort the blocking call;
     * cleared in the finally block.
     */
    private var activeDownloadCall: Call? = null
    /**
     * Volatile so the worker thread sees the flag when the cancel intent sets it on the main
     * thread.
     */
    @Volatile private var downloadCancelled = false

    /**
     * A slow transfer can stall for up to five minutes between reads or writes before the call
     * fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancelling the call makes the worker's blocking read throw, and the flag routes that
        // exception to the cleanup branch instead of an error broadcast.
        if (intent?.action == "CANCEL_DOWNLOAD") {
            downloadCancelled = true
            activeDownloadCall?.cancel()
            broadcastCancel()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Without a url the service returns before startForeground, so no notification appears.
        val url = intent?.getStringExtra("url") ?: return START_NOT_STICKY
        val fileNameBase = intent.getStringExtra("fileName") ?: "downloaded_file"
        val token = intent.getStringExtra("token")

        startForeground(NOTIFICATION_ID, createNotification("Starting download...", 0))

        Thread {
            executeDownload(url, fileNameBase, token)
        }.start()

        // After the system kills the service it is not restarted, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY
    }

    private fun executeDownload(url: String, originalFileName: String, token: String?) {
        try {
            val requestBuilder = Request.Builder().url(url).get()
            if (token != null) requestBuilder.addHeader("X-Auth-Token", token)

            val request = requestBuilder.build()
            // Stored before execute so a cancel that arrives during the request can reach it.
            activeDownloadCall = client.newCall(request)

            var outputFile: File? = null
            try {
                val response = activeDownloadCall!!.execute()
                // A non-2xx status is reported with its code; the finally block still stops the
                // service.
                if (!response.isSuccessful) {
                    response.close()
                    broadcastError("Server rejected stream: ${response.code}")
                    return
                }

                // Save into the public Downloads directory
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs()
                }

                // Avoid overwriting existing files by appending a counter to the name
                val fileName = localFileName(originalFileName)
                var targetFile = File(downloadsDir, fileName)
                var increment = 1

                while (targetFile.exists()) {
                    // The base and extension come from the unchanged fileName on every pass. For
                    // example, "report.pdf" tries "report-1.pdf", then "report-2.pdf". A name with
                    // no dot, such as "notes", becomes "notes-1".
                    val baseNameWithoutExt = fileName.substringBeforeLast(".")
                    val extension = if (fileName.contains(".")) ".${fileName.substringAfterLast(".")}" else ""

                    // Constructs format: cam_rtsp_stream-1.xlsx, cam_rtsp_stream-2.xlsx, etc.
                    val newFileName = "$baseNameWithoutExt-$increment$extension"
                    targetFile = File(downloadsDir, newFileName)

                    increment++
                }

                // Assigned only after a name is chosen, so a failure before this point leaves no
                // file to delete.
                outputFile = targetFile
                val body = response.body
                val inputStream = body?.byteStream()

                if (body != null && inputStream != null) {
                    inputStream.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            val buffer = ByteArray(65536)
                            var bytesRead: Int
                            // contentLength is -1 when the server sends no length, which gives a
                            // progress of -1 below.
                            val totalBytes = body.contentLength()
                            var totalDownloaded = 0L

                            var lastUiUpdateTime = System.currentTimeMillis()

                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                // Checked once per chunk, so a cancel stops the copy at the next
                                // read even if the call is not aborted.
                                if (downloadCancelled) throw IOException("Cancelled")

                                output.write(buffer, 0, bytesRead)
                                totalDownloaded += bytesRead

                                val currentTime = System.currentTimeMillis()
                                // Throttles notification and broadcast updates to at most one per
                                // 300 ms, however small the chunks are.
                                if (currentTime - lastUiUpdateTime > 300) {
                                    lastUiUpdateTime = currentTime
                                    // Example: 5 MiB of 20 MiB gives 25. An unknown length gives
                                    // -1, which shows an indeterminate bar.
                                    val progressPercent = if (totalBytes > 0) ((totalDownloaded.toFloat() / totalBytes) * 100).toInt() else -1
                                    // 5242880 bytes formats as "5.0".
                                    val mbString = String.format("%.1f", totalDownloaded.toFloat() / (1024 * 1024))
                                    updateNotification("Downloading... $mbString MB", progressPercent)
                                    broadcastProgress(progressPercent, mbString)
                                }
                            }
                        }
                    }
                }
                broadcastSuccess(targetFile.absolutePath, targetFile.name)

            } catch (e: Exception) {
                // After a cancel, the partial file is deleted quietly because broadcastCancel has
                // already told receivers. Other failures send one generic message.
                if (downloadCancelled) {
                    outputFile?.delete()
                } else {
                    broadcastError("Network failure or session expired.")
                }
            }
        } finally {
            // Runs on every exit path, including the early return for a rejected status, so the
            // notification is always removed and the service stops.
            activeDownloadCall = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun localFileName(name: String): String {
        // Keeps only the part after the last forward slash or backslash. For example,
        // "a/b/../c.txt" gives "c.txt", and a name ending in a slash or equal to "." or ".." falls
        // back to "downloaded_file".
        val lastSegment = name.substringAfterLast('/').substringAfterLast('\\')
        return if (lastSegment.isBlank() || lastSegment == "." || lastSegment == "..") "downloaded_file" else lastSegment
    }

    private fun broadcastProgress(percent: Int, mbStr: String) {
        val intent = Intent("com.example.filetransfer.DOWNLOAD_PROGRESS")
        intent.putExtra("percent", percent)
        intent.putExtra("mbStr", mbStr)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun broadcastSuccess(filePath: String, fileName: String) {
        val intent = Intent("com.example.filetransfer.DOWNLOAD_COMPLETE")
        intent.putExtra("filePath", filePath)
        intent.putExtra("fileName", fileName)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun broadcastError(errorMsg: String) {
        val intent = Intent("com.example.filetransfer.DOWNLOAD_ERROR")
        intent.putExtra("errorMsg", errorMsg)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun broadcastCancel() {
        // A cancel is sent on the error action, so receivers treat it as a failure with this
        // message.
        val intent = Intent("com.example.filetransfer.DOWNLOAD_ERROR")
        intent.putExtra("errorMsg", "Download cancelled.")
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    private fun createNotification(content: String, progress: Int): Notification {
        // A progress of -1 draws an indeterminate bar; any other value is shown out of 100.
        val isIndeterminate = progress == -1
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ZapLink Download")
            .setContentText(content)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(if (isIndeterminate) 0 else 100, if (isIndeterminate) 0 else progress, isIndeterminate)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(content: String, progress: Int) {
        val notification = createNotification(content, progress)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing the foreground notification's ID replaces it in place instead of adding a new
        // notification.
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 on; earlier versions show notifications
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(CHANNEL_ID, "File Download", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(serviceChannel)
        }
    }
}
