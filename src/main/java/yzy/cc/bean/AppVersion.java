/*
 * Update check result; MainActivity reads all four fields when offering downloads.
 */
package yzy.cc.bean;

public class AppVersion {
    public String version
            ,  url
            , content;

    public boolean require;
}
