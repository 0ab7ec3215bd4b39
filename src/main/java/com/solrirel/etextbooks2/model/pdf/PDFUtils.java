package com.solrirel.etextbooks2.model.pdf;

import com.zaltero.gsdk.utils.DateTime;

import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between the app's values and the PDF SDK's: dates and annotation colours.
 */
public class PDFUtils {

    /**
     * DateTime fields are read as local time with month 1 to 12. Null gives null.
     */
    public static Date convertDateTimeToDate(DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(dateTime.year, dateTime.month - 1, dateTime.day, dateTime.hour, dateTime.minute,
                dateTime.second);
        return calendar.getTime();
    }

    /**
     * The inverse of convertDateTimeToDate; milliseconds are dropped. Null gives null.
     */
    public static DateTime convertDateToDateTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateTime dateTime = new DateTime();
        dateTime.year = calendar.get(Calendar.YEAR);
        dateTime.month = calendar.get(Calendar.MONTH) + 1;
        dateTime.day = calendar.get(Calendar.DAY_OF_MONTH);
        dateTime.hour = calendar.get(Calendar.HOUR_OF_DAY);
        dateTime.minute = calendar.get(Calendar.MINUTE);
        dateTime.second = calendar.get(Calendar.SECOND);
        return dateTime;
    }

    /**
     * The SDK keeps an ARGB colour as an unsigned 32-bit value in a long: 0xFFF2F248 (opaque)
     * becomes 4294111816.
     */
    public static long getColorHexLong(int color) {
        return color & 0xFFFFFFFFL;
    }

    /**
     * The inverse of getColorHexLong: the low 32 bits as an ARGB int.
     */
    public static int getColorInt(long color) {
        return (int) color;
    }
}
