/*
 * Drives barcode scanning from the balance screen under Robolectric, whose camera yields no
 * frames. `picture` renders a barcode into a luminance source, and `frame` runs it through the
 * decoder made by ActivityScan's own factory, then posts a hit the same way the scanner's decoder
 * thread does. The tests start ActivityScan from the intent the balance screen's scan icon
 * recorded. They feed its result back with `receiveResult` and check the search text and the
 * filtered rows. StandIn is started once before the class's tests and stopped after them.
 */
package com.priretor.salesapp.balance

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.google.zxing.BarcodeFormat
import com.google.zxing.RGBLuminanceSource
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.priretor.salesapp.R
import com.priretor.salesapp.StandIn
import com.priretor.salesapp.modules.stock_item.activities.ActivityScan
import com.priretor.salesapp.openMain
import com.priretor.salesapp.print.settle
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

/** The luminance of a generated [format] image of [text], as the camera would see it. */
fun picture(text: String, format: BarcodeFormat): RGBLuminanceSource {
    // The bitmap is 300×300 and holds the encoded barcode in black and white.
    val bitmap: Bitmap = BarcodeEncoder().encodeBitmap(text, format, 300, 300)
    val pixels = IntArray(bitmap.width * bitmap.height)
    // A stride equal to the width fills the array row after row, which is the ARGB layout
    // RGBLuminanceSource expects for width × height pixels.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
}

/**
 * Does what the scanner's decoder thread does with a camera frame (Robolectric's camera gives none): decodes it with
 * the decoder the activity's factory makes, and posts a hit to the view's result handler. Returns whether it decoded.
 */
fun BarcodeView.frame(source: RGBLuminanceSource): Boolean {
    // The hint map is empty, so only what the activity's factory configured decides which formats
    // decode; when decoding fails the function returns false and posts nothing.
    val result = decoderFactory.createDecoder(mapOf<com.google.zxing.DecodeHintType, Any>()).decode(source) ?: return false
    // `resultHandler` is private and read by reflection. The message carries
    // `zxing_decode_succeeded` and a BarcodeResult with no source image. `sendToTarget` only
    // queues it, so the main looper must run (as `settle` does) before the activity reacts.
    Message.obtain(ReflectionHelpers.getField(this, "resultHandler"), R.id.zxing_decode_succeeded, BarcodeResult(result, null)).sendToTarget()
    return true
}

/**
 * The tall screen qualifier lets the balance list lay out every row, since `waitForRows` reads
 * only the RecyclerView's laid-out children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScanTest {
    companion object {
        @BeforeClass @JvmStatic fun startStandIn() = StandIn.start()
        @AfterClass @JvmStatic fun stopStandIn() = StandIn.stop()
    }

    @Test
    fun scannedCodeFillsTheBalanceSearch() {
        // The flash feature is declared before ActivityScan is built, because the torch checks
        // below expect its toolbar button to become visible.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val main = openMain()
        val balances = main.openBalances()
        balances.requireView().findViewById<View>(R.id.scan_icon).performClick()
        // `nextStartedActivityForResult` consumes the recorded request, and its intent is kept so
        // `receiveResult` can route the answer back later.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityScan::class.java.name, request.intent.component!!.className)
        val scan = Robolectric.buildActivity(ActivityScan::class.java, request.intent).setup().get()

        // torch: the toolbar button turns it on and off, its icon following
        val toolbar = scan.findViewById<Toolbar>(R.id.toolbar)
        // The menu item is polled while the main looper advances 20 ms per try, because the
        // toolbar menu is not ready right after `setup()`.
        settle("the toolbar menu") { toolbar.menu.findItem(R.id.action_button)?.isVisible == true }
        // `createdFromResId` tells which drawable resource the icon came from, so the torch starts
        // in the off state.
        assertEquals(R.drawable.icon_light_off, shadowOf(toolbar.menu.findItem(R.id.action_button).icon).createdFromResId)
        shadowOf(scan).clickMenuItem(R.id.action_button)
        settle("the torch icon") { shadowOf(toolbar.menu.findItem(R.id.action_button).icon).createdFromResId == R.drawable.icon_light_on }
        shadowOf(scan).clickMenuItem(R.id.action_button)
        settle("the torch icon") { shadowOf(toolbar.menu.findItem(R.id.action_button).icon).createdFromResId == R.drawable.icon_light_off }

        val view = scan.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        // MediaInfo(200, 0) is a 200 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) } // the beep's sound file, for Robolectric's player
        assertTrue(view.frame(picture("9556001000035", BarcodeFormat.QR_CODE)))
        // The activity finishes only after the looper has delivered the queued decode message.
        settle("the scan screen to close") { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals("9556001000035", shadowOf(scan).resultIntent.getStringExtra("qr"))

        // The same intent as the request lets the main activity match the result to the balance
        // fragment's scan.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals("9556001000035", balances.search.text)
        // The scanned text filters the list to one row whose balance is loaded.
        assertEquals(listOf("ITM003 Potato Chips 150g 100"), balances.waitForRows(1))
    }

    @Test
    fun backingOutOfTheScanLeavesTheSearchAsItWas() {
        val main = openMain()
        val balances = main.openBalances()
        // A search text is set first so the test can show that a cancelled scan leaves it
        // unchanged.
        balances.search.text = "water"
        balances.requireView().findViewById<View>(R.id.scan_icon).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(ActivityScan::class.java, request.intent).setup().get()
        // the toolbar's back arrow
        scan.findViewById<Toolbar>(R.id.toolbar).children.filterIsInstance<ImageButton>().first().performClick()
        // Finishing happens synchronously on the click, so no settling is needed here.
        assertTrue(scan.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        assertEquals("water", balances.search.text)
    }

    @Test
    fun otherBarcodeFormatsAreNotRead() {
        // ActivityScan is started directly with a plain intent; no main screen or result routing
        // is involved.
        val scan = Robolectric.buildActivity(ActivityScan::class.java, Intent(RuntimeEnvironment.getApplication(), ActivityScan::class.java)).setup().get()
        val view = scan.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        // A CODE_128 picture of the same text is not read by the activity's decoder, so nothing is
        // posted and the screen stays open.
        assertFalse(view.frame(picture("9556001000035", BarcodeFormat.CODE_128)))
        assertFalse(scan.isFinishing)
    }
}
