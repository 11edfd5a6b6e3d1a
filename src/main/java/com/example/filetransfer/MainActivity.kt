/*
 * Drives a file-sharing screen with two modes. Local mode talks to a PC over HTTP on port 5000
 * using a pairing code, and global mode uploads to and downloads from a cloud server whose base
 * URL comes from string resources. Uploads and the actual file downloads are handed to
 * FileUploadService and FileDownloadService through intents. Those services report back through
 * broadcasts, which two receivers, registered in onCreate and unregistered in onDestroy, turn into
 * progress, status and PIN updates. Short requests such as listing PC files, checking a PIN and
 * fetching a download link run directly on a shared OkHttp client, and their results are posted
 * back to the UI thread. A cloud download needs a PIN check first, which stores the PIN and
 * filename that the confirm button later uses.
 */
package com.example.filetransfer

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

import org.json.JSONObject

/**
 * Every view field is lateinit and bound in onCreate, so no listener, receiver or helper may touch
 * them before setContentView and the findViewById calls have run.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var progressPercent: TextView
    private lateinit var statusText: TextView

    // Mode toggle widgets
    private lateinit var modeToggle: RadioGroup
    private lateinit var localSection: View
    private lateinit var globalSection: View

    // Local mode widgets
    private lateinit var ipAddressInput: TextInputEditText
    private lateinit var pairingCodeInput: TextInputEditText
    private lateinit var localSendButton: Button
    private lateinit var localFetchButton: Button
    private lateinit var availableFilesList: ListView
    /**
     * Backing list for the adapter. It is replaced in place by localFetchFiles and read by
     * position when a row is tapped, so the adapter must be notified after each change.
     */
    private val fileList = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>

    // Global upload widgets
    private lateinit var selectFileButton: Button
    private lateinit var generatedPinText: TextView
    private lateinit var pinResultArea: LinearLayout
    private lateinit var copyPinButton: Button
    private lateinit var sharePinButton: Button
    private lateinit var qrCodeImage: ImageView
    /**
     * Set only by showPinResult; while it stays empty the copy and share buttons do nothing.
     */
    private var currentPin: String = ""

    // Global download widgets
    private lateinit var pinInput: TextInputEditText
    private lateinit var checkPinButton: Button
    private lateinit var scanQrButton: Button
    private lateinit var fileInfoArea: LinearLayout
    private lateinit var fileInfoName: TextView
    private lateinit var confirmDownloadButton: Button
    private lateinit var showQrToggle: TextView
    private lateinit var qrArea: LinearLayout

    // Cancel buttons
    private lateinit var cancelDownloadButton: Button
    private lateinit var cancelUploadButton: Button

    /**
     * Filled by a successful cloudCheckPin and cleared once a download link is handled; the
     * confirm button acts only when both this and the filename are non-empty.
     */
    private var pendingDownloadPin: String = ""
    private var pendingDownloadFilename: String = ""

    /**
     * One client serves every direct request here. The 300-second read and write timeouts allow
     * slow transfers, while connecting gives up after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .build()

    // 2GB in bytes
    private val MAX_ALL_FILES_SIZE_BYTES = 2L * 1024 * 1024 * 1024 // 2,147,483,648 bytes (2GB)

    /**
     * Starts false, so the shared file picker routes to the cloud upload until the local radio
     * button is checked.
     */
    private var isLocalMode = false

    // Cloud server base URL
    private lateinit var CLOUD_URL: String

    // BroadcastReceiver for upload progress
    private val uploadReceiver = object : BroadcastReceiver() {
        // Handles both UPDATE_PROGRESS and UPLOAD_COMPLETE. Missing extras fall back to an empty
        // string, -1 percent or false, so a broadcast without a percent leaves the bar untouched.
        override fun onReceive(context: Context, intent: Intent) {
            val statusUpdate = intent.getStringExtra("statusText") ?: ""
            val percent = intent.getIntExtra("percent", -1)
            val isSuccess = intent.getBooleanExtra("success", false)
            val finalMsg = intent.getStringExtra("message") ?: ""
            val pin = intent.getStringExtra("pin") ?: ""

            // Always update status text
            statusText.text = statusUpdate

            // Update progress bar if progress is available
            if (percent >= 0) {
                // showProgress resets the bar to 0 and makes it visible, and the real percent is
                // set right after. Each progress broadcast therefore both reveals the bar and
                // moves it; a percent of 40 ends up showing 40%.
                showProgress()
                progressBar.progress = percent
                progressPercent.text = "$percent%"
            }

            // Terminal states
            if (intent.action == "com.example.filetransfer.UPLOAD_COMPLETE") {
                hideProgress()
                selectFileButton.isEnabled = true
                cancelUploadButton.visibility = View.GONE
                localSendButton.isEnabled = true
                // Overwrites the status set above, so the completion message, not the last
                // progress text, is what remains.
                statusText.text = finalMsg
                if (isSuccess && pin.isNotEmpty()) {
                    showPinResult(pin)
                }
            } else if (
                statusUpdate.startsWith("Error") ||
                statusUpdate.startsWith("File is large") ||
                statusUpdate.startsWith("Payload Too Large") ||
                statusUpdate.startsWith("Send failed") ||
                statusUpdate.startsWith("Upload error")
            ) {
                // Failure state
                hideProgress()
                // A failure is recognised only by one of the status prefixes above; any other
                // wording is handled as a plain progress update and the controls stay disabled.
                selectFileButton.isEnabled = true
                cancelUploadButton.visibility = View.GONE
                localSendButton.isEnabled = true
            }
        }
    }

    // BroadcastReceiver for download progress from FileDownloadService
    private val downloadReceiver = object : BroadcastReceiver() {
        // Maps the three download broadcasts onto the shared progress views. A percent below zero
        // switches the bar to indeterminate mode and shows only the megabyte count.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.filetransfer.DOWNLOAD_PROGRESS" -> {
                    val percent = intent.getIntExtra("percent", -1)
                    val mbStr = intent.getStringExtra("mbStr") ?: ""
                    if (percent >= 0) {
                        progressBar.isIndeterminate = false
                        progressBar.progress = percent
                        progressPercent.text = "$percent%"
                        statusText.text = "📥 Downloading... $mbStr MB (${percent}%)"
                    } else {
                        progressBar.isIndeterminate = true
                        progressPercent.text = ""
                        statusText.text = "📥 Downloading... $mbStr MB"
                    }
                }
                "com.example.filetransfer.DOWNLOAD_COMPLETE" -> {
                    val filePath = intent.getStringExtra("filePath") ?: ""
                    val fileName = intent.getStringExtra("fileName") ?: ""
                    
                    // On completion the bar is left visible at 100% rather than hidden, while the
                    // cancel button is removed and file selection is enabled again.
                    progressBar.isIndeterminate = false
                    progressBar.progress = 100
                    progressPercent.text = "100%"
                    cancelDownloadButton.visibility = View.GONE
                    selectFileButton.isEnabled = true
                    
                    statusText.text = "✅ Saved to Downloads: $fileName"
                    
                    // Add to MediaStore so it appears in Gallery/Files immediately
                    if (filePath.isNotEmpty()) {
                        // Passing null for the MIME types and the callback lets the scanner work
                        // out the type itself, and the activity gets no notice when the scan
                        // finishes.
                        android.media.MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(filePath),
                            null,
                            null
                        )
                    }
                }
                "com.example.filetransfer.DOWNLOAD_ERROR" -> {
                    val errorMsg = intent.getStringExtra("errorMsg") ?: "Download failed"
                    // An error hides the bar and percent entirely, unlike completion, so the next
                    // download must make them visible again, which streamDownloadNatively does.
                    progressBar.visibility = View.GONE
                    progressPercent.visibility = View.GONE
                    cancelDownloadButton.visibility = View.GONE
                    selectFileButton.isEnabled = true
                    statusText.text = "❌ $errorMsg"
                }
            }
        }
    }

    // Launcher 1: file picker — supports multiple files
    private val multiFilePickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris == null || uris.isEmpty()) {
                // Both send buttons share this launcher. Whether the picked files go to the PC or
                // the cloud is decided from isLocalMode when the result arrives, not when the
                // button was pressed.
                statusText.text = "No file selected."
                return@registerForActivityResult
            }

            // Calculate total size of all selected URIs
            var totalSize = 0L
            // Sizes come from the provider's SIZE column. A file whose size cannot be queried adds
            // nothing, so the total can be lower than the real size of the selection.
            for (uri in uris) {
                try {
                    contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                            if (sizeIndex != -1) totalSize += cursor.getLong(sizeIndex)
                        }
                    }
                } catch (e: Exception) {
                    // Skip files whose size cannot be read
                }
            }

            // The limit covers all selected files even in local mode, where only the first is
            // sent. For example, three 800 MiB files total 2,516,582,400 bytes, which exceeds
            // 2,147,483,648 and cancels the whole selection.
            if (totalSize > MAX_ALL_FILES_SIZE_BYTES) {
                Toast.makeText(
                    this,
                    "Selected files exceed 2GB limit. Please choose smaller files.",
                    Toast.LENGTH_LONG
                ).show()
                return@registerForActivityResult
            }

            if (isLocalMode) {
                // The IP is read when the picker returns, so it must already be entered; the
                // pairing code is read later inside localSendFile and is not checked for
                // emptiness.
                val ip = ipAddressInput.text.toString().trim()
                if (ip.isEmpty()) {
                    statusText.text = "Enter the PC IP address first."
                    return@registerForActivityResult
                }
                // Local mode sends only the first selected file
                localSendFile(ip, uris[0])
            } else {
                // Every selected URI is passed on, in picker order.
                cloudSendMultipleFiles(uris)
            }
        }

    // Launcher 2: QR scanner
    private val qrScannerLauncher = registerForActivityResult(ScanContract()) { result ->
        if (result.contents == null) return@registerForActivityResult
        // Only a scan of exactly six digits is accepted, which is stricter than the manual check
        // button, since that tests only the length. An accepted PIN is copied into the input and
        // checked at once.
        val scannedPin = result.contents.trim()
        if (scannedPin.length == 6 && scannedPin.all { it.isDigit() }) {
            pinInput.setText(scannedPin)
            // Hides the file info from any earlier check before the new check starts.
            fileInfoArea.visibility = View.GONE
            cloudCheckPin(scannedPin)
        } else {
            statusText.text = "Invalid QR code."
        }
    }

    /**
     * Order matters here. The cloud URL and every view must be bound before listeners and
     * receivers are attached, because a receiver can fire as soon as it is registered and writes
     * straight into those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Read cloud server base URL from string resources
        CLOUD_URL = getString(R.string.cloud_url)

        // Request POST_NOTIFICATIONS permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request code 101 is only a tag for the result callback, and the request is made
            // on each onCreate while the permission is missing.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) 
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        // Bind progress views
        progressBar = findViewById(R.id.progressBar)
        progressPercent = findViewById(R.id.progressPercent)
        statusText = findViewById(R.id.statusText)

        // Mode toggle
        modeToggle = findViewById(R.id.modeToggle)
        localSection = findViewById(R.id.localSection)
        globalSection = findViewById(R.id.globalSection)

        // Local mode widgets
        ipAddressInput = findViewById(R.id.ipAddressInput)
        pairingCodeInput = findViewById(R.id.pairingCodeInput)
        localSendButton = findViewById(R.id.localSendButton)
        localFetchButton = findViewById(R.id.localFetchButton)
        availableFilesList = findViewById(R.id.availableFilesList)
        // The adapter wraps fileList itself, which is why localFetchFiles mutates that list and
        // then calls notifyDataSetChanged.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, fileList)
        availableFilesList.adapter = adapter

        // Global upload widgets
        selectFileButton = findViewById(R.id.selectFileButton)
        generatedPinText = findViewById(R.id.generatedPinText)
        pinResultArea = findViewById(R.id.pinResultArea)
        copyPinButton = findViewById(R.id.copyPinButton)
        sharePinButton = findViewById(R.id.sharePinButton)
        qrCodeImage = findViewById(R.id.qrCodeImage)

        // Global download widgets
        scanQrButton = findViewById(R.id.scanQrButton)
        pinInput = findViewById(R.id.pinInput)
        checkPinButton = findViewById(R.id.checkPinButton)
        fileInfoArea = findViewById(R.id.fileInfoArea)
        fileInfoName = findViewById(R.id.fileInfoName)
        confirmDownloadButton = findViewById(R.id.confirmDownloadButton)
        showQrToggle = findViewById(R.id.showQrToggle)
        qrArea = findViewById(R.id.qrArea)

        cancelDownloadButton = findViewById(R.id.cancelDownloadButton)
        cancelUploadButton = findViewById(R.id.cancelUploadButton)

        // The cancel is sent to the service as a plain start with the CANCEL_DOWNLOAD action, and
        // the UI is reset immediately without waiting for the service to confirm.
        cancelDownloadButton.setOnClickListener {
            // Ask the download service to cancel
            val stopIntent = Intent(this, FileDownloadService::class.java).apply {
                action = "CANCEL_DOWNLOAD"
            }
            startService(stopIntent)
            
            cancelDownloadButton.visibility = View.GONE
            progressBar.visibility = View.GONE
            progressPercent.visibility = View.GONE
            statusText.text = "❌ Download cancelled."
            selectFileButton.isEnabled = true
        }

        // Mirrors the download cancel. Both send buttons are re-enabled because either mode may
        // have started the upload.
        cancelUploadButton.setOnClickListener {
            // Ask the upload service to cancel
            val stopIntent = Intent(this, FileUploadService::class.java).apply {
                action = "CANCEL_UPLOAD"
            }
            startService(stopIntent)
            
            cancelUploadButton.visibility = View.GONE
            progressBar.visibility = View.GONE
            progressPercent.visibility = View.GONE
            statusText.text = "❌ Upload cancelled."
            selectFileButton.isEnabled = true
            localSendButton.isEnabled = true
        }

        // Mode toggle logic
        modeToggle.setOnCheckedChangeListener { _, checkedId ->
            isLocalMode = (checkedId == R.id.modeLocal)
            // Only one section shows at a time, and the status is cleared so a message from the
            // other mode doesn't linger.
            localSection.visibility = if (isLocalMode) View.VISIBLE else View.GONE
            globalSection.visibility = if (isLocalMode) View.GONE else View.VISIBLE
            statusText.text = ""
        }

        // Local send button
        localSendButton.setOnClickListener {
            // Local sending reuses the multi-select picker; the result handler sends only the
            // first chosen file.
            multiFilePickerLauncher.launch("*/*")
        }

        // Local fetch file list button
        localFetchButton.setOnClickListener {
            // Listing needs both values because the pairing code travels as the X-Auth-Token
            // header.
            val ip = ipAddressInput.text.toString().trim()
            val code = pairingCodeInput.text.toString().trim()
            if (ip.isEmpty() || code.isEmpty()) {
                statusText.text = "Enter PC IP and Pairing Code first."
                return@setOnClickListener
            }
            localFetchFiles(ip, code)
        }

        // Local list item tap to download
        availableFilesList.setOnItemClickListener { _, _, position, _ ->
            val ip = ipAddressInput.text.toString().trim()
            val code = pairingCodeInput.text.toString().trim()
            // The position indexes fileList directly, which matches the adapter because the list
            // is changed only inside runOnUiThread.
            val fileName = fileList[position]
            localDownloadFile(ip, fileName, code)
        }

        // Global upload button — supports multiple files
        selectFileButton.setOnClickListener {
            // Hides the previous PIN result so an old PIN isn't shown while a new upload is
            // chosen.
            pinResultArea.visibility = View.GONE
            multiFilePickerLauncher.launch("*/*")
        }

        // Global check PIN button
        checkPinButton.setOnClickListener {
            val pin = pinInput.text.toString().trim()
            // Only the length is checked here; the server's HTTP status decides whether the PIN is
            // valid.
            if (pin.length != 6) {
                statusText.text = "Please enter a valid 6-digit PIN."
                return@setOnClickListener
            }
            fileInfoArea.visibility = View.GONE
            cloudCheckPin(pin)
        }

        // Global scan QR button
        scanQrButton.setOnClickListener {
            // Scanning uses CustomCaptureActivity limited to QR codes, with an empty prompt and
            // rotation allowed.
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            options.setPrompt("")
            options.setBeepEnabled(true)
            options.setOrientationLocked(false)
            options.setCaptureActivity(CustomCaptureActivity::class.java)

            qrScannerLauncher.launch(options)
        }

        // Global confirm download button
        confirmDownloadButton.setOnClickListener {
            // Does nothing until a PIN check has succeeded, since only that fills both pending
            // values.
            if (pendingDownloadPin.isNotEmpty() && pendingDownloadFilename.isNotEmpty()) {
                cloudExecuteDownload(pendingDownloadPin, pendingDownloadFilename)
            }
        }

        // Copy PIN button
        copyPinButton.setOnClickListener {
            if (currentPin.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("ZapLink PIN", currentPin)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "PIN copied!", Toast.LENGTH_SHORT).show()
            }
        }

        // Share PIN button
        sharePinButton.setOnClickListener {
            if (currentPin.isNotEmpty()) {
                // The shared text carries the PIN and the cloud base URL together, so the
                // recipient has both the site and the code.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "Download my file on ZapLink!\nPIN: $currentPin\nWebsite: $CLOUD_URL"
                    )
                }
                startActivity(Intent.createChooser(shareIntent, "Share PIN via"))
            }
        }

        // Show QR toggle
        showQrToggle.setOnClickListener {
            // Chooses the new state from the current visibility and updates the arrow label to
            // match.
            if (qrArea.visibility == View.GONE) {
                qrArea.visibility = View.VISIBLE
                showQrToggle.text = "▼ Hide QR Code"
            } else {
                qrArea.visibility = View.GONE
                showQrToggle.text = "▶ Show QR Code"
            }
        }

        // Register broadcast receivers for upload and download background tasks
        val uploadFilter = IntentFilter().apply {
            // These action strings must match what the services broadcast. There is no upload
            // error action, so upload failures can only be seen through the status prefixes
            // checked in uploadReceiver.
            addAction("com.example.filetransfer.UPDATE_PROGRESS")
            addAction("com.example.filetransfer.UPLOAD_COMPLETE")
        }
        val downloadFilter = IntentFilter().apply {
            addAction("com.example.filetransfer.DOWNLOAD_PROGRESS")
            addAction("com.example.filetransfer.DOWNLOAD_COMPLETE")
            addAction("com.example.filetransfer.DOWNLOAD_ERROR")
        }
        
        // From Android 13 the receivers are registered as not exported, so broadcasts from other
        // apps are not delivered to them; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uploadReceiver, uploadFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(uploadReceiver, uploadFilter)
            registerReceiver(downloadReceiver, downloadFilter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister is wrapped separately, so an exception from the first doesn't stop the
        // second from running.
        try {
            unregisterReceiver(uploadReceiver)
        } catch (_: Exception) {}
        try {
            unregisterReceiver(downloadReceiver)
        } catch (_: Exception) {}
    }

    // ── QR generation ────────────────────────────────────────────────────────
    private fun generateQrCode(text: String): Bitmap {
        // Encodes the text into a 512 by 512 module matrix and copies it pixel by pixel. RGB_565
        // suffices because only black and white are written.
        val writer = QRCodeWriter()
        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 512, 512)
        val width = bitMatrix.width
        val height = bitMatrix.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    // ── UI helpers ────────────────────────────────────────────────────────────
    private fun showPinResult(pin: String) {
        // Stores the PIN for copy and share, shows it both as text and as a QR code of the same
        // string, then reveals the panel.
        currentPin = pin
        generatedPinText.text = pin
        val qrBitmap = generateQrCode(pin)
        qrCodeImage.setImageBitmap(qrBitmap)
        pinResultArea.visibility = View.VISIBLE
    }

    /**
     * Resets to 0% on every call, so callers that know a percent must set it afterwards, as
     * uploadReceiver does.
     */
    private fun showProgress() {
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        progressPercent.text = "0%"
        progressPercent.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
        progressPercent.visibility = View.GONE
    }

    // ── File name ─────────────────────────────────────────────────────────────
    private fun getFileName(uri: Uri): String {
        // Prefers the provider's display name for content URIs. Otherwise it takes the last path
        // segment, so /storage/emulated/0/docs/report.pdf gives report.pdf, and it falls back to
        // shared_file when there is no path.
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val columnIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (columnIndex != -1) result = it.getString(columnIndex)
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/') ?: -1
            if (cut != -1) result = result?.substring(cut + 1)
        }
        return result ?: "shared_file"
    }

    // Progress Tracker for Download Manager
    private var activeDownloadId: Long = -1L

    /**
     * Polls the platform DownloadManager once a second on a background thread while
     * activeDownloadId still equals id. Changing that field stops both the loop and any UI update
     * already queued for this id.
     */
    private fun trackDownloadProgress(id: Long, manager: android.app.DownloadManager) {
        showProgress()
        statusText.text = "Downloading..."

        Thread {
            var prevBytes = 0L
            var prevTime = System.currentTimeMillis()

            while (activeDownloadId == id) {
                // Because the sleep comes before the first query, the first figures appear after
                // about a second.
                Thread.sleep(1000)
                val query = android.app.DownloadManager.Query().setFilterById(id)
                val cursor = manager.query(query)

                if (cursor != null && cursor.moveToFirst()) {
                    val soFar = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val total = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val statusIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS)
                    val reasonIndex = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON)

                    // Figures are computed only when the bytes, total and status columns all
                    // exist; a missing reason column reads as 0.
                    if (soFar >= 0 && total >= 0 && statusIndex >= 0) {
                        val downloadedBytes = cursor.getLong(soFar)
                        val totalBytes = cursor.getLong(total)
                        val statusCode = cursor.getInt(statusIndex)
                        val reasonCode = if (reasonIndex >= 0) cursor.getInt(reasonIndex) else 0

                        // Calculate Speed
                        val currentTime = System.currentTimeMillis()
                        // Speed is the bytes gained since the last poll divided by the elapsed
                        // seconds. Going from 1,000,000 to 3,097,152 bytes in 1.0 s gives
                        // 2,097,152 B/s, shown as 2.0 MB/s.
                        val timeDeltaSec = (currentTime - prevTime) / 1000.0
                        val speed = if (timeDeltaSec > 0) (downloadedBytes - prevBytes) / timeDeltaSec else 0.0
                        prevBytes = downloadedBytes
                        prevTime = currentTime

                        // Integer percent, multiplied before dividing to keep precision. For
                        // example, 50,000,000 of 200,000,000 bytes gives 25, and a total of 0 or
                        // below gives 0.
                        val progress = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt() else 0
                        val speedStr = formatSpeed(speed)

                        runOnUiThread {
                            // Checked again on the UI thread because the download may have been
                            // replaced or finished between posting and running.
                            if (activeDownloadId == id) {
                                progressBar.progress = progress
                                progressPercent.text = "$progress% ($speedStr)"

                                statusText.text = when (statusCode) {
                                    android.app.DownloadManager.STATUS_RUNNING -> {
                                        if (downloadedBytes == 0L) "⏳ Preparing streaming gates... Starting shortly."
                                        else "📥 Downloading..."
                                    }
                                    android.app.DownloadManager.STATUS_SUCCESSFUL -> "✅ Download complete!"
                                    android.app.DownloadManager.STATUS_FAILED -> "❌ Failed! Code: $reasonCode"
                                    android.app.DownloadManager.STATUS_PAUSED -> "⏳ Paused. (Code $reasonCode). Check your connection."
                                    android.app.DownloadManager.STATUS_PENDING -> "⏳ Connecting to node... Waiting for bytes"
                                    else -> "📥 Downloading..."
                                }

                                if (statusCode == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                                    availableFilesList.isEnabled = true
                                    hideProgress()
                                    activeDownloadId = -1L
                                } else if (statusCode == android.app.DownloadManager.STATUS_FAILED) {
                                    hideProgress()
                                    activeDownloadId = -1L
                                }
                            }
                        }

                        // The loop ends on success or failure; a paused or pending download keeps
                        // polling.
                        if (statusCode == android.app.DownloadManager.STATUS_SUCCESSFUL ||
                            statusCode == android.app.DownloadManager.STATUS_FAILED
                        ) {
                            cursor.close()
                            break
                        }
                    }
                    cursor.close()
                } else {
                    // A null or empty cursor ends polling and leaves the last shown state in
                    // place.
                    cursor?.close()
                    break
                }
            }
        }.start()
    }

    /**
     * Picks the largest unit whose value stays under 1024. For example, 512 B/s prints 512.0 B/s,
     * and 1,572,864 B/s is 1536 KB/s, so it prints 1.5 MB/s. String.format uses the default
     * locale, so the decimal separator can differ.
     */
    private fun formatSpeed(speedBytesPerSec: Double): String {
        val speedKBPerSec = speedBytesPerSec / 1024
        val speedMBPerSec = speedKBPerSec / 1024

        return when {
            speedBytesPerSec < 1024 -> String.format("%.1f B/s", speedBytesPerSec)
            speedKBPerSec < 1024 -> String.format("%.1f KB/s", speedKBPerSec)
            else -> String.format("%.1f MB/s", speedMBPerSec)
        }
    }

    // ── LOCAL MODE: send file to PC ───────────────────────────────────────────
    private fun localSendFile(ip: String, uri: Uri) {
        // Sends a one-element URI list with the local flag true and the pairing code as an extra.
        // The send button stays disabled until uploadReceiver sees completion or a failure prefix.
        val pairingCode = pairingCodeInput.text.toString().trim()

        val intent = Intent(this, FileUploadService::class.java).apply {
            // Give the service a standard ArrayList of strings for the uris
            putStringArrayListExtra("uris", arrayListOf(uri.toString()))
            putExtra("ip", ip)
            putExtra("pairingCode", pairingCode)
            putExtra("isLocal", true)
        }

        statusText.text = "Sending to PC..."
        localSendButton.isEnabled = false

        // startForegroundService is used from Android 8, which obliges the started service to call
        // startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun localFetchFiles(ip: String, pairingCode: String) {
        // Plain HTTP on port 5000 at the entered IP, with the pairing code sent in the
        // X-Auth-Token header.
        val url = "http://$ip:5000/files"
        statusText.text = "Fetching files from PC..."
        progressBar.visibility = View.VISIBLE

        val request = okhttp3.Request.Builder()
            .url(url)
            .addHeader("X-Auth-Token", pairingCode)
            .get()
            .build()

        // enqueue runs the callbacks on an OkHttp worker thread, so every view change goes through
        // runOnUiThread.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = "Fetch failed: ${e.message}"
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // The bar is hidden before the body is parsed, so a parse error shows only a
                // status message.
                runOnUiThread { progressBar.visibility = View.GONE }
                if (response.isSuccessful) {
                    // An empty body becomes "{}", and a missing "files" key leaves newFiles empty,
                    // which shows "No files on PC.". A body that is not a JSON object fails the fetch.
                    val jsonStr = response.body?.string() ?: "{}"
                    val jsonObj = try { org.json.JSONObject(jsonStr) } catch (e: org.json.JSONException) {
                        runOnUiThread { statusText.text = "Fetch failed: ${e.message}" }
                        return
                    }
                    val filesArray = jsonObj.optJSONArray("files")
                    
                    val newFiles = mutableListOf<String>()
                    if (filesArray != null) {
                        for (i in 0 until filesArray.length()) {
                            newFiles.add(filesArray.getString(i))
                        }
                    }
                    
                    runOnUiThread {
                        fileList.clear()
                        fileList.addAll(newFiles)
                        adapter.notifyDataSetChanged()
                        statusText.text = if (newFiles.isEmpty()) "No files on PC." else "Tap a file to download."
                    }
                } else {
                    // The status code is held on the response object, so reading it after close
                    // still works.
                    response.close()
                    runOnUiThread { statusText.text = "Fetch failed: HTTP ${response.code}" }
                }
            }
        })
    }

    private fun localDownloadFile(ip: String, fileName: String, pairingCode: String) {
        // The name is percent-encoded for the path, so my file.txt becomes my%20file.txt.
        val url = "http://$ip:5000/download/${Uri.encode(fileName)}"
        statusText.text = "Initiated download for $fileName..."

        // Hand the download to FileDownloadService
        streamDownloadNatively(url, fileName, pairingCode)
    }

    /**
     * Shared by local and cloud downloads. It sets an indeterminate bar, shows cancel, disables
     * upload selection, then hands the URL and filename to FileDownloadService. The token extra is
     * added only when a token is given, which local mode does with the pairing code.
     */
    private fun streamDownloadNatively(url: String, filename: String, authToken: String? = null) {
        statusText.text = "Preparing secure channel..."
        progressBar.isIndeterminate = true
        progressBar.visibility = View.VISIBLE
        progressPercent.text = ""
        progressPercent.visibility = View.VISIBLE
        cancelDownloadButton.visibility = View.VISIBLE
        selectFileButton.isEnabled = false
        
        val intent = Intent(this, FileDownloadService::class.java).apply {
            putExtra("url", url)
            putExtra("fileName", filename)
            if (authToken != null) putExtra("token", authToken)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
    // ── GLOBAL MODE: upload to cloud ─────────────────────────────────────────
    private fun cloudSendMultipleFiles(uris: List<Uri>) {
        // Each URI is converted to a string for the intent's string list, and the false local flag
        // marks the cloud path, in contrast to localSendFile.
        val intent = Intent(this, FileUploadService::class.java).apply {
            // Give the service a standard ArrayList of strings for the uris
            putStringArrayListExtra("uris", ArrayList(uris.map { it.toString() }))
            putExtra("isLocal", false)
        }

        // The label depends only on how many URIs were picked: one gives single-file, and two or
        // more give multi-upload.
        val modeTag = if (uris.size == 1) "single-file" else "multi-upload"
        statusText.text = "Starting $modeTag task..."
        selectFileButton.isEnabled = false
        cancelUploadButton.visibility = View.VISIBLE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    // ── GLOBAL: Check PIN on the cloud server ─────────────────────────────────
    private fun cloudCheckPin(pin: String) {
        // Disables the check button until a reply or error arrives, so the button can't start
        // overlapping checks.
        statusText.text = "Checking PIN..."
        progressBar.visibility = View.VISIBLE
        checkPinButton.isEnabled = false

        // The PIN goes straight into the path, so 123456 is checked at CLOUD_URL/check/123456.
        val request = Request.Builder()
            .url("$CLOUD_URL/check/$pin")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    checkPinButton.isEnabled = true
                    statusText.text = "Network error."
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any non-2xx status is reported as an invalid or expired PIN, whatever the actual
                // code.
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        checkPinButton.isEnabled = true
                        statusText.text = "Invalid or expired PIN."
                    }
                    return
                }
                try {
                    // A missing body becomes an empty string, which JSONObject rejects, so it
                    // lands in the catch below as a verification error.
                    val json = JSONObject(response.body?.string() ?: "")
                    val status = json.optString("status")
                    // A "waiting" status means the file isn't ready. The file info, hidden before
                    // each check, stays hidden, so the confirm button cannot start a download yet.
                    if (status == "waiting") {
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            checkPinButton.isEnabled = true
                            statusText.text = "Sender still uploading. Try again shortly."
                        }
                        return
                    }
                    // A missing filename falls back to file. Any status other than waiting,
                    // including no status at all, is treated as ready.
                    val filename = json.optString("filename", "file")
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        checkPinButton.isEnabled = true
                        statusText.text = ""
                        // The pending values are written on the UI thread together with showing
                        // the file info, so they are set by the time the info is visible.
                        pendingDownloadPin = pin
                        pendingDownloadFilename = filename
                        fileInfoName.text = filename
                        fileInfoArea.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        checkPinButton.isEnabled = true
                        statusText.text = "Error verifying PIN."
                    }
                }
            }
        })
    }

    // ── GLOBAL: Download file ─────────────────────────────────────────────────
    private fun cloudExecuteDownload(pin: String, fileName: String) {
        // Asks the cloud for a download link by PIN and, if one comes back, passes it to the same
        // download path local mode uses, without an auth token.
        statusText.text = "Fetching download link..."
        progressBar.visibility = View.VISIBLE

        val request = Request.Builder()
            .url("$CLOUD_URL/download-link/$pin")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: java.io.IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    statusText.text = "Network error."
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread { progressBar.visibility = View.GONE }
                
                if (!response.isSuccessful) {
                    response.close()
                    runOnUiThread { statusText.text = "Failed to fetch link." }
                    return
                }

                try {
                    val jsonStr = response.body?.string() ?: "{}"
                    val jsonObj = org.json.JSONObject(jsonStr)
                    // getString throws when download_url is missing. The catch turns that into a
                    // parse error, and the pending PIN stays in place for another try.
                    val downloadUrl = jsonObj.getString("download_url")

                    runOnUiThread {
                        statusText.text = "Initializing native bypass engine..."
                        // The filename from the PIN check, not anything in the link, names the
                        // saved file.
                        streamDownloadNatively(url = downloadUrl, filename = fileName)
                        
                        // Cleanup UI state
                        fileInfoArea.visibility = View.GONE
                        pinInput.text?.clear()
                        // Clearing the pending values makes the confirm button inert until another
                        // PIN check succeeds.
                        pendingDownloadPin = ""
                        pendingDownloadFilename = ""
                    }
                } catch (e: Exception) {
                    runOnUiThread { statusText.text = "Error parsing link." }
                }
            }
        })
    }

    // Request body that streams a file and reports upload progress
    inner class ProgressRequestBody(
        private val file: File,
        private val mediaTypeString: String = "application/octet-stream"
    ) : RequestBody() {

        /**
         * Content type and length come from the file, so OkHttp can send a fixed Content-Length
         * instead of a chunked body.
         */
        override fun contentType(): MediaType? = mediaTypeString.toMediaTypeOrNull()
        override fun contentLength() = file.length()

        /**
         * Streams the file in 8 KiB chunks and posts the cumulative percent after each one. A
         * 100,000-byte file has sent 49,152 bytes after six chunks, which gives 49%. An empty file
         * ends before any division happens.
         */
        override fun writeTo(sink: BufferedSink) {
            val fileLength = file.length()
            val buffer = ByteArray(8192)
            var uploadedLength = 0L

            file.inputStream().use { input ->
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    sink.write(buffer, 0, bytesRead)
                    uploadedLength += bytesRead
                    val progress = ((uploadedLength * 100) / fileLength).toInt()
                    runOnUiThread {
                        progressBar.progress = progress
                        progressPercent.text = "$progress%"
                    }
                }
            }
        }
    }
}
