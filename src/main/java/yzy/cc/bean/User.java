/*
 * Holds one user's account record as public fields: integer ids and flags, string profile, contact
 * and login data, and one boolean. No logic; each field keeps its Java default until assigned.
 */
package yzy.cc.bean;

public class User {
    public int id
            , org_id
            , type
            , data_status
            , is_bind_device //0 未绑定 1 已绑定门店
            , clubcard_id
    ;
    public String
            tableName
            , opentid
            , app_opentid
            , password
            , employee_user_id
            , realname
            , sex
            , mobile
            , id_card
            , img
            , wx_header_url
            , position
            , department
            , seat_number
            , createtime
            , updatetime
            , status
            , lastlogintime
            , lastaccesstime
            , access_token;

    public boolean oneTomany;
}
