/*
 * Converts between epoch milliseconds, Date and text using a SimpleDateFormat pattern passed on
 * each call. A new formatter is built per call, so no formatter state is shared between threads.
 */
package weaver.monitor.robot.em6.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {


    public static String formateDate(long time, String formatter){
        /**
        * 将毫秒数转换成指定的格式字符串
        *
        * @param formatter:如"yyyy-MM-dd"
        *
        * 更多详情参见SimpleDateFormat的API
        */
        DateFormat format = new SimpleDateFormat(formatter);

        return format.format(new Date(time));
    }

    /**
     * 根据日期时间获取毫秒数
     *
     * @param str
     *            日期字符串,如"2014-12-25 11:30:30"
     */
    public static Long getTimeStamp(String str, String formatter) {
        try {
            DateFormat format = new SimpleDateFormat(formatter);
            // Any failure, including a bad pattern, a null string or text that does not match,
            // yields null instead of an exception.
            return format.parse(str).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    public static Date getDate(String str, String formatter) {
        try {
            DateFormat format = new SimpleDateFormat(formatter);
            return format.parse(str);
        } catch (Exception e) {
            return null;
        }
    }
}
