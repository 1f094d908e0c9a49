package yzy.cc.bean;

import java.util.HashMap;
import java.util.List;

/**
 * 所有的时间均格式为：yyyy-MM-dd HH:mm
 */

public class Moments {
    public int
        type, //0官方，1成员
        poped, //0未赞，1已赞
        status, //1正在审核，2已通过审核，3未通过审核，4个人删除
        privately;
    /**
     * id packs two values into one long. For example, max_userinfo_id 3 and max_id 7 give (3 <<
     * 32) | 7 = 12884901895, which is too large for an int.
     */
    public long
        id, //结构是：(max_userinfo_id << 32) | max_id
        userinfo_id;
    public String
        pop_count,
        realname,
        img,
        images, //JsonArray格式
        createtime,
        content,
        comment_count,
        momenttimefmt; //时间描述

    /**
     * pairs 大小等于top_pop_num
     * 每个pairs key=realname, value=userinfo_id
     */
    public List<HashMap<String, String>> popList;

    /**
     * size = top_comment_num
     */
    public List<MomentComment> commentList;

    /**
     * size=0就是没有聚合话题，话题按时间倒序排列，最大的就是聚合参考的话题
     */
    public List<MomentTopic> topicList;
}
