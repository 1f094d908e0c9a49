/*
 * Pairs a User with four url or record strings; no logic.
 */
package yzy.cc.bean;

public class MyFragmentData {
    public User user;
    public String certificate_url
            , winner_record
            , activity_url
            , setting_url;
}
