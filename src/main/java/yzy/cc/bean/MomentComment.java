/*
 * Holds one comment: author and reply-target ids, names, text, time.
 */
package yzy.cc.bean;

public class MomentComment {
    public int
        id,
        userinfo_id,
        replay_id,
        target_userinfo_id;
    public String replay_name,
        content,
        createtime,
        username,
        realname;
}
