/*
 * Carries upload result text, names, file type and a short url.
 */
package yzy.cc.bean;

public class FileUploadInfo {
    public String result
            , name
            , filetype
            , filename;
    public String shorturl;

}
