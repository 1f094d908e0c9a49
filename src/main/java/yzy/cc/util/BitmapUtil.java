/*
 * Static helpers that load, shrink, rotate, encode and store images, plus a background task that
 * processes a batch of photo paths. The batch path runs executeCompressTask, then
 * CompressPhotoTask, which calls getRotateBitmap for each path. getRotateBitmap reads the EXIF
 * orientation and gets a downscaled bitmap from bitmapCompress, which does a sampled decode and
 * then bitmapQuality's JPEG quality loop. It rotates the bitmap if needed, and the task passes it
 * to FileUtil to write. Results reach the caller through CompressCallback on the UI thread, while
 * a ProgressDialog tracks progress.
 */
package yzy.cc.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Bitmap 工具类
 */
public class BitmapUtil {
    private static final String BUG = "BitmapUtil";

    /**
     * Picks a power-of-two sample size by doubling it while both half-dimensions divided by it
     * still exceed the request. Example: a 4000x3000 source with a 1000x1000 request has halves
     * 2000 and 1500; at 1 both exceed, so the size becomes 2; at 2, 2000/2 = 1000 is not above
     * 1000, so 2 is returned. Both halves must exceed, so a 4000x800 source with the same request
     * stays at 1. options must already hold outWidth and outHeight, for example from a bounds-only
     * decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        //源图片的高度和宽度
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            //计算出实际宽高和目标宽高的比率
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        Log.d(BUG, "calculateInSampleSize inSampleSize: " + (inSampleSize));
        Log.d(BUG, "height: " + (height + "   width: " + width));
        Log.d(BUG, "reqHeight: " + (reqHeight + "   reqWidth: " + reqWidth));
        return inSampleSize;
    }

    /**
     * 插入相册
     *
     * @param context  Context
     * @param filePath 图片 Path
     */
    public static void insertImage(Context context, String filePath) {
        // A missing file returns quietly. The row stores the absolute path and a fixed JPEG MIME
        // type whatever the file holds, and the content Uri returned by the insert is what the
        // scan broadcast carries.
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        Uri url = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, url));
    }

    /**
     * Bitmap to byte[]
     *
     * @param bmp     源 Bitmap 对象
     * @param recycle 是否回收
     * @return 字节数组
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // For PNG the encoder ignores the quality argument, since the format is lossless.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

        // Recycling here does not affect the result, because the encoded bytes already sit in
        // output; when recycle is true the caller must not use bmp afterwards.
        if (recycle)
            bmp.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 质量压缩 参照150k图片压缩
     *
     * @param srcPath 图片路径
     * @return Bitmap对象
     */
    public static Bitmap bitmapCompress(String srcPath) {
        // Files of up to 150 KB (153600 bytes) are decoded at full size with no quality pass. A
        // missing file has length 0, so it also takes this branch, where decodeFile returns null.
        File file = new File(srcPath);
        long fileSize = file.length();
        int targetSize = 1024 * 150;
        if (fileSize <= targetSize) {
            return BitmapFactory.decodeFile(srcPath);
        }
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // This first pass reads only the bounds, so no pixel memory is allocated.
        newOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, newOpts);
        int oldHeight = newOpts.outHeight;
        int oldWidth = newOpts.outWidth;
        // The scale is the square root of the size ratio, because pixel count grows with the
        // square of each side. Example: a 600 KB file gives 614400 / 153600 = 4, sqrt 2, and
        // inSampleSize (int)(2.5) = 2. A 1.5 MB file gives a ratio of 10, sqrt about 3.16, and
        // inSampleSize 3, which the decoder rounds down to the power of two 2.
        double sampleSize = Math.sqrt((float) fileSize / targetSize);
        // outHeight and outWidth are output fields that the next decode overwrites; the real
        // downscale comes only from inSampleSize.
        newOpts.outHeight = (int) (oldHeight / sampleSize);
        newOpts.outWidth = (int) (oldWidth / sampleSize);
        newOpts.inSampleSize = (int) (sampleSize + .5);
        newOpts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        // A failed decode returns null; otherwise the sampled bitmap goes through bitmapQuality.
        return bitmap == null ? null : bitmapQuality(bitmap);
    }

    /**
     * 压缩图片质量
     *
     * @param bitmap bitmap
     * @return bitmap
     */
    public static Bitmap bitmapQuality(Bitmap bitmap) {
        // Lowers JPEG quality by 10 from 100 until the data fits in 150 KB or quality reaches 0,
        // then decodes it back.
        // The result is a new, lossy bitmap. The input comes back only if that decode gives null,
        // and it is never recycled here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // quality starts at 100 to match the first compress above, so the loop tries 90, 80 and so
        // on down to 0, at most ten more passes.
        int quality = 100;
        while (baos.size() > 1024 * 150 && quality > 0) {
            quality -= 10;
            // reset empties the buffer so each pass measures only its own output instead of
            // appending to the previous one.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Bitmap b = BitmapFactory.decodeStream(bais);
        try {
            baos.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b == null ? bitmap : b;

    }

    /**
     * 旋转角度计算
     *
     * @param path 图片
     * @return 旋转角度
     */
    private static int getRotateDegree(String path) {
        // Only the three plain rotation tags map to a degree. Flipped, transposed or missing
        // orientations, and any IOException, leave 0, so the caller skips rotation.
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 旋转图片
     *
     * @param angle  角度
     * @param bitmap 图片
     * @return 旋转后图片
     */
    private static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // createBitmap with the matrix returns a new filtered bitmap; for 90 or 270 degrees its
        // width and height are swapped. The source bitmap is not recycled here.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * 获得旋转后的图片
     *
     * @param path 拍照的图片路径
     * @return Bitmap
     */
    public static Bitmap getRotateBitmap(String path) {
        // Orientation is read from the original file, because the decoded and re-encoded bitmap
        // carries no EXIF data.
        int rotateAngle = getRotateDegree(path);
        Bitmap bitmap = bitmapCompress(path);
        if (rotateAngle > 0)
            bitmap = rotateBitmap(rotateAngle, bitmap);
        return bitmap;
    }

    /**
     * Bitmap 转 Base64 字符串
     *
     * @param bitmap Bitmap 对象
     * @return Base64 字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is always re-encoded as JPEG at quality 50, so transparency is lost.
        // Base64.DEFAULT breaks lines every 76 characters, and no data: header is added.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Base64 转 Bitmap
     *
     * @param str Base64 字符串
     * @return Bitmap
     */
    public static Bitmap base64ToBitmap(String str) {
        // Only the exact png and jpeg data-URI headers are removed. Any data:image string not
        // starting with data:image/png goes to the jpeg branch, where replace changes nothing
        // unless that exact header is present. A string without a header is decoded as it is.
        if (str.startsWith("data:image")) {
            if (str.startsWith("data:image/png")) {
                str = str.replace("data:image/png;base64,", "");
            } else {
                str = str.replace("data:image/jpeg;base64,", "");
            }
        }

        // Base64.decode throws IllegalArgumentException on malformed input, and bytes that are not
        // a decodable image make decodeByteArray return null.
        byte[] bitmapArray = Base64.decode(str, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
    }

    public static void executeCompressTask(Context context, List<String> filePaths, CompressCallback callback) {
        // AsyncTask.execute must be called on the main thread. The progress dialog is built from
        // context, so context must be able to show a dialog.
        new CompressPhotoTask(context, filePaths, callback).execute();
    }

    /**
     * Carries the dialog, the input paths and the callback between the UI-thread hooks and
     * doInBackground. The dialog exists only when there is at least one path, which is why every
     * dialog call checks for null.
     */
    static class CompressPhotoTask extends AsyncTask<Void, Integer, List<String>> {
        private ProgressDialog progressDialog;
        private CompressCallback callback;
        private List<String> filePaths;

        public CompressPhotoTask(Context context, List<String> filePaths, CompressCallback callback) {
            this.filePaths = filePaths;
            this.callback = callback;
            if (filePaths != null && filePaths.size() > 0) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("图片处理中");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // A null number format hides the x/y count text and leaves only the percentage.
                progressDialog.setProgressNumberFormat(null);

            }

        }

        @Override
        protected List<String> doInBackground(Void... voids) {
            List<String> files = new ArrayList<>();
            if (filePaths != null && !filePaths.isEmpty()) {
                // One timestamp is taken per batch, and each output is named by that timestamp
                // plus the loop index, with no extension. Running again within the same second
                // writes over the same names.
                String fileName = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
                Log.d(BUG, "CompressPhotoTask doInBackground picName : " + fileName);
                int count = filePaths.size();
                for (int i = 0; i < filePaths.size(); i++) {
                    // Progress is 100 divided by the number of files left, including this one. For
                    // example, three files report 33, 50 and then 100, so the bar reaches 100 as
                    // the last file starts.
                    publishProgress(100 / count);
                    count--;
                    Bitmap bitmap = getRotateBitmap(filePaths.get(i));
                    // Paths whose bitmap comes back null are skipped, so the result list can be
                    // shorter than the input and its positions need not match. When
                    // saveBitmapToTempFile fails it returns null, and that null is still added.
                    if (bitmap != null)
                        files.add(FileUtil.getInstance().saveBitmapToTempFile((fileName + i), bitmap, false));
                }
            }
            return files;
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            // Runs on the UI thread, and the dialog is closed before the callback gets the list.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (callback != null)
                callback.onCallback(strings);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null)
                progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            // After cancel, onPostExecute is not called, so only the dialog is closed and the
            // callback never fires.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * 图片处理 Callback
     */
    public interface CompressCallback {
        /**
         * 返回处理结果文件路径
         *
         * @param filePaths 处理后的文件路径
         */
        void onCallback(List<String> filePaths);
    }
}
