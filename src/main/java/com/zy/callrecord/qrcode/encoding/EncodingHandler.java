package com.zy.callrecord.qrcode.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.Collections;

/**
 * 二维码生成
 */
public class EncodingHandler {

    /**
     * The QR code of content (UTF-8), black on white, width x height pixels; null when it can't be encoded.
     */
    public static Bitmap createQRCode(String content, int width, int height) {
        try {
            return new BarcodeEncoder().encodeBitmap(content, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
