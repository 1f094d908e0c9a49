/*
 * Stores step-counter state in one private SharedPreferences file and converts steps to distance.
 * Each value has a setter and a getter keyed by one of the string constants; getters fall back to
 * 0 or null when nothing is stored, and clearStepData wipes every key at once. Most setters write
 * with commit, which blocks until saved. The phone zero step and the wx helpers use apply, which
 * updates memory at once and saves in the background. The wx helpers also keep per-day flags based
 * on the device's local yyyy-MM-dd date.
 */
package yzy.cc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.util.Date;

public class StepCacheHelper {
    /**
     * These are keys inside the step_pres file; renaming one leaves the value saved under the old
     * key unreachable.
     */
    private static final String STEP_STATUS = "step_status";
    private static final String STEP_START_TIME = "step_start_time";
    private static final String STEP_PAUSE_TIME = "step_pause_time";
    private static final String STEP_PAUSE_DURATION = "step_pause_duration";
    private static final String LOCAL_TIME = "local_time";
    private static final String STEP_MIN_COUNT = "step_min_count";
    private static final String STEP_DATA = "step_data";

    /**
     * These four keys are written with apply, not commit.
     */
    private static final String PHONE_ZERO_STEP = "phone_zero_step";
    private static final String WX_STEP_COUNT = "wx_step_count";
    private static final String WX_STEP_DATE = "wx_step_date";
    private static final String WX_STEP_DIALOG_FLAG = "wx_step_dialog_flag";



