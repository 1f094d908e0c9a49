/*
 * Holds one shared set of storage folder paths and offers copy, save and delete helpers built on
 * them. getInstance lazily makes the single instance. init fills every path field under one root
 * folder on external storage, creates the folders and empties the temp folder; the getters and
 * save methods read those fields. Bitmaps are written as JPEG, either through an in-memory buffer
 * or straight to a file stream, and I/O failures are printed instead of thrown.
 */
package yzy.cc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具类
 */
public class FileUtil {
    private static final String BUG = "FileUtil";
    private static FileUtil instance;
    private String sdPath, documentPath, audioPath, videoPath, imagePath, tempImagePath;

    /**
     * The first call creates the instance and later calls return the same object, so the path
     * fields are shared across the whole process.
     */
    public static FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    private void init(Context context) {
        sdPath = Environment.getExternalStorageDirectory().getPath();
        // Every path ends with a slash, so methods such as getVideo and saveAudio append a bare
        // file name.
        String rootFile = sdPath + "/wangqiang_root_data/";
        documentPath = rootFile + "document/";
        videoPath = rootFile + "video/";
        audioPath = rootFile + "audio/";
        imagePath = rootFile + "image/";
        tempImagePath = rootFile + "temp/";
        File documentFile = new File(documentPath);
        if (!documentFile.exists()) {
            documentFile.mkdirs();
        }
        File videoFile = new File(videoPath);
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }

        File audioFile = new File(audioPath);
        if (!audioFile.exists()) {
            audioFile.mkdirs();
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }

        // The temp folder is deleted with all its contents and then recreated, so nothing saved
        // there outlasts the next run of this method.
        deleteFile(new File(tempImagePath));
        File tempImageFile = new File(tempImagePath);
        if (!tempImageFile.exists()) {
            tempImageFile.mkdirs();
        }
    }

    public String getSdPath() {
        return sdPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getTempImagePath() {
        return tempImagePath;
    }

    /**
     * Copies fromFile into videoPath + title.
     */
    public void saveVideo(String title, File fromFile) {
        saveFile(fromFile.getPath(), new File(videoPath + title));
    }

    public void saveAudio(String title, File fromFile) {
        // Same as saveVideo but under audioPath; an existing file with that title is overwritten.
        saveFile(fromFile.getPath(), new File(audioPath + title));
    }

    /**
     * fromPath is the source and toFile the destination, which is created or truncated. Failures
     * are only logged, nothing reports them to the caller, and a partial copy may stay behind.
     */
    public void saveFile(String fromPath, File toFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(fromPath);
            fos = new FileOutputStream(toFile);
            // 4 KB buffer. Only count bytes from each read are written, so a short final read
            // writes no stale data.
            byte[] b = new byte[1024 * 4];
            int count;
            while ((count = fis.read(b)) != (-1)) {
                fos.write(b, 0, count);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public File getVideo(String title) {
        return new File(videoPath + title);
    }

    public File getAudio(String title) {
        return new File(audioPath + title);
    }

    public File getImage(String title) {
        return new File(imagePath + title);
    }

    /**
     * 保存图片到本地
     *
     * @param filename 文件名
     * @param bitmap   bitmap
     * @return path
     */
    public String saveBitmapToFile(String filename, Bitmap bitmap) {
        String filePath;
        // Adds .jpg. With no name, the timestamp has one-second resolution, so two saves in the
        // same second share a file. Returns null when the write fails.
        if (TextUtils.isEmpty(filename)){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String fileName = simpleDateFormat.format(new Date());
            filePath = getImagePath() + fileName + ".jpg";
        }else {
            filePath = getImagePath() + filename + ".jpg";
        }
        // The JPEG at quality 90 is built fully in memory first, and the file is opened only once
        // the encoded bytes exist.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);// （0-100）压缩文件
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(byteArrayOutputStream.toByteArray());

            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return filePath;
    }

    /**
     * 保存图片到本地
     *
     * @param fileName 文件名称,若为空则默认为当前时间
     * @param bitmap   图片对象
     * @param hasPress 是否压缩
     * @return 文件路径
     */
    public String saveBitmapToTempFile(String fileName, Bitmap bitmap, boolean hasPress) {
        // A null or empty name becomes a timestamp with one-second resolution. The name is used as
        // given, with no extension added.
        if (TextUtils.isEmpty(fileName)) {
            fileName = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
        }

        // The file goes under the image folder, and an existing file with that name is replaced.
        File file = new File(getImagePath(), fileName);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // Quality is 80 when hasPress is true, otherwise 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, hasPress ? 80 : 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    /**
     * 保存图片到本地
     *
     * @param bitmap   图片对象
     * @return 文件路径
     */
    public String saveBitmapToTempFile(Bitmap bitmap) {
        // Uses a timestamp name and quality 80.
        return saveBitmapToTempFile(null,bitmap, true);
    }

    /**
     * Handles both files and folders. For a plain file listFiles gives null, which becomes an
     * empty array, so only the final delete runs. Folders are emptied depth first because
     * File.delete fails on a non-empty directory. A null or missing file does nothing, and failed
     * deletes are ignored.
     */
    public void deleteFile(File file) {
        if (file != null && file.exists()) {
            File[] files = file.listFiles();
            if (files == null) files = new File[0];
            for (File child : files) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteFile(child);
                }
            }
            file.delete();
        }
    }
}
