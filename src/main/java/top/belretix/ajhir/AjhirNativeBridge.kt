/*
 * Exposes native Android features to the page in a WebView through JavaScript-callable methods:
 * platform name, permission checks, permission and contacts requests, and notifications.
 * Permission and contacts requests only hand a request id to the activity on the UI thread and
 * return at once. resolve sends a JSON payload back to the page under such an id.
 * readDeviceContacts builds the deduplicated, capped contact list as a JSON array.
 */
package top.belretix.ajhir

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class AjhirNativeBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    @JavascriptInterface
    fun getPlatform(): String = "android"

    /**
     * Below Android 13 (TIRAMISU) there is no POST_NOTIFICATIONS runtime permission, so this
     * returns true without a check.
     */
    @JavascriptInterface
    fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun hasContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    @JavascriptInterface
    fun requestNotificationPermission(requestId: String) {
        // JavaScript-interface calls arrive off the UI thread, so the request is posted there; any
        // answer comes back later, not as a return value.
        activity.runOnUiThread { activity.requestNativeNotificationPermission(requestId) }
    }

    @JavascriptInterface
    fun requestContacts(requestId: String) {
        activity.runOnUiThread { activity.requestNativeContacts(requestId) }
    }

    @JavascriptInterface
    fun showNotification(payloadJson: String) {
        activity.runOnUiThread {
            // Bad JSON or any failure while notifying is swallowed, so the page gets no error. For
            // example, {"body":"hi"} gives the app name as title and the tag "ajhir-message".
            try {
                val payload = JSONObject(payloadJson)
                activity.showMessageNotification(
                    payload.optString("title", activity.getString(R.string.app_name)),
                    payload.optString("body", ""),
                    payload.optString("tag", "ajhir-message").ifBlank { "ajhir-message" }
                )
            } catch (_: Exception) {
            }
        }
    }

    fun resolve(requestId: String, payload: JSONObject) {
        // quote makes requestId a valid JS string literal, and the payload's JSON text is a valid
        // object literal. The && guard skips the call if the page never defined the resolver.
        webView.post {
            webView.evaluateJavascript(
                "window.__ajhirNativeResolve&&window.__ajhirNativeResolve(${JSONObject.quote(requestId)},$payload)",
                null
            )
        }
    }

    fun readDeviceContacts(): JSONArray {
        val contacts = JSONArray()
        val seen = HashSet<String>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // A null cursor yields an empty array. Rows come sorted by display name.
        activity.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes 0 and 1 follow the projection order.
                val name = cursor.getString(0)?.trim().orEmpty()
                val phone = cursor.getString(1)?.trim().orEmpty()
                if (phone.isEmpty()) continue
                // Deduplicate by digits and '+' only; skip numbers shorter than 8 characters
                val key = phone.replace(Regex("[^0-9+]"), "")
                // "(555) 123-4567" keys to "5551234567" (10 characters, kept), while "123-45" keys
                // to "12345" and is skipped. Because add returns false for a repeat, the first row
                // by name order wins.
                if (key.length < 8 || !seen.add(key)) continue
                contacts.put(JSONObject().put("name", name).put("phone", phone))
                // The check comes after put, so the result never exceeds 500 entries.
                if (contacts.length() >= 500) break
            }
        }
        return contacts
    }
}
