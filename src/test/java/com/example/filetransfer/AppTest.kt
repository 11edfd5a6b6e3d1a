package com.example.filetransfer

import android.app.Activity
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Drives MainActivity and its two services as the app joins them, with Robolectric as the host,
 * against a server on 127.0.0.1:[port] that answers each "METHOD /path" from [routes] (else 404).
 */
abstract class AppTest(private val port: Int) {
    @get:Rule val tmp = TemporaryFolder()
    val server = MockWebServer()
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    lateinit var activity: MainActivity
    val app get() = RuntimeEnvironment.getApplication()
    val downloads: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Before
    fun startServerAndApp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes["${request.method} ${request.path}"]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopServer() = server.shutdown()

    fun json(body: String) = MockResponse().setBody(body)

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun click(id: Int) = view<View>(id).performClick()
    fun type(id: Int, value: String) = view<EditText>(id).setText(value)

    /** Runs the main looper, where broadcasts and runOnUiThread land, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; status: ${text(R.id.statusText)}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun waitForStatus(status: String) = waitFor("\"$status\"") { text(R.id.statusText) == status }

    fun file(name: String, content: String): Uri = Uri.fromFile(tmp.newFile(name).apply { writeText(content) })

    /** Clicks [button] and answers the file picker that it opens with [uris]. */
    fun pick(button: Int, vararg uris: Uri) {
        click(button)
        val picker = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
    }

    /** Starts the service that the activity asked for, as the system would. */
    fun <S : Service> runService(type: Class<S>): ServiceController<S> {
        waitFor("a started service") { shadowOf(app).peekNextStartedService() != null }
        return Robolectric.buildService(type, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Hands the intent that the activity sent last, a cancel, to the running [service]. */
    fun deliverTo(service: ServiceController<*>) {
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }
}
