/*
 * Holds step-screen data: display strings for counts, distance, maximum and average, and a
 * record-page url. It also holds a list of per-day StepLog entries and a list of ActiveInfo
 * records.
 */
package yzy.cc.bean;

import java.util.List;

public class StepFragmentData {

    public String label_count_step
            , count_step
            , kilometre
            , label_max_step
            , max_step
            , my_record_more_url
            , label_avg_step
            , avg_step
            , total_step;

    /**
     * This is the only numeric total; the other step totals above are display strings.
     */
    public int toDay_total_step; //今日已走步数

    public List<StepLog> total_to_day_info_list;


    public List<ActiveInfo> valid_community_activity;

    /**
     ---step_time: 步数时间(时间描述)
     ---total_step: 当前步数
     ---org_id: 组织id
     ---member_id: 用户id
     ---total_onfoot_time: 总步行时间
     ---label_step_1: 步数标签
     ---createtime: 同step_time
     ---week: 星期几
     ---label_step_1_Kilometre: 千米
     */
    public static class StepLog {
        public String label_step_1
                , step_time
                , label_step_1_Kilometre
                , createtime;
        public int total_step
                , total_onfoot_time
                , org_id
                , member_id
                , week
                ;
    }
}
