// Stand-in for the integration platform: date arithmetic and formatting.
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static Date getDateAdd(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** Start of the day. */
    public static Date getDateWithoutHour(Date date) {
        return truncate(date, false, false);
    }

    /** Start of the hour. */
    public static Date getDateWithoutMinute(Date date) {
        return truncate(date, true, false);
    }

    /** Start of the first day of the month. */
    public static Date getDateWithFirstDay(Date date) {
        return truncate(date, false, true);
    }

    public static String convertToStr(String format, Date date) {
        return new SimpleDateFormat(format).format(date);
    }

    private static Date truncate(Date date, boolean keepHour, boolean firstDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (!keepHour) {
            c.set(Calendar.HOUR_OF_DAY, 0);
        }
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (firstDay) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }
}
