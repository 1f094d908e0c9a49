package yzy.cc.bean;

public class MomentsMessage {
    /**
     * type and msg_type order their codes differently. Code 1 means like in type but reply in
     * msg_type.
     */
    public int
        type, //消息类型：1点赞，2评论，3回复
        moment_id, //comment 的 moment_id
        msg_type; //1回复,2评论,3点赞
    public String
        content
        , img //用户头像
        , images //话题封面图，json格式
        , createtime
        , realname //用户姓名
        , momenttimefmt; //时间描述
}
