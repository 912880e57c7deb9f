package weaver.monitor.robot.ebridge.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {


    /**
     * 时间转字符串
     * @param time
     * @param formatter
     * @return
     */
    public static String formateDate(long time, String formatter) {
        // Creates a new SimpleDateFormat on every call because instances are not thread-safe. time
        // is epoch milliseconds, formatted in the default time zone.
        return new SimpleDateFormat(formatter).format(new Date(time));
    }

    /**
     * 字符串转时间戳，解析失败返回null
     * @param str
     * @param formatter
     * @return Long
     */
    public static Long getTimeStamp(String str, String formatter) {
        try {
            // A null string, a bad pattern or unparsable text all return null, so callers must
            // check before unboxing.
            return new SimpleDateFormat(formatter).parse(str).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 字符串转日期，解析失败返回null
     * @param str
     * @param formatter
     * @return
     */
    public static Date getDate(String str, String formatter) {
        try {
            return new SimpleDateFormat(formatter).parse(str);
        } catch (Exception e) {
            return null;
        }
    }

}
