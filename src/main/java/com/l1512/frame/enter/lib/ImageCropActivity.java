/*
 * Runs one image pick. onCreate starts the camera or the gallery for a result; onActivityResult
 * copies the returned image into a temp file, crops it if asked, finishes with the path and
 * deletes the camera's MediaStore entry. cameraUri is the only state carried between those steps,
 * and it is saved and restored when the screen is recreated. Failures end through finishError.
 */
package com.l1512.frame.enter.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.l1512.frame.enter.HuiCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo (ACTION "action-camera") or picks one from the gallery ("action-gallery") and
 * copies it into HuiCache's temp image folder. With CROP the image is cut to the centre part whose
 * height is percenty times its width (1, a square, when not given). Answers RESULT_OK with the file
 * path in "image-path", RESULT_CANCELED, or RESULT_FIRST_USER with "error_msg".
 */
public class ImageCropActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * The largest side a decoded bitmap may have in crop, which bounds memory for large camera
     * images.
     */
    private static final int MAX_SIDE = 2048;

    /**
     * The MediaStore entry the camera writes into; it stays null for gallery picks.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Back from the camera after this screen was recreated.
            cameraUri = savedInstanceState.getParcelable("camera-uri");
            // Returning here keeps a recreated screen from launching the camera or gallery a
            // second time.
            return;
        }
        String action = getIntent().getStringExtra("ACTION");
        try {
            if ("action-camera".equals(action)) {
                // The camera writes into a MediaStore entry: a file:// uri may not leave the app.
                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                if (cameraUri == null) {
                    finishError("无法创建相片文件");
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
            } else if ("action-gallery".equals(action)) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Falls back to ACTION_GET_CONTENT when no app handles ACTION_PICK on the gallery
                // uri.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                }
                startActivityForResult(intent, REQUEST_GALLERY);
            } else {
                finishError("未知的操作：" + action);
            }
        } catch (Exception e) {
            // Deletes the empty MediaStore entry when it was created before the camera failed to
            // start.
            if (cameraUri != null) getContentResolver().delete(cameraUri, null, null);
            finishError("无法打开" + ("action-camera".equals(action) ? "相机" : "相册") + "：" + e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a screen recreated while the camera runs would lose cameraUri and could
        // not find the photo.
        outState.putParcelable("camera-uri", cameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera returns no data uri because it wrote to cameraUri; the gallery names the
        // picked image in data.
        Uri source = requestCode == REQUEST_CAMERA ? cameraUri : (data == null ? null : data.getData());
        try {
            // Any result other than OK counts as a cancel, including a failed camera run.
            if (resultCode != RESULT_OK) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (source == null) {
                finishError("没有取得相片");
            } else {
                // Each pick gets a new uniquely named pick_*.jpg, so earlier results are not
                // overwritten.
                File file = File.createTempFile("pick_", ".jpg", HuiCache.getInstance().getTmp_img_fold());
                copy(source, file);
                if (getIntent().getBooleanExtra("CROP", false)) {
                    crop(file, getIntent().getDoubleExtra("percenty", 1));
                }
                setResult(RESULT_OK, new Intent().putExtra("image-path", file.getPath()));
                finish();
            }
        } catch (Exception e) {
            finishError("相片读取失败：" + e.getMessage());
        } finally {
            // Runs on every exit from a camera result, success or failure, because the photo has
            // by then been copied or is no longer needed.
            if (requestCode == REQUEST_CAMERA && cameraUri != null) {
                getContentResolver().delete(cameraUri, null, null);
            }
        }
    }

    private void copy(Uri source, File file) throws Exception {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) throw new IllegalStateException(source.toString());
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Rewrites file as a JPEG of its centre part, height = width * percenty, at most MAX_SIDE wide.
     */
    private void crop(File file, double percenty) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size. inSampleSize then doubles until the largest side
        // fits: a 4000x3000 photo gives 4000 > 2048, then 4000/2 = 2000 ≤ 2048, so it decodes at
        // 2000x1500.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IllegalStateException("不是图片");
        int width = bitmap.getWidth();
        // For 2000x1500 with percenty 0.5, the height is 1000 and fits, giving a 2000x1000 cut.
        // With percenty 1 the height 2000 exceeds 1500, so the height becomes 1500 and the width
        // 1500/1 = 1500, a centred square.
        int height = (int) Math.round(width * percenty);
        if (height > bitmap.getHeight()) {
            height = bitmap.getHeight();
            width = (int) Math.round(height / percenty);
        }
        // The offsets centre the cut: for that square, x = (2000-1500)/2 = 250 and y = 0.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
        OutputStream out = new FileOutputStream(file);
        try {
            // Overwrites the copied file at quality 90, so image-path names the cropped result.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    private void finishError(String msg) {
        // RESULT_FIRST_USER tells the caller an error occurred, as opposed to a cancel, and the
        // message travels under "error_msg".
        setResult(RESULT_FIRST_USER, new Intent().putExtra("error_msg", msg));
        finish();
    }
}
