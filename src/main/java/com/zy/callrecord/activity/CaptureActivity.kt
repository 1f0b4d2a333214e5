/*
 * The decoder accepts only QR_CODE, and decodeSingle delivers the first hit to barcodeResult. The
 * camera runs only between onResume and onPause, following the activity's lifecycle.
 */
package com.zy.callrecord.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zy.callrecord.R

/**
 * 扫一扫: reads one QR code through the camera and returns its text as the extra "qr_scan_result".
 */
class CaptureActivity : Activity(), BarcodeCallback {
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        barcodeView = findViewById(R.id.barcode_scanner)
        barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        // decodeSingle fires the callback once, and the activity then finishes, so no second code
        // is read.
        barcodeView.decodeSingle(this)
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    override fun barcodeResult(result: BarcodeResult) {
        // The caller gets its result only here. Backing out leaves the default cancelled result
        // without the extra.
        setResult(RESULT_OK, Intent().putExtra("qr_scan_result", result.text))
        finish()
    }

    override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
    }
}
