/*
 * Holds one topic; images keeps JSON text, left undecoded here.
 */
package yzy.cc.bean;

public class MomentTopic {
    public int
        id
        , status
        , user_count;
    public String
        title
        , content
        , createtime
        , images //json
        , user_count_text;
}
