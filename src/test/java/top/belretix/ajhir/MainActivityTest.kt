/*
 * Checks MainActivity's WebView host under Robolectric. It covers the start-up load, permission
 * request and notification channel, and when the splash hides. It also covers how links of other
 * origins leave the app, the order in which back is handled, file picking, camera and microphone
 * grants by origin, and WebView restore on recreation. Each test drives the activity through the
 * WebViewClient and WebChromeClient it installed, using two small stub request types.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test builds a fresh, fully started activity, so the start-up load and permission
     * request have already happened.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView: WebView = activity.findViewById(R.id.webview)
    private val splash: View = activity.findViewById(R.id.splash)

    @Test
    fun startsOnTheFrontEndBehindTheSplash() {
        assertEquals(BuildConfig.FRONTEND_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("") is AjhirNativeBridge)
        assertEquals(View.VISIBLE, splash.visibility)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel("ajhir_messages"))
        // The expected request asks for camera, microphone and notification permissions together,
        // in that order.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        )
    }

    @Test
    fun splashFadesOutOnceTheAppPageHasLoaded() {
        // A page from another origin finishing loading must leave the splash up, even after the
        // one-second fade window passes.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://other.example/")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, splash.visibility)
        // A trailing slash on the app address still counts as the app page.
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.FRONTEND_URL + "/")
        // Idling for a second lets the fade run to its end, after which the splash is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, splash.visibility)

        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val otherWebView = other.findViewById<WebView>(R.id.webview)
        // A separate activity shows that receiving the page icon, even a null one, also hides the
        // splash.
        shadowOf(otherWebView).webChromeClient.onReceivedIcon(otherWebView, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, other.findViewById<View>(R.id.splash).visibility)
    }

    @Test
    fun linksOfOtherOriginsOpenOutside() {
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, Link(BuildConfig.FRONTEND_URL + "/chats")))
        // Returning true keeps the WebView from loading the link, and the link is handed to an
        // outside activity instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, Link("https://other.example/a")))
        assertEquals(Uri.parse("https://other.example/a"), shadowOf(activity).nextStartedActivity.data)
        // From here on, starting an activity that nothing resolves throws. The override must still
        // return true, so the page stays put when no app takes the link.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, Link("https://other.example/b")))
    }

    @Test
    fun backAsksThePageThenHistoryThenFinishes() {
        val shadow = shadowOf(webView)
        fun back(pageAnswer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            // The back press asks the page through evaluated JavaScript, and the page's answer is
            // fed back by hand through its callback.
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        shadow.setCanGoBack(true)
        // Answering true means the page handled back itself, so WebView history is left alone.
        back("true")
        assertEquals(0, shadow.goBackInvocations)
        back("false")
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        // The page declines and there is no history left, so the activity finishes.
        back("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedFilesReachThePage() {
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null)
        chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, null)
        // A second chooser opened while one is pending is expected to cancel the first with null,
        // which is why only one null is recorded.
        assertEquals(listOf<Array<Uri>?>(null), answers)

        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("*/*", pick.type)
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val file = Uri.parse("content://files/1")
        // A single picked file comes back as data and not as clip data, and it reaches the second
        // callback as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), answers[1])
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToTheAppOriginOnly() {
        val own = PageRequest(BuildConfig.FRONTEND_URL)
        val foreign = PageRequest("https://other.example")
        shadowOf(webView).webChromeClient.onPermissionRequest(own)
        shadowOf(webView).webChromeClient.onPermissionRequest(foreign)
        // A request from the app's own origin gets exactly the resources it asked for.
        assertArrayEquals(own.resources, own.granted)
        assertTrue(foreign.denied)
    }

    @Test
    fun recreationRestoresTheWebViewInsteadOfReloading() {
        val page = BuildConfig.FRONTEND_URL + "/chats/7"
        // A history entry is pushed so the restored WebView has a page different from the start
        // address.
        shadowOf(webView).pushEntryToHistory(page)
        controller.recreate()
        val restored = controller.get().findViewById<WebView>(R.id.webview)
        // The restored view reports the pushed page, not the start address, showing its state was
        // restored instead of reloaded.
        assertEquals(page, shadowOf(restored).lastLoadedUrl)
    }

    /**
     * A minimal main-frame GET with a user gesture and no headers, used to drive
     * shouldOverrideUrlLoading.
     */
    private class Link(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records whether the activity granted or denied the request, and which resources it granted.
     * It always asks for both video and audio capture.
     */
    private class PageRequest(private val origin: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }
}
