/*
 * Launches the system camera's video capture, then copies the returned video on a worker thread to
 * a file in the app's own storage and hands its path to done on the UI thread. done finishes the
 * activity on every path: no camera, a cancelled capture, a failed copy or success.
 */
package yzy.cc.util.video;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.l1512.frame.utils.HuiComments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import yzy.cc.util.gallery.GalleryHelper;

/**
 * 录像：交给系统相机录制，把视频复制到应用目录后，将路径交给 GalleryHelper 中 "clsName" 对应的回调，然后关闭。
 */
public class RecordVideoActivity extends Activity {

    private static final int REQUEST_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the capture is already under way, so it is not started a second time;
        // its result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // No app handles video capture, so the activity ends without a path.
        if (intent.resolveActivity(getPackageManager()) == null) {
            HuiComments.showText(this, "没有可用的相机");
            done(null);
            return;
        }
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or one that returns no uri, ends the same way as a failure, with a
        // null path.
        final Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode != REQUEST_VIDEO || uri == null) {
            done(null);
            return;
        }
        // The copy is file I/O and runs off the main thread; done runs back on the UI thread.
        new Thread(() -> {
            String path = copy(uri);
            runOnUiThread(() -> {
                if (path == null) {
                    HuiComments.showText(this, "视频保存失败");
                }
                done(path);
            });
        }).start();
    }

    /**
     * The callback is taken out in every case, so none stays behind; it runs only with a path.
     */
    private void done(String path) {
        GalleryHelper.VideoRecordCallback callback = GalleryHelper.getCallback(getIntent().getStringExtra("clsName"));
        if (callback != null && path != null) {
            callback.callback(path);
        }
        finish();
    }

    private String copy(Uri uri) {
        // The app's own movies folder, or internal files when external storage is not available.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File file = new File(dir != null ? dir : getFilesDir(), "VID_" + System.currentTimeMillis() + ".mp4");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a partly written file so no broken video remains.
            file.delete();
            return null;
        }
    }
}
