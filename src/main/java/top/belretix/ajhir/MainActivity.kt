/*
 * Hosts one WebView that loads the configured frontend and links it to native features through
 * AjhirNativeBridge, which answers the page by calling resolve with the page's request id. The
 * contacts and notification permission flows keep that id in a pending field, launch a system
 * prompt, and resolve the same id from the prompt's result callback. A notification tap comes back
 * through onCreate or onNewIntent carrying a conversation tag. The tag is held until the splash is
 * gone or a page finishes loading, and is then handed to the page's opener function. The splash
 * animates until the first page or icon from the app's own URL arrives, and then fades out once.
 */
package top.belretix.ajhir

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var nativeBridge: AjhirNativeBridge
    private lateinit var splash: View
    /**
     * Set once by hideSplashWhenReady and never reset; onNewIntent uses it to decide whether the
     * page can take a conversation right away.
     */
    private var splashHidden = false
    private var splashAnimator: AnimatorSet? = null
    /**
     * The WebView's file chooser callback must get exactly one value, so it is cleared after
     * delivery, and a stale one is answered with null before it is replaced.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the id between launching the contacts prompt and getting its result; only the latest
     * id is kept.
     */
    private var pendingContactsRequestId: String? = null
    private var pendingNotifRequestId: String? = null
    /**
     * Conversation tag from a notification intent, consumed by openPendingConversation; null means
     * there is nothing to open.
     */
    private var pendingConversation: String? = null

    /**
     * GetMultipleContents yields an empty list when the user cancels, so the callback still
     * receives an empty array and the chooser is released.
     */
    private val pickFile =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            fileCallback?.onReceiveValue(uris.toTypedArray())
            fileCallback = null
        }

    /**
     * The result is ignored; code that needs a permission later checks it itself, as
     * showMessageNotification does.
     */
    private val requestStartupPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    private val requestContactsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val id = pendingContactsRequestId ?: return@registerForActivityResult
            pendingContactsRequestId = null
            // On denial the page still gets the same shape as on success: an empty contacts array
            // plus a PERMISSION_DENIED error.
            if (granted) deliverContacts(id)
            else nativeBridge.resolve(id, JSONObject().put("", false).put("error", "PERMISSION_DENIED").put("contacts", JSONArray()))
        }

    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val id = pendingNotifRequestId ?: return@registerForActivityResult
            pendingNotifRequestId = null
            nativeBridge.resolve(id, JSONObject().put("", granted).put("permission", if (granted) "granted" else "denied"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        splash = findViewById(R.id.splash)
        ensureNotificationChannel()
        startSplashAnimation()
        ensureStartupPermissions()
        setupWebView()

        // After recreation the WebView restores its own history instead of reloading, and the
        // intent's conversation extra is read only on a fresh start.
        if (savedInstanceState != null) webView.restoreState(savedInstanceState)
        else { webView.loadUrl(BuildConfig.FRONTEND_URL); pendingConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION) }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page gets the first chance to handle back; otherwise fall back to history or finish
                webView.evaluateJavascript("(function(){try{return !!(window.__ajhirHandleBack&&window.__ajhirHandleBack());}catch(e){return false;}})()") { result ->
                    if (result == "true" || result == "\"true\"") return@evaluateJavascript
                    if (webView.canGoBack()) webView.goBack()
                    else finish()
                }
            }
        })
    }

    /**
     * Runs when an existing instance is reused, as after a notification tap. While the splash is
     * still showing, the tag waits for onPageFinished.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        pendingConversation = intent.getStringExtra(EXTRA_OPEN_CONVERSATION)
        if (splashHidden) openPendingConversation()
    }

    /**
     * The splash set contains infinite animators, so it must be cancelled here if the splash was
     * never hidden.
     */
    override fun onDestroy() { splashAnimator?.cancel(); super.onDestroy() }
    /**
     * The WebView state goes into the same bundle that onCreate later hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); webView.saveState(outState) }

    /**
     * Called for the bridge. The result always goes to nativeBridge.resolve with this id, either
     * right away or from the permission callback.
     */
    fun requestNativeContacts(requestId: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            deliverContacts(requestId)
        } else {
            pendingContactsRequestId = requestId
            requestContactsPermission.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    fun requestNativeNotificationPermission(requestId: String) {
        // Below Android 13 there is no runtime notification permission, so the request resolves as
        // granted without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            nativeBridge.resolve(requestId, JSONObject().put("", true).put("permission", "granted"))
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            nativeBridge.resolve(requestId, JSONObject().put("", true).put("permission", "granted"))
            return
        }
        pendingNotifRequestId = requestId
        requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Returns without notice on Android 13+ when notifications are not permitted.
     */
    fun showMessageNotification(title: String, body: String, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        ensureNotificationChannel()
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing instance forward and delivers the tag
            // through onNewIntent instead of stacking a new activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_CONVERSATION, tag)
        }
        // The same tag gives the same request code, so FLAG_UPDATE_CURRENT refreshes that
        // PendingIntent's extras. The notification id below masks the sign bit: a hash of -5
        // becomes 2147483643, and a hash of 0 becomes 1. Repeated messages for one tag therefore
        // replace each other.
        val pending = PendingIntent.getActivity(this, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // VISIBILITY_PRIVATE hides the content on the lock screen; the body is used both as the
        // collapsed text and as the expanded big text.
        val notif = NotificationCompat.Builder(this, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title.ifBlank { getString(R.string.app_name) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pending)
            .setGroup(GROUP_MESSAGES)
            .build()
        // Positive id derived from the tag, never 0
        NotificationManagerCompat.from(this).notify(tag.hashCode().and(0x7fffffff).let { if (it == 0) 1 else it }, notif)
    }

    /**
     * A failure in readDeviceContacts still resolves the request, carrying the exception message
     * or READ_FAILED, so the page always gets an answer.
     */
    private fun deliverContacts(requestId: String) {
        try {
            val contacts = nativeBridge.readDeviceContacts()
            nativeBridge.resolve(requestId, JSONObject().put("", true).put("contacts", contacts))
        } catch (e: Exception) {
            nativeBridge.resolve(requestId, JSONObject().put("", false).put("error", e.message ?: "READ_FAILED").put("contacts", JSONArray()))
        }
    }

    // Hands a tapped notification's conversation to the page; a no-op if the page has no opener
    private fun openPendingConversation() {
        val tag = pendingConversation ?: return
        pendingConversation = null
        // JSONObject.quote turns the tag into an escaped string literal, so quotes or backslashes
        // in it cannot break the script.
        webView.evaluateJavascript("window.__ajhirOpenConversation&&window.__ajhirOpenConversation(${JSONObject.quote(tag)})", null)
    }

    /**
     * Creating a channel whose id already exists only updates its description, so it is called
     * both at startup and before each notification.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(CHANNEL_MESSAGES, "", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "اعلان پیام‌های جدید آژیر گپ"
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The logo fades and grows once, while the ring rotates and pulses forever. The set therefore
     * never ends on its own and must be cancelled, which hideSplashWhenReady and onDestroy do.
     */
    private fun startSplashAnimation() {
        val logo = splash.findViewById<ImageView>(R.id.splash_logo)
        val ring = splash.findViewById<View>(R.id.splash_ring_outer)
        logo.scaleX = 0.82f; logo.scaleY = 0.82f; logo.alpha = 0f
        val fadeIn = ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f).apply { duration = 500 }
        val scaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.82f, 1f).apply { duration = 700; interpolator = AccelerateDecelerateInterpolator() }
        val scaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.82f, 1f).apply { duration = 700; interpolator = AccelerateDecelerateInterpolator() }
        val rotation = ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f).apply { duration = 2400; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator() }
        val pulseX = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.95f, 1.08f).apply { duration = 1200; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator() }
        val pulseY = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.95f, 1.08f).apply { duration = 1200; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; interpolator = AccelerateDecelerateInterpolator() }
        splashAnimator = AnimatorSet().apply { playTogether(fadeIn, scaleX, scaleY, rotation, pulseX, pulseY) }
        splashAnimator?.start()
    }

    /**
     * Only permissions not yet granted are requested; nothing is launched when all are held.
     */
    private fun ensureStartupPermissions() {
        val needed = mutableListOf<String>()
        for (p in arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS))
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) needed.add(p)
        if (needed.isNotEmpty()) requestStartupPermissions.launch(needed.toTypedArray())
    }

    private fun setupWebView() {
        // Trimming the trailing slash lets the prefix check in hideSplashWhenReady work whether or
        // not the configured URL ends in one.
        val baseUrl = BuildConfig.FRONTEND_URL.trimEnd('/')
        // The bridge is created before it is registered and before any page loads; the permission
        // callbacks also rely on this lateinit being set.
        nativeBridge = AjhirNativeBridge(this, webView)
        webView.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT; loadWithOverviewMode = true
            useWideViewPort = true; builtInZoomControls = false; displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            userAgentString = "$userAgentString"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.addJavascriptInterface(nativeBridge, "")
        webView.webViewClient = object : WebViewClient() {
            // Links on the app's origin stay in the WebView. Anything else is handed to an
            // external app and the WebView load is cancelled; if no app can open it, the link is
            // dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                return if (isAppOrigin(uri, baseUrl)) false
                else { try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}; true }
            }
            // This fires for every page, but the splash check returns early after the first time,
            // and the opener does nothing when no tag is pending.
            override fun onPageFinished(view: WebView?, url: String?) { hideSplashWhenReady(url, baseUrl); openPendingConversation() }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                // An earlier chooser still waiting is answered with null, so it is cancelled
                // rather than left open.
                fileCallback?.onReceiveValue(null); fileCallback = filePathCallback
                pickFile.launch("*/*"); return true
            }
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Grants every resource requested by pages on the app's origin, such as camera or
                // microphone, and denies all other origins.
                runOnUiThread {
                    if (request == null) return@runOnUiThread
                    if (isAppOrigin(request.origin, baseUrl)) request.grant(request.resources) else request.deny()
                }
            }
            // The icon can arrive before onPageFinished, so the splash hides on whichever comes
            // first.
            override fun onReceivedIcon(view: WebView?, icon: Bitmap?) { super.onReceivedIcon(view, icon); hideSplashWhenReady(view?.url, baseUrl) }
        }
    }

    /**
     * Only scheme, host and port are compared, and the path is ignored. Uri.port is -1 when no
     * port is written, so an explicit 443 does not match an implicit one.
     */
    private fun isAppOrigin(uri: Uri?, baseUrl: String): Boolean {
        if (uri == null) return false
        val base = Uri.parse(baseUrl)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    /**
     * Runs its fade only once, and only for a URL that starts with the base once its trailing
     * slash is trimmed.
     */
    internal fun hideSplashWhenReady(url: String?, baseUrl: String) {
        if (splashHidden || splash.visibility != View.VISIBLE) return
        if (!(url ?: return).trimEnd('/').startsWith(baseUrl)) return
        // The flag is set before the fade starts, so repeated calls during the 420 ms animation
        // return early.
        splashHidden = true; splashAnimator?.cancel()
        splash.animate().alpha(0f).scaleX(1.04f).scaleY(1.04f).setDuration(420).setInterpolator(AccelerateDecelerateInterpolator()).withEndAction { splash.visibility = View.GONE }.start()
    }

    /**
     * Shared by the notification builder and the intent handling, so the channel, group and extra
     * key stay in step.
     */
    companion object {
        const val CHANNEL_MESSAGES = "ajhir_messages"
        const val GROUP_MESSAGES = "ajhir_messages_group"
        const val EXTRA_OPEN_CONVERSATION = "open_conversation"
    }
}
