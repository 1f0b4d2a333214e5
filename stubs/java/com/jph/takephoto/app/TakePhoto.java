// Stand-in for TakePhoto's TakePhoto (com.jph.takephoto.app): takes a photo with the device's camera or picks one in its
// gallery through Android's own intents, compresses it as configured and hands the file to the caller's callback.
// The owning activity passes its onActivityResult here.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhoto {
    public interface ResultCallback {
        void onPhoto(File file);

        void onFailed(String message);
    }

    private static final int CAPTURE = 0x7401;
    private static final int GALLERY = 0x7402;

    private final Activity activity;
    private final ResultCallback callback;
    private TakePhotoOptions options = new TakePhotoOptions.Builder().create();
    private CompressConfig compress;
    private Uri captureUri;

    public TakePhoto(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.options = options;
    }

    /** Compresses every later photo to config; compressing is quick here, so no progress is shown either way. */
    public void onEnableCompress(CompressConfig config, boolean showProgress) {
        compress = config;
    }

    public void onPickFromCapture(Uri outPutUri) {
        captureUri = outPutUri;
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outPutUri), CAPTURE);
    }

    public void onPickFromGallery() {
        // With own gallery set, this stub opens the system picker through ACTION_PICK, while the
        // library opens its own album screen.
        Intent intent = options.isWithOwnGallery()
                ? new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        activity.startActivityForResult(intent, GALLERY);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE && requestCode != GALLERY) return;
        if (resultCode != Activity.RESULT_OK) {
            callback.onFailed("cancelled");
            return;
        }
        try {
            File file = requestCode == CAPTURE ? new File(captureUri.getPath()) : copy(data.getData());
            callback.onPhoto(compress == null ? file : compress(file));
        } catch (IOException | RuntimeException e) {
            callback.onFailed(e.toString());
        }
    }

    private File copy(Uri uri) throws IOException {
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file;
    }

    /** Scales the longest side down to maxPixel, then lowers the JPEG quality until the file fits maxSize. */
    private File compress(File raw) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(raw.getPath());
        if (bitmap == null) throw new IOException("not an image: " + raw);
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > compress.getMaxPixel()) {
            float scale = compress.getMaxPixel() / (float) longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int quality = 90; ; quality -= 10) {
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            if (bytes.size() <= compress.getMaxSize() || quality <= 10) break;
        }
        File file = new File(activity.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
        if (!compress.isReserveRaw()) raw.delete();
        return file;
    }
}
