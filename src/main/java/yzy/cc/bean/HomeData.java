/*
 * Holds the home screen payload as public fields. These cover timer settings, step totals with
 * their display labels, leaderboard and more-page urls, and lists of banners, menu entries, hot
 * and history events, reviews and moment topics. The nested static classes define the item shapes
 * in those lists, and nothing is computed here.
 */
package yzy.cc.bean;

import java.util.List;

public class HomeData {

    public int timer_minute //计时器周期;分钟
            , timer_loop //循环次数
            , act_type_unit //进行中的活动类型
            , act_count; //进行中的活动数量

    public String valid_step //有效步数
            , total_step //累计步数
            , kilometre
            , label_valid_step
            , label_total_step
            , step_person_order //步数个人排行
            , step_tuan_order //步数团队排行
            , leaderboard_title
            , leaderboard_url
            , label_today_step
            , label_person_order
            , label_tuan_order
            , label_valid_step_info  //有效步数描述
            , label_differ_step //有效步数与累计步数的差值描述
            , review_more_url  //点评更多
            , history_event_more_url; //历史活动更多

    /**
     * banners and main_menu share the BannerMenu item type.
     */
    public List<BannerMenu> banners,
            main_menu;

    public List<StepActive> hot_event; //热门活动

    public List<HistoryEvent> history_event; //历史活动

    public List<StepReview> review; //点评

    public List<MomentTopic> moment_list; //精彩推荐

    /**
     * HomeSection items carry one StepActive, a HistoryEvent list or one StepReview. join_count is
     * text here but an int in HistoryEvent, so values cannot be copied between them directly.
     */
    public static class StepActive{
        public int id;
        public String img
                , title
                , time_str
                , join_count
                , label_status
                , label_status_color
                , url;

        public String wx_flag_id,
                wx_flag_path;
    }

    public static class HistoryEvent{
        public int id, join_count;
        public String img
                , title
                , url
                , time_str
                , label_status;
    }

    public static class StepReview{
        public int id;
        public String img
                , title
                , url
                , browsenum
                , label_browsenum
                , releasetime;
    }

    public static class BannerMenu{
        public int id
                , content_type;
        public String img
                , title
                , url
                , name;
    }
}
