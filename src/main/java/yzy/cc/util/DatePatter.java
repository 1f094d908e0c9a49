package yzy.cc.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date 工具类
 */
public class DatePatter {
    private static final String YMDHM = "yyyy-MM-dd HH:mm";
    private static final String YMDHMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 截取年月日时分
     *
     * @param source 被截取的字符
     * @return 年月日时分
     */
    public static String subYMDHM(String source) {
        // Drops the last three characters, turning a yyyy-MM-dd HH:mm:ss string into yyyy-MM-dd
        // HH:mm. Strings shorter than three characters throw.
        return source.substring(0, source.length() - 3);
    }

    /**
     * Date 转 "yyyy-MM-dd HH:mm"
     *
     * @param date Date
     * @return yyyy-MM-dd HH:mm
     */
    public static String formatYMDHM(Date date) {
        // Android's DateFormat formats in the device's default time zone.
        return DateFormat.format(DatePatter.YMDHM, date).toString();
    }

    /**
     * Date 转 "yyyy-MM-dd HH:mm:ss"
     *
     * @param date Date
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatYMDHMS(Date date) {
        return DateFormat.format(DatePatter.YMDHMS, date).toString();
    }

    /**
     * millis 转 "yyyy-MM-dd HH:mm"
     *
     * @param millis millis
     * @return yyyy-MM-dd HH:mm
     */
    public static String formatYMDHM(long millis) {
        return DateFormat.format(DatePatter.YMDHM, millis).toString();
    }

    /**
     * millis 转 "yyyy-MM-dd HH:mm:ss"
     *
     * @param millis millis
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String formatYMDHMS(long millis) {
        return DateFormat.format(DatePatter.YMDHMS, millis).toString();
    }

    /**
     * 字符串 转 Date
     *
     * @param source 字符串
     * @return Date
     */
    public static Date parseDateYMDHM(String source) {
        return parseDate(YMDHM, source);
    }

    /**
     * 字符串 转 Date
     *
     * @param source 字符串
     * @return Date
     */
    public static Date parseDateYMDHMS(String source) {
        return parseDate(YMDHMS, source);
    }

    /**
     * 字符 转 Date
     *
     * @param pattern 格式
     * @param source  字符串
     * @return Date
     */
    public static Date parseDate(String pattern, String source) {
        // A new formatter is built per call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared. Unparseable text gives null, so callers must check. Parsing
        // reads from the start and may ignore trailing text.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            return sdf.parse(source);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
