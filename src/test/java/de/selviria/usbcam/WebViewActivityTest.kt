/*
 * Chooses the imprint and licenses items in MainActivity's toolbar menu and checks that each opens
 * WebViewActivity at its asset page, with an up arrow that finishes it. open builds a fresh
 * MainActivity, selects the item, takes the intent it started and builds WebViewActivity from that
 * intent, since Robolectric starts no activity by itself.
 */
package de.selviria.usbcam

import android.support.v7.widget.Toolbar
import android.webkit.WebView
import de.selviria.usbcam.core.ui.WebViewActivity
import de.selviria.usbcam.modules.camerapreview.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private fun open(menuItemId: Int): WebViewActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(menuItemId, 0)
        // The intent the item's handler passed to startActivity; null if none was started, which
        // fails the next line.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun imprintAndLicensesOpenTheirPagesWithAnUpArrowThatGoesBack() {
        val imprint = open(R.id.imprint)
        assertEquals("file:///android_asset/imprint.html",
            shadowOf(imprint.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(imprint.findViewById<Toolbar>(R.id.toolbar).navigationIcon != null)
        imprint.onSupportNavigateUp()
        assertTrue(imprint.isFinishing)

        val licenses = open(R.id.licenses)
        assertEquals("file:///android_asset/licenses.html",
            shadowOf(licenses.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
