/*
 * Runs a camera scanner that accepts only QR codes and hands back the first code it reads. On a
 * read, it beeps and vibrates, pauses the camera, stores the code's text as the "qr" extra with
 * RESULT_OK, and goes back. A toolbar item toggles the torch on devices with a flash. The
 * scanner's torch listener updates isTorchOn and rebuilds the menu so the icon matches the real
 * torch state. onResume and onPause start and stop the camera with the activity lifecycle.
 */
package com.priretor.salesapp.modules.stock_item.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.priretor.salesapp.R
import com.priretor.salesapp.main.activities.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.ViewfinderView

class ActivityScan : BaseActivity(), DecoratedBarcodeView.TorchListener {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private lateinit var viewfinderView: ViewfinderView
    private lateinit var callback: BarcodeCallback
    private lateinit var beepManager: BeepManager
    /**
     * Changed only by the torch listener callbacks, never by the menu click, so it tracks what the
     * scanner reports.
     */
    private var isTorchOn: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        toolbar = findViewById(R.id.toolbar)
        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        viewfinderView = findViewById(R.id.zxing_viewfinder_view)
        beepManager = BeepManager(this).apply {
            isBeepEnabled = true
            isVibrateEnabled = true
        }

        setSupportActionBar(toolbar)

        callback = BarcodeCallback { result ->
            beepManager.playBeepSoundAndVibrate()
            // Pausing stops the camera before the activity goes back.
            barcodeScannerView.pause()
            Intent().apply {
                putExtra("qr", result.text)
                // The result must be set before onBackPressed, or the finishing activity would
                // return without the scanned text.
                this@ActivityScan.setResult(RESULT_OK, this)
            }
            this@ActivityScan.onBackPressed()
        }

        val formats = listOf(BarcodeFormat.QR_CODE)
        // Reads any scan settings the launching intent carries.
        barcodeScannerView.initializeFromIntent(intent)
        // Set after initializeFromIntent, whose own factory reads every format when the intent names none.
        barcodeScannerView.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        // decodeSingle delivers at most one result, so the callback runs once per scan.
        barcodeScannerView.decodeSingle(callback)
        barcodeScannerView.setTorchListener(this)

        viewfinderView.setLaserVisibility(true)

        toolbar.setNavigationOnClickListener {
            this.onBackPressed()
        }

        // Forces onCreateOptionsMenu to run again after setup.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        // Throws if toolbar_menu has no action_button item.
        val item = menu.findItem(R.id.action_button)!!

        // On devices without a flash, nothing here changes the item, so its visibility stays as
        // the menu resource defines it.
        if (hasFlash()) {
            item.isVisible = true
            item.icon = ContextCompat.getDrawable(this@ActivityScan, if (isTorchOn) R.drawable.icon_light_on else R.drawable.icon_light_off)
            item.title = "Flash Light"
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu click only asks the scanner to switch the torch; isTorchOn and the icon change
        // later, in onTorchOn or onTorchOff.
        if(item.itemId == R.id.action_button) {
            if(isTorchOn){
                barcodeScannerView.setTorchOff()
            }else{
                barcodeScannerView.setTorchOn()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onTorchOn() {
        this.isTorchOn = true
        // Rebuilds the menu so the icon switches to icon_light_on.
        invalidateOptionsMenu()
    }

    override fun onTorchOff() {
        this.isTorchOn = false
        // Rebuilds the menu so the icon switches back to icon_light_off.
        invalidateOptionsMenu()
    }

    private fun hasFlash(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    override fun onResume() {
        super.onResume()
        barcodeScannerView.resume()
        // The inherited handlerPermission is asked again on every resume, including returns from
        // other screens.
        handlerPermission.getAllNeededPermission()
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        barcodeScannerView.pause()
    }

    companion object {
        const val TAG = "QR Scanner"
    }

}
