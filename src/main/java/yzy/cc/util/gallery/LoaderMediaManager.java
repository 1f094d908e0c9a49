/*
 * Starts the scan in its constructor: a new thread queries the media store, groups the rows by
 * parent folder, then posts the list to the activity's UI thread, where the callback runs unless
 * the activity is finishing. Whether videos are included is read from GalleryActivity.scan_video
 * once, at construction.
 */
package yzy.cc.util.gallery;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 读取系统媒体库的图片（GalleryActivity.scan_video 时连同视频），按所在文件夹分组。
 * The query runs on a worker thread; the result reaches the callback on the main thread.
 */
public class LoaderMediaManager {

    private static final String DURATION = "duration";

    public LoaderMediaManager(int id, final Activity activity, final LoadMediaStoreCallback callback) {
        // Read once here, so a later change to scan_video does not affect this scan.
        final boolean withVideo = GalleryActivity.scan_video;
        // The id only goes into the thread's name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ImageFolder> folders = load(activity, withVideo);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finishing activity gets no callback.
                        if (!activity.isFinishing()) {
                            callback.onLoadFinished(folders);
                        }
                    }
                });
            }
        }, "LoaderMediaManager-" + id).start();
    }

    /**
     * Newest first; folders keep the order of their newest item. Items without a readable file
     * are left out.
     */
    private static List<ImageFolder> load(Activity activity, boolean withVideo) {
        LinkedHashMap<String, ImageFolder> folders = new LinkedHashMap<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, DURATION};
        // With video the selection becomes media_type=? OR media_type=?, with one argument per
        // placeholder, so args must stay in step with it.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + (withVideo ? " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" : "");
        String[] args = withVideo
                ? new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)}
                : new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
        Cursor cursor = null;
        try {
            // Sorted by modification time, newest first; the items in each folder and the order of
            // the folders follow this order.
            cursor = activity.getContentResolver().query(uri, projection, selection, args,
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null path, or whose file is no longer on disk, are skipped.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                boolean video = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                // A null duration, as images have, becomes "0"; otherwise the stored value is kept
                // as text.
                String duration = cursor.isNull(2) ? "0" : String.valueOf(cursor.getLong(2));
                File parent = new File(path).getParentFile();
                // A path without a parent is filed under "/".
                String parentPath = parent == null ? "/" : parent.getPath();
                String parentName = parent == null ? "/" : parent.getName();
                ImageFolder folder = folders.get(parentPath);
                if (folder == null) {
                    // The folder is created with the path of its first item, which is its newest.
                    folder = new ImageFolder(parentName, path, new ArrayList<ImageInfo>());
                    folders.put(parentPath, folder);
                }
                ImageInfo info = new ImageInfo(path, parentPath, parentName, video ? 1 : 0, duration);
                folder.list.add(info);
            }
        } catch (Exception e) {
            // A failure partway through keeps the folders read so far, and the callback still
            // receives them.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A new list of the folders in the order they were first met.
        return new ArrayList<>(folders.values());
    }

    public interface LoadMediaStoreCallback {
        void onLoadFinished(List<ImageFolder> datas);
    }
}
