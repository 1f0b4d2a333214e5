/*
 * Writes a picture on a new thread into the app's external Pictures directory, then asks the media
 * scanner to index it. The source is either a base64 data URL, decoded in memory, or an address
 * whose content is streamed in 8 KB chunks. Any failure is only logged; the caller returns at once
 * and is never told the outcome.
 */
package com.zy.callrecord.utils.image;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Base64;

import com.zy.callrecord.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves pictures to the phone's Pictures folder.
 */
public class ImageUtils {

    /**
     * Saves a picture given as a data URL ("data:image/...;base64,...") or as a web address, on a
     * worker thread, and lets the gallery know of it.
     */
    public static void savePicture(Context context, String fileName, String src) {
        new Thread(() -> {
            // getExternalFilesDir is the app's own directory. An existing file with the same name
            // is overwritten.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                if (src.startsWith("data:")) {
                    // Everything up to and including the first comma, such as the
                    // data:image/png;base64 header, is dropped, and only the rest is decoded.
                    out.write(Base64.decode(src.substring(src.indexOf(',') + 1), Base64.DEFAULT));
                } else {
                    try (InputStream in = new URL(src).openStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
                // This is inside the try, so a failed decode, download or write skips the scan.
                MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
            } catch (Exception e) {
                LogUtils.e("ImageUtils", "savePicture", e);
            }
        }).start();
    }
}
