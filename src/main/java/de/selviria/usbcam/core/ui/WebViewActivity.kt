/*
 * Shows a single URL in a WebView under a toolbar whose up arrow acts as back. Callers launch it
 * through startWithUrl, which stores the URL in the Intent under a private key. onCreate reads the
 * URL back through mUrlFromIntent and loads it only when present, otherwise the WebView stays
 * empty.
 */
package de.selviria.usbcam.core.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import de.selviria.usbcam.R

/**
 * A activity to show a html
 */
class WebViewActivity : AppCompatActivity() {

    companion object {

        /**
         * startWithUrl and mUrlFromIntent must use this same key, or the URL is never found.
         */
        private const val INTENT_KEY_URL = "WebViewActivity.IntentKeyUrl"
        val LOG_TAG: String = WebViewActivity::class.java.simpleName

        /**
         * show the url in this activity
         */
        fun startWithUrl(activity : Activity, url : String) {
            val intent = Intent(activity,
                    WebViewActivity::class.java)

            intent.putExtra(INTENT_KEY_URL,
                    url)

            activity.startActivity(intent)
        }
    }

    private val mUrlFromIntent: String?
        get() {
            // Yields null when the activity was started without the extra, for example not through
            // startWithUrl, and onCreate then loads nothing.
            return if (!intent.hasExtra(INTENT_KEY_URL))
                null
            else intent.getStringExtra(INTENT_KEY_URL)
        }

    var mListener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val url = mUrlFromIntent

        if (url != null)
            findViewById<WebView>(R.id.webView).loadUrl(url)

    }

    /**
     * The up arrow runs the same path as the back button; returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    interface Listener
}
