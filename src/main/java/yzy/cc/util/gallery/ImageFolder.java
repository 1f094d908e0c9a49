/*
 * Holds one folder's name, its cover image path and its items; the folder popup shows the first
 * two and the grid shows the list.
 */
package yzy.cc.util.gallery;

import java.io.Serializable;
import java.util.List;

public class ImageFolder implements Serializable {

    private static final long serialVersionUID = 1L;
    public String folderName;
    public String firstImgPath;
    public List<ImageInfo> list;

    public ImageFolder(String folderName, String firstImgPath, List<ImageInfo> list) {
        this.folderName = folderName;
        this.firstImgPath = firstImgPath;
        this.list = list;
    }

    public ImageFolder() {
    }
}