    /**
     * Assumes 0.68 m per step and rounds half up to two decimals. Example: 1234 steps give 839.12
     * m, so 0.83912 km, returned as 0.84; 10000 steps give 6.8. Zero or negative counts return 0.
     * new BigDecimal(double) rounds the exact binary value, so a result that sits exactly on a
     * .005 boundary in decimal can round down.
     */
    public static double calKilometre(int stepCount) {
        double kilometre = (stepCount * 0.68) / 1000;
        if (kilometre <= 0)
            return 0;

        BigDecimal bigDecimal = new BigDecimal(kilometre);
        return bigDecimal
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /**
     * Every read and write goes through this one private file, so all values here share one store
     * and one clear.
     */
    private static SharedPreferences getSharedPres(Context context) {
        return context.getSharedPreferences("step_pres", Context.MODE_PRIVATE);
    }

    /**
     * 清除步数
     *
     * @param context Context
     */
    public static void clearStepData(Context context) {
        // Removes every key in the file, including the wx count and the day flags, not only the
        // step data.
        getSharedPres(context)
                .edit()
                .clear()
                .commit();
    }

    /**
     * 保存计步状态
     *
     * @param context Context
     * @param state   服务计步状态
     */
    public static void setStepStatus(Context context, int state) {
        // commit blocks the calling thread until the value is written, and its boolean result is
        // dropped.
        getSharedPres(context)
                .edit()
                .putInt(STEP_STATUS, state)
                .commit();
    }

    /**
     * 获取计步状态
     *
     * @param context Context
     * @return 状态
     */
    public static int getStepStatus(Context context) {
        // Returns 0 when nothing is stored, so a stored status of 0 and no status look the same.
        return getSharedPres(context)
                .getInt(STEP_STATUS, 0);
    }

    /**
     * 保存计步数据
     *
     * @param context Context
     * @param data    数据
     */
    public static void setStepData(Context context, String data) {
        getSharedPres(context)
                .edit()
                .putString(STEP_DATA, data)
                .commit();
    }

    /**
     * 获取本地计步数据
     *
     * @param context Context
     * @return data
     */
    public static String getStepData(Context context) {
        // null until setStepData has run, and again after clearStepData.
        return getSharedPres(context)
                .getString(STEP_DATA, null);
    }

    /**
     * 保存计步开始时间
     *
     * @param context   Context
     * @param startTime 运动开始时间
     */
    public static void setStepStartTime(Context context, String startTime) {
        getSharedPres(context)
                .edit()
                .putString(STEP_START_TIME, startTime)
                .commit();
    }

    /**
     * 获取计步开始时间
     *
     * @param context Context
     * @return 计步开始时间
     */
    public static String getStepStartTime(Context context) {
        return getSharedPres(context)
                .getString(STEP_START_TIME, null);
    }

    /**
     * 设置暂停服务的时间
     *
     * @param context   Context
     * @param pauseTime 暂停服务的时间
     */
    public static void setStepPauseTime(Context context, long pauseTime) {
        getSharedPres(context)
                .edit()
                .putLong(STEP_PAUSE_TIME, pauseTime)
                .commit();
    }

    /**
     * 获取计步服务的最后暂停时间
     *
     * @param context Context
     * @return 服务最后暂停时间
     */
    public static long getStepPauseTime(Context context) {
        // 0 both when nothing is stored and when 0 was saved.
        return getSharedPres(context)
                .getLong(STEP_PAUSE_TIME, 0);
    }

    /**
     * 设置计步服务暂停到关闭所用的时间
     *
     * @param context       Context
     * @param pauseDuration 计步服务暂停到关闭所用的时间
     */
    public static void setStepPauseDuration(Context context, long pauseDuration) {
        getSharedPres(context)
                .edit()
                .putLong(STEP_PAUSE_DURATION, pauseDuration)
                .commit();
    }

    /**
     * 获取计步服务暂停到关闭所用的时间
     *
     * @param context Context
     * @return 获取到计步服务暂停到关闭所用的时间
     */
    public static long getStepPauseDuration(Context context) {
        return getSharedPres(context)
                .getLong(STEP_PAUSE_DURATION, 0);
    }

    /**
     * 保存本地时间
     *
     * @param context Context
     * @param localTime localTime
     */
    public static void setLocalTime(Context context, long localTime) {
        getSharedPres(context)
                .edit()
                .putLong(LOCAL_TIME, localTime)
                .commit();
    }

    /**
     * 获取本地时间
     *
     * @param context Context
     */
    public static long getLocalTime(Context context) {
        return getSharedPres(context)
                .getLong(LOCAL_TIME, 0);
    }

    /**
     * 获得一天中的最小步数
     *
     * @param context Context
     */
    public static int getMinStepCount(Context context) {
        // The default of 0 cannot be told apart from a stored minimum of 0.
        return getSharedPres(context)
                .getInt(STEP_MIN_COUNT, 0);
    }

    /**
     * 保存当天中一天中最小步数
     *
     * @param context Context
     * @param stepCount 步数
     */
    public static void setMinStepCount(Context context, int stepCount) {
        getSharedPres(context)
                .edit()
                .putInt(STEP_MIN_COUNT, stepCount)
                .commit();
    }

    /**
     * 保存计步开始时手机本身的步数
     *
     * @param context Context
     * @param zeroStep 手机本身的步数
     */
    public static void setPhoneZeroStep(Context context, int zeroStep) {
        // apply updates the in-memory map at once and writes to disk later, so getPhoneZeroStep
        // sees the new value right away, but the value can be lost if the process dies before the
        // write.
        getSharedPres(context)
                .edit()
                .putInt(PHONE_ZERO_STEP, zeroStep)
                .apply();
    }

    /**
     * 获取计步开始时手机本身的步数
     *
     * @param context Context
     * @return 手机本身的步数
     */
    public static int getPhoneZeroStep(Context context) {
        return getSharedPres(context)
                .getInt(PHONE_ZERO_STEP, 0);
    }

    /**
     * 微信步数
     *
     * @param context Context
     * @param step    微信步数,小于0时不保存
     * @return 保存的微信步数
     */
    public static int wxStepCount(Context context, int step) {
        // Any step of 0 or more is stored, and -1 or below only reads. Because apply updates
        // memory first, the return is the value just passed: wxStepCount(ctx, 500) returns 500,
        // and a later wxStepCount(ctx, -1) also returns 500.
        SharedPreferences preferences = getSharedPres(context);
        if (step > -1)
            preferences
                    .edit()
                    .putInt(WX_STEP_COUNT, step)
                    .apply();

        return preferences.getInt(WX_STEP_COUNT,0);
    }

    /**
     * 今天是否同步过微信步数
     *
     * @param context Context
     * @param isSync  状态
     * @return 今天是否同步过微信步数
     */
    public static boolean isWxStepSync(Context context, boolean isSync) {
        // Today's date in the device's default time zone; after midnight or a zone change, the
        // stored day no longer matches.
        String day = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        SharedPreferences preferences = getSharedPres(context);
        String syncDay = preferences.getString(WX_STEP_DATE, null);
        // Passing true records today as synced and always returns true. Passing false only
        // compares the stored day with today: today gives true, while an earlier day or null gives
        // false.
        if (isSync) {
            preferences
                    .edit()
                    .putString(WX_STEP_DATE, day)
                    .apply();

            return true;
        }

        return TextUtils.equals(day, syncDay);
    }

    /**
     * 今日步数Dialog
     *
     * @param context Context
     * @return 今天是否已显示过今日步数Dialog
     */
    public static boolean isWxStepDialog(Context context) {
        String day = DateFormat.format("yyyy-MM-dd", new Date()).toString();

        SharedPreferences preferences = getSharedPres(context);
        String flag = preferences.getString(WX_STEP_DIALOG_FLAG, null);
        // Test and set: the first call on a given day finds no match, stores today and returns
        // false; every later call that day returns true.
        boolean isFlag = TextUtils.equals(flag, day);
        if (!isFlag) {
            preferences
                    .edit()
                    .putString(WX_STEP_DIALOG_FLAG, day)
                    .apply();
        }

        return isFlag;
    }
}
