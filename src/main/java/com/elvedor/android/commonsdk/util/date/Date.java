/*
 * Represents a calendar day as a BaseDate whose time of day is midnight in the default time zone.
 * The class also holds static formatters for date, time, month-day, weekday and UTC strings, each
 * a single instance shared by every caller. All of them use the default locale except FORMAT_WEEK,
 * and all use the default time zone except FORMATTER_UTC.
 */
package com.elvedor.android.commonsdk.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date = yyyy-MM-dd
 * newInstance() 返回的Date 只包含 年 月 日，其时、分、秒都为0。
 */
public class Date extends BaseDate {

    public static final SimpleDateFormat FORMATTER_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat FORMATTER_DATE_CN = new SimpleDateFormat("yyyy年MM月dd日");
    public static final SimpleDateFormat FORMATTER_MONTH_DAY_CN = new SimpleDateFormat("MM月dd日");
    public static final SimpleDateFormat FORMATTER_MONTH_DAY = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat FORMATTER_DATE_TIME_CN = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    public static final SimpleDateFormat FORMATTER_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat FORMATTER_HOUR_MINUTE = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat FORMATTER_DAY_HOUR = new SimpleDateFormat("MM-dd HH:mm");
    public static final SimpleDateFormat FORMATTER_DAY_HOUR_CN = new SimpleDateFormat("MM月dd日 HH:mm");

    /**
     * Locale.CHINA makes "E" give Chinese weekday names whatever the device locale is.
     */
    public static final SimpleDateFormat FORMAT_WEEK = new SimpleDateFormat("E", Locale.CHINA);
    //2013-10-12T07:43:02Z
    public static final SimpleDateFormat FORMATTER_UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static Date newInstance() {
        // Formatting the current time as yyyy-MM-dd and parsing it back drops the time of day,
        // which gives local midnight of today.
        String currentDateStr = FORMATTER_DATE.format(new java.util.Date());

        try {
            return new Date(FORMATTER_DATE.parse(currentDateStr));
        } catch (ParseException e) {
            e.printStackTrace();
            // If parsing fails, the current instant is used instead, with its time of day kept.
            return new Date(System.currentTimeMillis());
        }
    }

    public Date(long millis) {
        super(millis);
    }

    public Date(java.util.Date date) {
        super(date.getTime());
    }

    static {
        TimeZone gmt = TimeZone.getTimeZone("UTC");

        // The pattern writes a literal Z, so this formatter must run in UTC for that suffix to
        // match the time it prints.
        FORMATTER_UTC.setTimeZone(gmt);
    }
}
