package yzy.cc.util.gallery;

/**
 * Describes one media item. GalleryAdapter treats mime_type 1 as carrying a duration string in
 * milliseconds, and isChecked is the selection state that the grid toggles and the save action
 * reads.
 */
public class ImageInfo {
    public String path;
    public int serialNum;

    public String imgPath;

    public String parentFileName;

    public boolean isChecked;


    public int mime_type;
    public String duration;


    public ImageInfo(String imgPath, String path, String parentFileName, int mime_type, String duration) {
        this.imgPath = imgPath;
        this.path = path;
        this.parentFileName = parentFileName;
        this.mime_type = mime_type;
        this.duration = duration;

    }

    public ImageInfo() {
    }

    public ImageInfo(String imgPath) {
        this.imgPath = imgPath;
    }
}
