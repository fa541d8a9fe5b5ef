/*
 * Drives the JavaScript bridge of a fully started MainActivity under Robolectric and checks both
 * what it returns and the resolve script it evaluates in the WebView. Every request is answered
 * through the activity's pending permission-request intent, and the main looper is idled before
 * the last evaluated script is read. The tests cover three areas: notification permission, reading
 * contacts from a stub contacts provider, and posting message notifications. A tapped notification
 * must then reach the page as an open-conversation call.
 */
package top.belretix.ajhir

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class AjhirNativeBridgeTest {
    /**
     * Each test builds its own activity, so the start-up permission request is always pending when
     * a test body begins.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView: WebView = activity.findViewById(R.id.webview)
    /**
     * This is the bridge instance the activity registered on its WebView, so calling it stands in
     * for calls made by the page.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("") as AjhirNativeBridge

    /** Answers the newest permission request as the user would. */
    private fun answerPermissions(granted: Boolean) {
        // This takes the next unread request, so requests must be answered in the order they were
        // made.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(NAMES)!!
        // Granting in the shadow application before delivering the result means any permission
        // check made while the result is handled already sees the permission as held.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        // There is one result code per requested name, and either all of them are granted or all
        // are denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
    }

    private fun assertResolved(id: String, payload: String) {
        // Runs the work queued on the main looper, so the resolve script has been evaluated before
        // it is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("window.__ajhirNativeResolve&&window.__ajhirNativeResolve(\"$id\",$payload)", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun notificationPermissionIsAskedAndAnswered() {
        assertEquals("android", bridge.getPlatform())
        // The start-up request is consumed first, so the next read returns the request made by the
        // bridge itself.
        answerPermissions(granted = false) // the start-up request
        assertFalse(bridge.hasNotificationPermission())
        bridge.requestNotificationPermission("n1")
        answerPermissions(granted = false)
        assertResolved("n1", """{"":false,"permission":"denied"}""")
        bridge.requestNotificationPermission("n2")
        answerPermissions(granted = true)
        assertResolved("n2", """{"":true,"permission":"granted"}""")
        assertTrue(bridge.hasNotificationPermission())
        bridge.requestNotificationPermission("n3")
        // No answer is given here: because the permission is already held, the test expects the
        // call to resolve without a new prompt.
        assertResolved("n3", """{"":true,"permission":"granted"}""")
    }

    @Test
    fun contactsAreAskedForAndReadDeduplicated() {
        // Trimmed names and phones survive. Bob's digits, 15550100, repeat Ava's, so Bob is
        // dropped. Cy's five-digit number, Dee's blank phone and Eli's null phone are left out,
        // which leaves only Ava and Finn.
        val rows = arrayOf(
            arrayOf(" Ava ", " +1 555-0100 "), arrayOf("Bob", "+1 (555) 0100"), arrayOf("Cy", "555-01"),
            arrayOf("Dee", " "), arrayOf("Eli", null), arrayOf("Finn", "0912 345 6789")
        )
        // Registering under the contacts authority makes the bridge's contacts query reach this
        // stub instead of the real provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            // Every row is returned whatever the uri or selection. Each row holds two values, so
            // addRow fails unless the query asks for exactly two columns.
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
                MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        answerPermissions(granted = false) // the start-up request
        assertFalse(bridge.hasContactsPermission())
        bridge.requestContacts("c1")
        answerPermissions(granted = false)
        // A denied request still resolves, with an error code and an empty list instead of
        // contacts.
        assertResolved("c1", """{"":false,"error":"PERMISSION_DENIED","contacts":[]}""")
        bridge.requestContacts("c2")
        answerPermissions(granted = true)
        assertTrue(bridge.hasContactsPermission())
        // Output order follows the cursor order, and each entry takes its name from the first
        // column and its phone from the second.
        assertResolved("c2", """{"":true,"contacts":[{"name":"Ava","phone":"+1 555-0100"},{"name":"Finn","phone":"0912 345 6789"}]}""")
    }

    @Test
    fun messagesArePostedOnePerTag() {
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        bridge.showNotification("""{"title":"Sara","body":"Hi","tag":"t1"}""")
        // Without the permission, nothing is posted and no exception reaches the test.
        assertEquals(0, manager.allNotifications.size) // POST_NOTIFICATIONS not held
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.showNotification("""{"title":"Sara","body":"Hi","tag":"t1"}""")
        bridge.showNotification("""{"title":"Sara","body":"Again","tag":"t1"}""")
        // With no title and no tag, the notification is expected to fall back to the title Chat
        // and the tag ajhir-message.
        bridge.showNotification("""{"body":"Other"}""")
        // Input that is not JSON is expected to post nothing and not to throw.
        bridge.showNotification("not json")
        // Notifications are keyed by body text. Both t1 posts share one tag, so only the later
        // one, Again, remains, and the key set proves the replacement.
        val posted = manager.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(setOf("Again", "Other"), posted.keys)
        for ((text, title, tag) in listOf(Triple("Again", "Sara", "t1"), Triple("Other", "Chat", "ajhir-message"))) {
            val notification = posted.getValue(text)
            assertEquals("ajhir_messages", notification.channelId)
            assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
            val tap = shadowOf(notification.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            assertEquals(tag, tap.getStringExtra("open_conversation"))
        }
        // A tap opens its conversation in the page: at once when the page is up, else once it has loaded
        val tap = shadowOf(posted.getValue("Again").contentIntent).savedIntent
        val open = "window.__ajhirOpenConversation&&window.__ajhirOpenConversation(\"t1\")"
        // Marks the app page as loaded, so a tap that arrives afterwards is sent straight to the
        // page.
        shadowOf(webView).webViewClient.onPageFinished(webView, BuildConfig.FRONTEND_URL)
        controller.newIntent(tap)
        assertEquals(open, shadowOf(webView).lastEvaluatedJavascript)
        // A second activity is launched from the tap intent itself, which covers the case where
        // the page is not up yet.
        val started = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().findViewById<WebView>(R.id.webview)
        shadowOf(started).webViewClient.onPageFinished(started, BuildConfig.FRONTEND_URL)
        assertEquals(open, shadowOf(started).lastEvaluatedJavascript)
    }

    private companion object {
        /**
         * These are the extras in which Android's permission request intent carries the requested
         * names, and in which its result carries names and grant codes.
         */
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
