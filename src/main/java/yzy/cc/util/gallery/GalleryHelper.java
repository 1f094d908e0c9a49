/*
 * Starts the picker, recorder and image preview screens, and keeps the caller's callback in a
 * static map keyed by the caller's class name. The key travels in the intent as clsName, so the
 * started screen can fetch the callback with getCallback.
 */
package yzy.cc.util.gallery;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import yzy.cc.util.video.RecordVideoActivity;

public class GalleryHelper {

    /**
     * A second launch from the same activity class replaces the earlier callback stored under that
     * key.
     */
    private final static HashMap<String, BaseCallback> HASH_MAP = new HashMap<>();


    /**
     * Removes the entry while reading it, so each registered callback is handed out at most once;
     * the cast to T is unchecked.
     */
    public static <T extends BaseCallback> T getCallback(String key) {
        return (T) HASH_MAP.remove(key);
    }

    /**
     * 录像
     */
    public static void startVideoRecordActivity(Activity activity, VideoRecordCallback callback) {
        String key = activity.getClass().getName();
        HASH_MAP.put(key, callback);
        Intent intent = new Intent(activity, RecordVideoActivity.class);
        intent.putExtra("clsName", key);
        activity.startActivity(intent);
    }


    /**
     * 开启文件选择器
     */
    public static void startActivity(int count, Activity activity, GalleryCallback callback) {
        String key = activity.getClass().getName();
        HASH_MAP.put(key, callback);
        Intent intent = new Intent(activity, GalleryActivity.class);
        intent.putExtra("fileCount", count);
        intent.putExtra("clsName", key);
        activity.startActivity(intent);
    }


    public static void startPreviewImageActivity(Activity activity, String[] mImagePath, int currentPosition, boolean isLocalImage) {
        // A null or empty path array starts nothing.
        if (mImagePath == null || mImagePath.length == 0) {
            return;
        }
        ArrayList<String> imageUrls = new ArrayList<>();
        // The paths are copied into an ArrayList because putStringArrayListExtra takes that type.
        Collections.addAll(imageUrls, mImagePath);
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        intent.putExtra("position", currentPosition);
        intent.putExtra("hasLocal", isLocalImage);
        intent.putStringArrayListExtra("urls", imageUrls);
        activity.startActivity(intent);
    }


    public interface GalleryCallback extends BaseCallback {
        /**
         * @param path 路径
         */
        void callback(List<ImageInfo> path);
    }

    public interface BaseCallback extends Serializable {

    }

    public interface VideoRecordCallback extends BaseCallback {

        /**
         * @param path 路径
         */
        void callback(String path);
    }
}
