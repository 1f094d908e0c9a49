/*
 * Builds request descriptions for the backend as ordered string maps and sends nothing itself.
 * Each builder starts from getParamsMap, which stores the full endpoint under the key
 * HttpRequest.URL, then adds its form fields. SectActivity.httpPost later removes that entry to
 * get the target and posts the rest. ParamsMap drops null or empty values and turns numbers into
 * decimal strings, so optional arguments are left out of the request rather than sent blank.
 */
package yzy.cc.base;

import java.util.LinkedHashMap;

/**
 * HTTP请求路径
 */
public class HttpRequest {
    public static final String URL = "https://comuhome.example";
    /**
     * DV, IMG_FD and IMG_FU are URL plus a fixed path, used as plain strings and never passed
     * through getParamsMap.
     */
    public static final String DV = URL + "/f/v/";
    public final static String IMG_FD = URL + "/f/d/";
    public final static String IMG_FU = URL + "/f/u/";


    /**
     * The key is the base URL string itself, which differs from every field name the builders
     * below add, and LinkedHashMap keeps it first. Example: getParamsMap("/user/login") maps URL
     * to URL + "/service/user/login".
     */
    private static ParamsMap getParamsMap(String url) {
        ParamsMap params = new ParamsMap();
        params.put(HttpRequest.URL, HttpRequest.URL + "/service" + url);
        return params;
    }


    /**
     * 登录
     * @param mobile mobile:手机号
     * @param code code:验证码
     */
    public static ParamsMap login(String mobile,String code) {
        // Both fields go through ParamsMap.put, so a null or empty mobile or code is omitted
        // instead of sent blank.
        ParamsMap map = getParamsMap("/user/login");
        map.put("mobile", mobile);
        map.put("code", code);
        return map;
    }
    /**
     * 获取验证码
     * @param mobile  mobile:手机号
     */
    public static ParamsMap sendCode(String mobile) {
        ParamsMap map = getParamsMap("/user/sendcode");
        map.put("mobile", mobile);
        // The int 3 widens to long and takes the put(String, long) overload, so the request
        // carries way as the text "3".
        map.put("way", 3);
        return map;
    }


    /**
     * 用临时的code解密获取手机号码
     * @param code code:临时code
     */
    public static ParamsMap getMobileByCode(String code) {
        ParamsMap map = getParamsMap("/user/getMobileByCode");
        map.put("code", code);
        return map;
    }



    /**
     * 解绑微信
     * @param user_id user_id:用户ID
     */
    public static ParamsMap unBindWx(String user_id){
        ParamsMap map = getParamsMap("/user/unbindWX");
        map.put("user_id", user_id);
        return map;
    }

    /**
     * 微信绑定
     * @param code code:授权码
     * @param user_id user_id:用户ID
     */
    public static ParamsMap bindWXByCode(String code, String user_id){
        ParamsMap map = getParamsMap("/user/bindWXByCode");
        map.put("code", code);
        map.put("user_id", user_id);
        return map;
    }



    /**
     * 版本号
     */
    public static ParamsMap checkVersion() {
        // No fields are added; the request carries only what httpPost merges in from
        // getBaseHttpParams.
        ParamsMap map = getParamsMap("/app/lpzapp/checkVersion");

        return map;
    }



    /**
     * 更新个人信息
     */
    public static ParamsMap updateUser(ParamsMap map) {
        // The endpoint entry goes in first, then the caller's entries are copied over it; if the
        // caller's map also holds the HttpRequest.URL key, that value replaces the endpoint.
        ParamsMap map_temp = getParamsMap("/user/modify_info");
        map_temp.putAll(map);
        return map_temp;
    }


    /**
     * 活动详情
     * act_id: 活动id
     */
    public static ParamsMap activeDetail(String act_id) {
        ParamsMap map = getParamsMap("/community/act_details");
        map.put("act_id", act_id);
        return map;
    }

    /**
     *  获取首页数据
     *  phone_time:  手机日期
     *  step:        步数
     * **/
    public static ParamsMap getHomeData(String phone_time,int step) {
        ParamsMap map = getParamsMap("/app/lpzapp/main");
        map.put("phone_time", phone_time);
        // step is an int and is stored through put(String, long) as its decimal text, e.g. 8000
        // becomes "8000".
        map.put("step", step);
        return map;
    }



    /**
     *  获取首页个人数据
     * **/
    public static ParamsMap getStepInfo() {
        return getParamsMap("/onfootStepDay/getStepInfo");
    }

    /**
     *  我的页面数据
     * **/
    public static ParamsMap getMineInfo() {
        return getParamsMap("/app/lpzapp/mine");
    }

    /**
     *  系统时间
     * **/
    public static ParamsMap getStepNowDate() {
        return getParamsMap("/onfootStep/getNowDate");
    }


    /**
     *  获取个人累计步数
     * **/
    public static ParamsMap getTotalStep() {
        return getParamsMap("/onfootStep/getTotalStep");
    }



    /**
     *  设备后台更新数据处理
     * step:        步数
     * **/
    public static ParamsMap processStepData(String start_step_time, String onfoot_time, String step,
                                            String start_step_time_phone, String end_step_time_phone) {
        // All five values are strings, so any null or empty one drops its key.
        ParamsMap map = getParamsMap("/onfootStep/processStep");
        map.put("start_step_time", start_step_time);
        map.put("onfoot_time", onfoot_time);
        map.put("step", step);
        map.put("start_step_time_phone", start_step_time_phone);
        map.put("end_step_time_phone", end_step_time_phone);
        return map;
    }


