/*
 * Shared constants: the preferences file and key for the stored login user, WeChat settings, the
 * organisation flag sent with requests, and a broadcast action.
 */
package yzy.cc.base;

/**
 * 常量定义 -Base
 */
public class ConsHB {
    // SharedPreferences XML文件
    public static final String PREFS_VAL = "prefs_val";
    /**
     * Key under which SectActivity.setUser stores the Gson JSON of the User.
     */
    public static final String USERINFO = "login_user" ;

    //微信
    public static final String WX_APPID = "YOUR_WX_APPID";
    public static final String WX_BIND_INTENT = "wx_bind_intent";//微信重新绑定


    public static final String ORG_FLAG="YOUR_ORG_FLAG";


    //广播
    public static final String BROADCAST_STEP = "step.MY_BROADCAST";

}
