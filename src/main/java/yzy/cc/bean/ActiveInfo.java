/*
 * Holds one activity record as public fields. The integer fields carry ids, flags, counters and
 * prices, and the string fields carry text, times, media and label/value pairs. There is no logic,
 * so every field keeps its Java default until it is assigned.
 */
package yzy.cc.bean;

public class ActiveInfo {
    public int id
            , sort
            , org_id
            , cat_id
            , deleteflag
            , useless
            , type
            , display
            , hot
            , tuan_number
            , maxjoinnum
            , price
            , mprice
            , agelimit
            , agelimit60
            , browsenum
            , status
            , start_sign
            , start_sign_type
            , start_card_sign
            , start_award_sign
            , start_award_score
            , type_unit //1 门店 2 个人
            , slas;

    /**
     * Times such as createtime, act_start and act_end are plain strings here. StepFragmentData
     * holds a list of these records in valid_community_activity.
     */
    public String title
            , price_info
            , category
            , content
            , addr
            , createtime
            , updatetime
            , act_start
            , act_end
            , start
            , end
            , tag
            , videos
            , imgs
            , step_public_order
            , user_info
            , slas_title
            , slas_content
            , leaderboard_url
            , label_act_time
            , label_act_time_value
            , label_person_num
            , label_person_num_value
            , label_tuan_num
            , label_tuan_num_value;
}
