/*
 * Robolectric tests of two menu items on a document screen. QR Code shows a dialog whose image is
 * decoded with zxing and must hold the document number. Comments starts ActivityWebView, whose
 * loaded URL is checked and then fetched over HTTP. The third test recreates the screen with the
 * QR dialog open and checks that the dialog is not restored. All tests run at the screen size set
 * by the class's Config qualifiers, with StandIn running once around them.
 */
package com.priretor.salesapp.document

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.main.activities.ActivityWebView
import com.priretor.salesapp.modules.return_order.activities.ActivityDocumentReturnOrder
import com.priretor.salesapp.modules.sales_order.activities.ActivityDocumentSalesOrder
import com.priretor.salesapp.print.dialogTagged
import com.priretor.salesapp.print.openDocument
import com.priretor.salesapp.openMain
import com.priretor.salesapp.salesorder.recreated
import com.priretor.salesapp.views.MaterialEditText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowToast
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

/** Reads a QR image back with zxing core. */
fun decodeQr(bitmap: Bitmap): String {
    // getPixels fills one packed ARGB int per pixel, row by row, which is the layout
    // RGBLuminanceSource reads.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // decode throws if it finds no QR code in the image, which fails the test.
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class QrAndCommentsTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun qrCodeMenuShowsTheDocumentNumberAsQr() {
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        shadowOf(order).clickMenuItem(R.id.qr_code)
        // dialogTagged is given the fragment tag under which the QR dialog is looked up.
        val dialog = order.dialogTagged("Dialog QR Code")
        assertEquals("SO-000001", dialog.findViewById<TextView>(R.id.document_number)!!.text.toString())
        val image = (dialog.findViewById<ImageView>(R.id.qr_code)!!.drawable as BitmapDrawable).bitmap
        assertEquals("SO-000001", decodeQr(image))
    }

    @Test
    fun commentsMenuShowsTheServersCommentsPage() {
        val order = openMain().openDocument(R.id.return_order, "RO-000001", ActivityDocumentReturnOrder::class.java)
        shadowOf(order).clickMenuItem(R.id.comment_button)
        val next = shadowOf(order).nextStartedActivity
        assertEquals(ActivityWebView::class.java.name, next.component!!.className)
        val page = Robolectric.buildActivity(ActivityWebView::class.java, next).setup().get()
        // The shadow WebView records the last URL passed to loadUrl.
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals(next.getStringExtra("url"), url)
        // The session token between these two checks changes with each sign-in, so only the start
        // and the end of the URL are fixed.
        assertTrue(url, url.startsWith(order.getString(R.string.server_url) + "api/comments/?company_name=Harbour Trading&user_id=1&session_token="))
        assertTrue(url, url.endsWith("&document_no=RO-000001&document_type=RETURN_ORDER"))

        // what the WebView would show: the stand-in's page with that document's comments
        val connection = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        val html = connection.inputStream.bufferedReader().readText()
        assertTrue(html, html.contains("Comments for RO-000001") && html.contains("Leaking bottles received and written off."))
    }

    @Test
    fun qrCodeDialogIsNotShownAgainWhenTheScreenIsRecreated() {
        val order = openMain().openDocument(R.id.sales_order, "SO-000001", ActivityDocumentSalesOrder::class.java)
        shadowOf(order).clickMenuItem(R.id.qr_code)
        order.dialogTagged("Dialog QR Code")
        // After recreation no fragment tagged "Dialog QR Code" may exist, no QR error toast may
        // have been shown, and the document number field must keep its value.
        val again = order.recreated()
        assertNull(again.supportFragmentManager.findFragmentByTag("Dialog QR Code"))
        assertFalse(ShadowToast.showedToast("QR Code Generation Error"))
        assertEquals("SO-000001", again.findViewById<MaterialEditText>(R.id.document_number).text)
    }
}
