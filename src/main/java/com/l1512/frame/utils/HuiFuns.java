/*
 * Starts image capture or picking through ImageCropActivity and delivers the result to a
 * FunsCallback. Each entry point first installs a LifeCallback on the HuiCtxProxy through
 * setLonelyLifeCallback. It then launches the activity with request code 1602, either directly or
 * after a camera/gallery choice dialog; the listener has to be in place before the launch so that
 * the result reaches it. On success the returned file is moved into the cache's temp image folder,
 * decoded to a Bitmap and reported with its new path. The crop flag, and the first percenty value
 * when one is given, travel to the activity as intent extras.
 */
package com.l1512.frame.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.l1512.frame.enter.HuiCache;
import com.l1512.frame.enter.lib.ImageCropActivity;
import com.l1512.frame.enter.lib.callback.LifeCallback;
import com.l1512.frame.libf.HuiCtxProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HuiFuns {

    public static void pickImage(final HuiCtxProxy ctxProxy, final boolean crop,
                                 final FunsCallback callback, double... percenty) {
        // Results with any request code other than 1602 are ignored by this listener.
        ctxProxy.setLonelyLifeCallback(new LifeCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 1602) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The activity reports the file in image-path; a missing or empty path
                        // leads to neither callback.
                        String imagePath = data.getStringExtra("image-path");
                        if (imagePath != null && imagePath.length() > 0) {
                            File imgFile = null;
                            Bitmap bitmap = null;
                            try {
                                imgFile = new File(imagePath);
                                // The file is moved, not copied, into a new temp file, so the old
                                // path is gone afterwards. Failing to create the temp file or to
                                // rename becomes onFailed with the exception message. onSuccess
                                // gets the Bitmap, which BitmapFactory returns as null for an
                                // undecodable file.
                                File tmpFile = File.createTempFile("img_", "_jpg", HuiCache.getInstance().getTmp_img_fold());
                                if (!imgFile.renameTo(tmpFile)) throw new IOException("相片移动失败：" + imagePath);
                                bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
                                imagePath = tmpFile.getPath();
                                callback.onSuccess(bitmap, imagePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onFailed(e.getMessage());
                            }
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        HuiComments.showText(ctxProxy.getContext(), "取消了相片选取");
                    } else {
                        String errorMsg = data.getStringExtra("error_msg");
                        HuiComments.showLog(errorMsg);
                        callback.onFailed(errorMsg);
                    }
                }
            }
        });

        // Row 0 launches camera mode and row 1 gallery mode, and each passes crop and the optional
        // percenty value.
        HuiComments.showSelectDialog("打开方式", ctxProxy.getContext(), new String[]{"拍照", "相册"}, new HuiComments.SelectCallback() {
            @Override
            public void onSelect(int which, String content) {

                if (which == 0) {
                    Intent intent = new Intent(ctxProxy.getContext(), ImageCropActivity.class);
                    intent.putExtra("ACTION", "action-camera");
                    intent.putExtra("CROP", crop);
                    if (percenty != null && percenty.length > 0) {
                        intent.putExtra("percenty", percenty[0]);
                    }
                    ctxProxy.getContext().startActivityForResult(intent, 1602);
                } else if (which == 1) {

                    Intent intent = new Intent(ctxProxy.getContext(), ImageCropActivity.class);
                    intent.putExtra("ACTION", "action-gallery");
                    intent.putExtra("CROP", crop);
                    if (percenty != null && percenty.length > 0) {
                        intent.putExtra("percenty", percenty[0]);
                    }
                    ctxProxy.getContext().startActivityForResult(intent, 1602);
                }
            }
        });

    }

    /**
     * The camera path matches pickImage's after a permission check. The gallery row launches
     * nothing here and only calls multiSelectCallback, so multi-selection is left to the caller.
     */
    public static void pickImageMulti(final HuiCtxProxy ctxProxy, final boolean crop,
                                      final FunsCallback callback,
                                      final OnMultiSelectCallback multiSelectCallback,
                                      double... percenty) {
        ctxProxy.setLonelyLifeCallback(new LifeCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 1602) {

                    if (resultCode == Activity.RESULT_OK) {//拍照
                        String imagePath = data.getStringExtra("image-path");
                        if (imagePath != null && imagePath.length() > 0) {
                            File imgFile = null;
                            Bitmap bitmap = null;
                            try {
                                imgFile = new File(imagePath);
                                // The temp prefix adds the current time in milliseconds; the move,
                                // decode and report steps are the same as in pickImage.
                                File tmpFile = File.createTempFile("img_" + System.currentTimeMillis(), "_jpg", HuiCache.getInstance().getTmp_img_fold());
                                if (!imgFile.renameTo(tmpFile)) throw new IOException("相片移动失败：" + imagePath);
                                bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
                                imagePath = tmpFile.getPath();
                                callback.onSuccess(bitmap, imagePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onFailed(e.getMessage());
                            }
                        }
                    } else if (resultCode != Activity.RESULT_CANCELED) {
                        String errorMsg = data.getStringExtra("error_msg");
                        HuiComments.showLog(errorMsg);
                        callback.onFailed(errorMsg);

                    }
                }
            }
        });

        HuiComments.showSelectDialog("打开方式", ctxProxy.getContext(), new String[]{"拍照", "相册"}, new HuiComments.SelectCallback() {
            @Override
            public void onSelect(int which, String content) {

                if (which == 0) {
                    // The context must be an AppCompatActivity. The camera opens only when no
                    // permission is missing. Otherwise the prompt is left pending and onFailed is
                    // called at once; nothing here reopens the camera after the user answers.
                    if (getCameraPermissions((AppCompatActivity) ctxProxy.getContext()) == 0) {
                        Intent intent = new Intent(ctxProxy.getContext(), ImageCropActivity.class);
                        intent.putExtra("ACTION", "action-camera");
                        intent.putExtra("CROP", crop);
                        if (percenty != null && percenty.length > 0) {
                            intent.putExtra("percenty", percenty[0]);
                        }
                        ctxProxy.getContext().startActivityForResult(intent, 1602);
                    } else {
                        callback.onFailed("没有权限");
                    }


                } else if (which == 1) {

                    if (multiSelectCallback != null) {
                        multiSelectCallback.onAction();
                    }
                }
            }
        });

    }


    /**
     * Opens camera mode directly, with no choice dialog, no permission check and no percenty
     * extra.
     */
    public static void pickImageOnlyCamera(final HuiCtxProxy ctxProxy,
                                           final boolean crop, final FunsCallback callback) {

        ctxProxy.setLonelyLifeCallback(new LifeCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 1602) {

                    if (resultCode == Activity.RESULT_OK) {//拍照
                        String imagePath = data.getStringExtra("image-path");
                        if (imagePath != null && imagePath.length() > 0) {
                            File imgFile = null;
                            Bitmap bitmap = null;
                            try {
                                imgFile = new File(imagePath);
                                File tmpFile = File.createTempFile("img_", "_jpg", HuiCache.getInstance().getTmp_img_fold());
                                if (!imgFile.renameTo(tmpFile)) throw new IOException("相片移动失败：" + imagePath);
                                bitmap = BitmapFactory.decodeFile(tmpFile.getPath());
                                imagePath = tmpFile.getPath();
                                callback.onSuccess(bitmap, imagePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                callback.onFailed(e.getMessage());
                            }
                        }
                    } else if (resultCode != Activity.RESULT_CANCELED) {
                        String errorMsg = data.getStringExtra("error_msg");
                        HuiComments.showLog(errorMsg);
                        callback.onFailed(errorMsg);
                    }
                }
            }
        });

        Intent intent = new Intent(ctxProxy.getContext(), ImageCropActivity.class);
        intent.putExtra("ACTION", "action-camera");
        intent.putExtra("CROP", crop);
        ctxProxy.getContext().startActivityForResult(intent, 1602);
    }


    /**
     * Returns how many permissions are missing, and 0 means the camera may open. Below Android M
     * permissions are granted at install time, so it returns 0 at once. Otherwise a missing CAMERA
     * permission is requested with request code 0, and the method returns 1.
     */
    private static int getCameraPermissions(final AppCompatActivity appCompatActivity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0;

        ArrayList<String> permissions = new ArrayList<String>();
        if (ActivityCompat.checkSelfPermission(appCompatActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            appCompatActivity.requestPermissions(permissions.toArray(new String[permissions.size()]), 0);
        }
        return permissions.size();
    }


    /**
     * onFailed receives an exception message or the activity's error_msg, and either can be null
     * when none was set.
     */
    public interface FunsCallback {
        void onSuccess(Bitmap bitmap, String imgPath);

        void onFailed(String errorMessage);
    }

    /**
     * Called when the gallery row is chosen in pickImageMulti.
     */
    public interface OnMultiSelectCallback {
        void onAction();
    }

}
