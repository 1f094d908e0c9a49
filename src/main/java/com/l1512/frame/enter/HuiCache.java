package com.l1512.frame.enter;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folders; init is called by reflection from ApplicationDispatch.
 */
public class HuiCache {
    private static final HuiCache instance = new HuiCache();
    private File tmp_img_fold;

    private HuiCache() {
    }

    public static HuiCache getInstance() {
        return instance;
    }

    private void init(Context context) {
        // External cache sits beside the camera's output, so picked images can be renamed into it.
        File root = context.getExternalCacheDir();
        if (root == null) root = context.getCacheDir();
        tmp_img_fold = new File(root, "tmp_img");
    }

    /**
     * Folder for picked and cropped images, created on demand.
     */
    public File getTmp_img_fold() {
        if (!tmp_img_fold.exists()) tmp_img_fold.mkdirs();
        return tmp_img_fold;
    }
}