    /**
     *  移动设备日计步处理
     * phone_time:  手机日期
     * step:        步数
     * **/
    public static ParamsMap processStep(String phone_time,int step) {
        ParamsMap map = getParamsMap("/onfootStepDay/processStep");
        map.put("phone_time", phone_time);
        map.put("step", step);
        return map;
    }


    /**
     * params act_id: 活动ID
     * params tuan_id: 团ID
     * **/
    public static ParamsMap getSharePoster(String act_id, String tuan_id, String content){
        // Any of act_id, tuan_id or content that is null or empty is left out of the request.
        ParamsMap map = getParamsMap("/onfoot/getSharePoster");
        map.put("act_id", act_id);
        map.put("tuan_id", tuan_id);
        map.put("content", content);
        return map;
    }



    /**
     * 检查 问答参与情况 及五角星 *
     */
    public static ParamsMap questionCheckStar() {
        return getParamsMap("/question/check/question/star");
    }


    /**
     * 抽奖的弹框信息
     */
    public static ParamsMap checkluckydrawDialog() {
        return getParamsMap("/luckydraw/check/dialog");
    }
    public static String checklucky_url() {
        // Unlike the other builders this returns only the endpoint string, read back from the map
        // under the HttpRequest.URL key, i.e. URL + "/service/app/lpzapp/luckydraw/luckydraw",
        // with no fields attached.
        return getParamsMap("/app/lpzapp/luckydraw/luckydraw").get(HttpRequest.URL);
    }


    // 瞬间

    /**
     * 发布
     * params type: type
     * params privately: privately
     * params content: content
     * params topics_id: topics_id
     * params images: images
     */
    public static ParamsMap momentsPublish(int type, int privately, String content, String topics_id, String images) {
        ParamsMap map = getParamsMap("/onfoot/moment/post");
        // type and privately are ints sent as decimal strings; a null or empty topics_id or images
        // drops that key, so a post with neither carries only type, privately and content.
        map.put("type", type);
        map.put("privately", privately);
        map.put("content", content);
        map.put("topics_id", topics_id);
        map.put("images", images);
        return map;
    }

    /**
     * 列表
     *
     * @params flag: flag
     */
    public static ParamsMap momentList(String topic_id, int flag, int page) {
        ParamsMap map = getParamsMap("/onfoot/moment/list");
        // topic_id may be null to leave it out, while flag and page are always sent because
        // numbers never convert to empty text.
        map.put("topic_id", topic_id);
        map.put("flag", flag);
        map.put("page", page);
        return map;
    }

    /**
     * 我的列表
     */
    public static ParamsMap momentMyList(int page) {
        ParamsMap map = getParamsMap("/onfoot/moment/my");
        map.put("page", page);
        return map;
    }

    /**
     * 热门话题列表
     */
    public static ParamsMap momentTopicList(int pageSize) {
        ParamsMap map = getParamsMap("/onfoot/moment/topic/list");
        map.put("pageSize", pageSize);
        return map;
    }

    /**
     * 我的消息-未读数
     */
    public static ParamsMap momentMsgCount() {
        ParamsMap map = getParamsMap("/onfoot/moment/my/msgcount");
        return map;
    }

    /**
     * 个人删除
     */
    public static ParamsMap momentDelete(String moment_id) {
        ParamsMap map = getParamsMap("/onfoot/moment/my/delete");
        map.put("moment_id", moment_id);
        return map;
    }

    /**
     * 瞬间点赞
     */
    public static ParamsMap momentsPop(String moment_id) {
        ParamsMap map = getParamsMap("/onfoot/moment/pop");
        map.put("moment_id", moment_id);
        return map;
    }

    /**
     * 瞬间删除评论
     */
    public static ParamsMap momentsDeleteComment(String comment_id) {
        ParamsMap map = getParamsMap("/onfoot/moment/comment/delete");
        map.put("comment_id", comment_id);
        return map;
    }

    /**
     * 瞬间评论
     */
    public static ParamsMap momentsComment(String moment_id, String replay_id, String content) {
        ParamsMap map = getParamsMap("/onfoot/moment/comment");
        map.put("moment_id", moment_id);
        // A null or empty replay_id drops that key, leaving only moment_id and content in the
        // request.
        map.put("replay_id", replay_id);
        map.put("content", content);
        return map;
    }

    /**
     * 我的消息-列表
     */
    public static ParamsMap momentsMsgList() {
        ParamsMap map = getParamsMap("/onfoot/moment/my/msglist");
        return map;
    }

    /**
     * 话题详情
     */
    public static ParamsMap momentTopicInfo(String topic_id) {
        ParamsMap map = getParamsMap("/onfoot/moment/topic/detail");
        map.put("topic_id", topic_id);
        return map;
    }



    /**
     * Insertion-ordered map of string values; both put overloads end in the String version below,
     * so the empty-value rule applies to each field a builder adds.
     */
    public static class ParamsMap extends LinkedHashMap<String, String> {
        @Override
        public String put(String key, String value) {
            // A null or empty value removes the key instead of storing it and returns the previous
            // value as Map.remove does; e.g. put("code", "") after put("code", "1234") leaves no
            // code entry.
            if (value == null || value.length() == 0) {
                return super.remove(key);
            }
            return super.put(key, value);
        }

        /**
         * Converts by string concatenation, so 0 becomes "0" and -5 becomes "-5"; that text is
         * never empty, so a numeric field is always stored.
         */
        public String put(String key, long value) {
            this.put(key, value + "");
            return "";
        }
    }
}
