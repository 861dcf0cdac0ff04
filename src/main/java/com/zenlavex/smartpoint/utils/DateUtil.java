/*
 * Converts between dates, timestamps, formatted strings and 8-byte big- or little-endian longs,
 * splits second counts into hours, minutes and seconds, and derives time zone offsets for the
 * device. All methods are static, and the formatting ones build a fresh SimpleDateFormat or
 * Calendar on each call, so no formatter state is shared between calls. The zone-aware methods
 * temporarily replace the JVM default TimeZone, construct a formatter while that zone is the
 * default, and then put the previous default back. millisecondToSocketTime and
 * socketDateStrToMillisecond form a pair: both read the stored zone settings through TimeZoneUtil,
 * fall back to the device zone, and apply the same hour and half-hour adjustment in opposite
 * directions.
 */
package com.zenlavex.smartpoint.utils;

import android.content.Context;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.constants.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateUtil {
    private static final String TAG = "DateUtil";

    /**
     * Returns the number of days in the given month, with month 1-based. The day is set to 1 so
     * the calendar cannot roll over from today's day number; on the 31st, asking for February
     * would otherwise resolve into March. getDay(2024, 2) gives 29.
     */
    public static int getDay(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads 8 bytes starting at beginIndex as a big-endian long, so src[beginIndex] is the most
     * significant byte. The & 0xFFL mask stops sign extension: byte 0xFF contributes 255 rather
     * than -1 filling the upper bits. Bytes 00 00 00 00 00 00 01 02 give 258. Needs beginIndex + 7
     * < src.length, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static long byteTolong(byte[] src, int beginIndex) {
        long result = 0L;
        result |= src[(7 + beginIndex)] & 0xFFL;
        result |= (src[(6 + beginIndex)] & 0xFFL) << 8;
        result |= (src[(5 + beginIndex)] & 0xFFL) << 16;
        result |= (src[(4 + beginIndex)] & 0xFFL) << 24;
        result |= (src[(3 + beginIndex)] & 0xFFL) << 32;
        result |= (src[(2 + beginIndex)] & 0xFFL) << 40;
        result |= (src[(1 + beginIndex)] & 0xFFL) << 48;
        result |= (src[(0 + beginIndex)] & 0xFFL) << 56;
        return result;
    }

    /**
     * Little-endian counterpart of byteTolong: src[beginIndex] is the least significant byte, so
     * 02 01 00 00 00 00 00 00 gives 258.
     */
    public static long byteTolong2(byte[] src, int beginIndex) {
        long result = 0L;
        result |= src[beginIndex + 0] & 0xFFL;
        result |= (src[beginIndex + 1] & 0xFFL) << 8;
        result |= (src[beginIndex + 2] & 0xFFL) << 16;
        result |= (src[beginIndex + 3] & 0xFFL) << 24;
        result |= (src[beginIndex + 4] & 0xFFL) << 32;
        result |= (src[beginIndex + 5] & 0xFFL) << 40;
        result |= (src[beginIndex + 6] & 0xFFL) << 48;
        result |= (src[beginIndex + 7] & 0xFFL) << 56;
        return result;
    }

    /**
     * Writes time into src[beginIndex..beginIndex+7], most significant byte first. byteTolong
     * reads it back unchanged; byteTolong2 does not.
     */
    public static void longTobyte(byte[] src, int beginIndex, long time) {
        src[(beginIndex + 0)] = (byte) (time >> 56);
        src[(beginIndex + 1)] = (byte) (time >> 48);
        src[(beginIndex + 2)] = (byte) (time >> 40);
        src[(beginIndex + 3)] = (byte) (time >> 32);
        src[(beginIndex + 4)] = (byte) (time >> 24);
        src[(beginIndex + 5)] = (byte) (time >> 16);
        src[(beginIndex + 6)] = (byte) (time >> 8);
        src[(beginIndex + 7)] = (byte) (time >> 0);
    }

    /**
     * Accepts yyyyMMdd, or yyyy-MM-dd and yyyy/MM/dd with one- or two-digit month and day; the
     * separator is whatever character sits at index 4. Null input or strings shorter than 8
     * characters return false.
     */
    public static boolean isValidDate(String date) {
        boolean result = false;
        if ((date != null) && (date.length() >= 8)) try {
            char dateSpace = date.charAt(4);
            String[] format;
            if ((dateSpace == '-') || (dateSpace == '/')) {
                format = new String[4];
                String strDateSpace = Character.toString(dateSpace);
                format[0] = ("yyyy" + strDateSpace + "MM" + strDateSpace + "dd");
                format[1] = ("yyyy" + strDateSpace + "MM" + strDateSpace + "d");
                format[2] = ("yyyy" + strDateSpace + "M" + strDateSpace + "dd");
                format[3] = ("yyyy" + strDateSpace + "M" + strDateSpace + "d");
            } else {
                format = new String[]{
                        "yyyyMMdd"};
            }
            // Each pattern parses strictly and is then formatted back, and only an exact round
            // trip counts. "2024-2-5" matches yyyy-M-d, while "2024-02-30" fails the strict parse.
            // The catch sits outside the loop, so a ParseException from any pattern ends the
            // search with false.
            for (int i = 0; i < format.length; i++) {
                String aFormat = format[i];
                SimpleDateFormat formatter = new SimpleDateFormat(aFormat);
                formatter.setLenient(false);
                String tmp = formatter.format(formatter.parse(date));
                if (date.equals(tmp)) return true;
            }
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Only a strict parse of yyyy-MM-dd HH:mm:ss is checked. Unlike isValidDate there is no
     * round-trip comparison, so text after a valid date-time prefix does not make it fail.
     */
    public static boolean isValidTime(String date) {
        boolean result = false;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setLenient(false);
            formatter.parse(date);
            result = true;
        } catch (ParseException e) {
        }
        return result;
    }

    /**
     * Strict yyyy-MM-dd parse; the result is midnight in the default zone. Malformed input throws
     * ParseException.
     */
    public static Date strToDate(String date) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setLenient(false);
        return formatter.parse(date);
    }

    /**
     * Returns null instead of throwing when isValidTime rejects the string.
     */
    public static Date strToTime(String date) throws ParseException {
        Date date1;
        if (!isValidTime(date))
            date1 = null;
        else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setLenient(false);
            date1 = formatter.parse(date);
        }
        return date1;
    }

    /**
     * Null gives "" rather than an exception. The pattern is the one strToDate parses, so the two
     * round-trip.
     */
    public static String dateToStr(Date date) {
        String result;
        if (date == null)
            result = "";
        else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            result = formatter.format(date);
        }
        return result;
    }

    /**
     * Null-tolerant like dateToStr, using the format that strToTime and isValidTime accept.
     */
    public static String timeToStr(Date date) {
        String result;
        if (date == null)
            result = "";
        else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result = formatter.format(date);
        }
        return result;
    }

    /**
     * Current local time as yyyy-MM-dd HH:mm:ss; getNow returns the same string.
     */
    public static String getNowStr() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date Now = new Date();
        return formatter.format(Now);
    }

    public static String getNow() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date Now = new Date();
        return formatter.format(Now);
    }

    /**
     * Formats now to whole seconds and parses it back, so the returned Date has its milliseconds
     * dropped. If that parse fails, it falls back to parsing a fixed literal; if that also fails,
     * the unmodified current Date is returned.
     */
    public static Date getNowDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date Now =new Date();
        String d = formatter.format(Now);
        try {
            Now = strToTime(d);
            return Now;
        } catch (ParseException e) {
            try {
                Now = strToTime("2008-08-08 20:00:00");
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return Now;
        }
    }

    /**
     * Current local date only, in the same pattern as dateToStr.
     */
    public static String getDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date Now = new Date();
        return formatter.format(Now);
    }

    public static String getTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date Now = new Date();
        return formatter.format(Now);
    }

    public static int getYear() {
        Date Now = new Date();
        return getYear(Now);
    }

    /**
     * Each field getter formats the date with a one-field pattern in the default zone and parses
     * the digits. M and d are unpadded, so getMonth returns 1 to 12 and getDay 1 to 31.
     */
    public static int getYear(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        return Integer.parseInt(formatter.format(date));
    }

    public static int getMonth() {
        Date Now = new Date();
        return getMonth(Now);
    }

    public static int getMonth(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("M");
        return Integer.parseInt(formatter.format(date));
    }

    public static int getDay() {
        Date Now = new Date();
        return getDay(Now);
    }

    public static int getDay(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("d");
        return Integer.parseInt(formatter.format(date));
    }

    /**
     * 得到几天后的时间
     *
     * @param date
     * @param addCount
     * @return
     */
    public static Date addDay(Date date, int addCount) throws ParseException {
        // Going through dateToStr and strToDate drops the time of day, so the result is midnight
        // of the shifted date. A null date becomes "", and strToDate then throws ParseException.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(strToDate(dateToStr(date)));
        calendar.add(Calendar.DATE, addCount);

        return calendar.getTime();
    }

    /**
     * 得到几个月后的时间
     *
     * @param date
     * @param addCount
     * @return
     */
    public static Date addMonth(Date date, int addCount) throws ParseException {
        // Same midnight truncation as addDay. Calendar.add clamps to the end of shorter months, so
        // January 31 plus one month lands on the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(strToDate(dateToStr(date)));
        calendar.add(Calendar.MONTH, addCount);

        return calendar.getTime();
    }

    /**
     * //yyyy-mm-dd hh:mm:ss
     *
     * @param time
     * @return
     */
    public static long dateStrToMillisecond(String time) {
        // Parses leniently because setLenient is not called, so out-of-range fields roll over; for
        // example, month 13 becomes January of the next year. Any failure, including null input,
        // yields 0, which cannot be told apart from the epoch itself.
        long result = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(time);
            result = date.getTime();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 传入时间戳为北京时间，转为本地时间
     *
     * @param time
     * @return
     */
    public static long beijingDateStrToMillisecond(String time) {
        long time1;
        TimeZone timeZone = TimeZone.getDefault();
        try {
            TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
            // The formatter takes the default zone when it is constructed, so it must be created
            // after setDefault. The finally block restores the previous default even when parsing
            // fails. "2024-01-01 08:00:00" gives the instant of 00:00 UTC.
            TimeZone.setDefault(tz);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(time);
            time1=date.getTime();
        } catch (Exception e) {
            time1 = 0;
        } finally {
            TimeZone.setDefault(timeZone);
        }
        return time1;
    }

    /**
     * Formats in the default zone. millisecondToDateStr2 gives the same fields separated only by
     * colons, and millisecondToDate gives only the time.
     */
    public static String millisecondToDateStr(long ms) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(gc.getTime());
    }

    public static String millisecondToDateStr2(long ms) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        return format.format(gc.getTime());
    }

    public static String millisecondToDate(long ms) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(gc.getTime());
    }

    /**
     * Expects at least three colon-separated integer parts: "01:02:05" gives 3725. Fewer parts
     * throw ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static int timeToSecond(String time) {
        String[] my = time.split(":");
        int hour = Integer.parseInt(my[0]);
        int min = Integer.parseInt(my[1]);
        int sec = Integer.parseInt(my[2]);

        return hour * 3600 + min * 60 + sec;
    }

    /**
     * Inverse of timeToSecond with two-digit zero padding: 3725 gives "01:02:05". Hours are not
     * wrapped at 24, so 90000 gives "25:00:00".
     */
    public static String secondToTime(int s) {
        String out = "";
        int H = s / 3600;
        if (H < 10) out = out + '0';
        out = out + H;
        out = out + ":";
        int M = s % 3600 / 60;
        if (M < 10) out = out + '0';
        out = out + M;
        out = out + ":";
        int S = s % 60;
        if (S < 10) out = out + '0';
        out = out + S;

        return out;
    }

    /**
     * Calendar numbers the days Sunday 1 to Saturday 7, so this returns 0 for Sunday up to 6 for
     * Saturday.
     */
    public static int getWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * 将秒数转为带本地化单位的时长字符串.
     *
     * @param context
     * @param second
     * @return
     */
    public static String getTimeStr(Context context, int second) {
        // Each unit is appended directly after its number with no spaces. 45 gives 45 plus the
        // seconds unit, 125 gives 2 minutes 5 seconds, and 3725 gives 1 hour 2 minutes 5 seconds.
        // In the hour branch, zero minutes or seconds are still printed.
        String secStr = context.getString(R.string.sec);
        String minStr = context.getString(R.string.min);
        String hrStr = context.getString(R.string.hour);
        String ret = "";
        if (second < 60) {
            ret = second + secStr;
        } else if (second < 3600) {
            int min = second / 60;
            int sec = second % 60;
            ret = min + minStr + sec + secStr;
        } else {
            int hour = second / 3600;
            int lastSec = second - hour * 60 * 60;
            int min = lastSec / 60;
            int sec = lastSec % 60;
            ret = hour + hrStr + min + minStr + sec + secStr;
        }
        return ret;
    }

    /**
     * 取秒数中的时(flag=1)、分(flag=2)或秒(flag=3)部分.
     *
     * @param context
     * @param second
     * @param flag
     * @return
     */
    public static int getTimeInt(Context context, int second, int flag) {
        // Uses the same split as getTimeStr. For 3725, flag 1 gives 1, flag 2 gives 2 and flag 3
        // gives 5; any other flag returns 0.
        int ret = 0;
        int hour = second / 3600;
        int lastSec = second - hour * 60 * 60;
        int min = lastSec / 60;
        int sec = lastSec % 60;
        if (flag == 1) {
            ret = hour;
        } else if (flag == 2) {
            ret = min;
        } else if (flag == 3) {
            ret = sec;
        }
        return ret;
    }

    /**
     * Same pattern as dateToStr, but without its null-to-empty branch, so a null date goes
     * straight to format.
     */
    public static String YYYY_MM_DD(Date date) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyy-MM-dd");
        return format.format(date);
    }

    public static String YYYY_MM_DD_hh_mm_ss(Date date) {
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    public static int getTimeZone() {
        //取得一个日历, 并返回一个TimeZone
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        // Starts from the raw offset in whole hours, then prefers the two digits after the sign in
        // the short display name, such as "GMT+08:00" or "GMT-05:00".
        int tzInt = timeZone.getRawOffset() / 3600000;
        // 取得TimeZone的时区名, 这样可以取得更好的可读性
        String tz = timeZone.getDisplayName(false, TimeZone.SHORT);
        LogUtil.d(TAG,"getTimeZone()-timeZone=" + tz);
        int temp = 1;
        int index = tz.indexOf("+");
        if (index == -1) {
            index = tz.indexOf("-");
            temp = -1;
        }
        // If neither sign appears in the name, the raw-offset hours are kept. Minutes in the name
        // are ignored, so "GMT+05:30" gives 5.
        if (index != -1) {
            tzInt = Integer.valueOf(tz.substring(index + 1, index + 3)) * temp;
        }
        // Masked to one byte, so -5 comes back as 251; casting the result to byte recovers the
        // signed value.
        return tzInt & 0xff;
    }

    /**
     * Returns the ID of the default zone, the one Calendar.getInstance uses.
     */
    public static String getTimeZoneIdDefault() {
        //取得一个日历, 并返回一个TimeZone
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        // 取得TimeZone的ID, 这样可以取得更好的可读性
        String tzid = timeZone.getID();
        LogUtil.d(TAG, "ID = " + tzid);
        return tzid;
    }

    ;

    /**
     * Uses the offset in effect now, so any daylight saving currently observed is included.
     * 19800000 ms gives 5 hours and 330 % 60 = 30 minutes, "GMT+05:30"; -12600000 gives abs(-3)
     * and abs(-30), "GMT-03:30". An unknown ID resolves to GMT, hence "GMT+00:00".
     */
    public static String getTimeZoneById(String id) {
        TimeZone tz = TimeZone.getTimeZone(id);
        java.util.Calendar cal = java.util.GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;
        return offset;
    }

    /**
     * Splits the offset string from getTimeZoneById into signed whole hours, a half-hour flag and
     * a daylight flag. getTimeZoneById always puts a sign right after "GMT", so the default of 8
     * hours is always replaced.
     */
    public static Map<String, Integer> getTimeZoneMapById(String id) {
        Map<String, Integer> timeZoneMap = new HashMap<String, Integer>();
        Integer tzInteger = 8, tzdecimal = 0;
        int index;
        Integer daylight = 0;
        String tz = getTimeZoneById(id).trim();
        TimeZone timeZone = TimeZone.getTimeZone(id);
        // daylight is 1 only when the zone is observing daylight saving time at this moment.
        if (timeZone.inDaylightTime(new Date())) {
            daylight = 1;
        }
        //如果是负值，temp则为-1，否则为1
        int temp = 1;
        index = tz.indexOf("+");
        if (index == -1) {
            index = tz.indexOf("-");
            temp = -1;
        }
        if (index != -1) {
            tzInteger = Integer.parseInt(tz.substring(index + 1, index + 3).trim()) * temp;//截取字符串：GMT+00:00，获得时区整数值：0
        }
        // For "GMT+05:30", index is 3 and substring(6, 8) is ":3"; stripping non-digits leaves 3,
        // so tzdecimal becomes 5, while ":0" from "GMT-03:00" leaves 0. Only whether the minutes
        // are non-zero is kept, so a 45-minute offset also gives 5.
        int decimal = Integer.valueOf(tz.substring(index + 3, index + 5)    //获得时区小数值，保留符号
                .replaceAll("\\D+", "") //将符号替换成“”
                .replaceAll("\r", "").replaceAll("\n", "").trim());
        if (decimal != 0) {
            tzdecimal = 5;  // 时区小数为0或5，如GMT+05:30，则tzdecimal=5
        }
        LogUtil.d(TAG, "tz = " + tz + " " + "tz.length = " + tz.length() + " " + "index" + index + " tzInteger = " + tzInteger + " tzdecimal = " + tzdecimal);
        timeZoneMap.put("tzInteger", tzInteger);
        timeZoneMap.put("tzdecimal", tzdecimal);
        timeZoneMap.put("daylight", daylight);
        return timeZoneMap;
    }

    ;

    /**
     * Returns one single-entry map per available zone ID, mapping the ID to its short
     * standard-time name, in the order getAvailableIDs yields them.
     */
    public static List<Map<String, String>> getAllTimeZoneIDs() {
        List<Map<String, String>> timezone_listMap = new ArrayList<Map<String, String>>();
        //取得所有TimeZone的ID
        String[] tzIds = TimeZone.getAvailableIDs();
        LogUtil.d(TAG,"getTimeZone()-timeZone=" + tzIds);
        for (String tzId : tzIds) {
            Map<String, String> map = new HashMap<String, String>();
            TimeZone timeZone = TimeZone.getTimeZone(tzId);
            // 取得TimeZone的时区名, 这样可以取得更好的可读性
            String tz = timeZone.getDisplayName(false, TimeZone.SHORT);
            LogUtil.d(TAG,"getAllTimeZoneIDs() - Id = " + tzId + "  tz = " + tz);
            map.put(tzId, tz);
            timezone_listMap.add(map);
        }
        LogUtil.d(TAG,"getAllTimeZoneIDs() - timezone_list:\n" + timezone_listMap);
        return timezone_listMap;
    }

    /**
     * Formats the instant as Shanghai wall-clock time, with colons between every field. The
     * formatter captures Shanghai as its zone when constructed, and the old default is put back
     * before returning.
     */
    public static String millisecondToBeijingTime(long time){
        TimeZone timeZone = TimeZone.getDefault();
        TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
        TimeZone.setDefault(tz);
        SimpleDateFormat format=new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        String times=format.format(new Date(time));//毫秒转时间
        System.out.print("日期格式---->" + times);
        TimeZone.setDefault(timeZone);
        return times;
    }
    public static String millisecondToSocketTime(long time, Context context) {
        String tzId = TimeZoneUtil.getTzId(context);
        int DST = TimeZoneUtil.getDST(context);
        int timeZonedecimal = TimeZoneUtil.getTimeZonedecimal(context);
        int timeZoneInt = TimeZoneUtil.getTimeZoneInt(context);
        // A -1 in either stored value makes the zone ID, hours and half-hour flag all come from
        // the device zone; the stored DST value is used either way. With DST 0, hours 5 and flag
        // 5, it subtracts 3600000 + 1800000 ms, printing a time 90 minutes earlier.
        if(timeZonedecimal==-1||timeZoneInt==-1){
            Map<String, Integer> map = getTimeZoneMapById(getTimeZoneIdDefault());
            timeZoneInt = map.get("tzInteger");
            timeZonedecimal = map.get("tzdecimal");
            tzId=getTimeZoneIdDefault();
        }

        // The formatter is built while tzId is the default, so it prints that zone's wall-clock
        // time as yyyy:MM:dd:HH:mm:ss.
        TimeZone timeZone = TimeZone.getDefault();
        TimeZone tz = TimeZone.getTimeZone(tzId);
        TimeZone.setDefault(tz);
        SimpleDateFormat format=new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        // The stored DST hour and half-hour offset are subtracted before formatting, and
        // socketDateStrToMillisecond adds them back. Any change to this adjustment must be mirrored there or
        // round trips drift by up to 90 minutes.
        String times=format.format(new Date(time - getDSTSavings(DST)-getTzDecimalSavings(timeZonedecimal,timeZoneInt)));//毫秒转时间
        System.out.print("日期格式---->" + times);
        LogUtil.d(TAG,"millisecondToSocketTime() - DST= " + DST + "timeZoneInt = " + timeZoneInt
                + " timeZonedecimal = " + timeZonedecimal
                + " getDSTSavings() = "+getDSTSavings(DST)
                + " getTimeZoneDecimalSavings() = " +  getTzDecimalSavings(timeZonedecimal,timeZoneInt)
                + " times = " + times);
        TimeZone.setDefault(timeZone);
        return times;
    }

    /**
     * Inverse of millisecondToSocketTime, but it parses "yyyy-MM-dd HH:mm:ss" with dashes and spaces, not
     * colons. Any parse or lookup failure, including a null string, returns 0.
     */
    public static long socketDateStrToMillisecond(String time,Context context) {
        // Mirrors millisecondToSocketTime's lookup and fallback, parses in tzId while it is the
        // default, then adds the same DST and half-hour amounts. The inner finally restores the
        // default zone before the adjustment, so a parse failure does not leave tzId as the
        // default.
        try {

            String tzId = TimeZoneUtil.getTzId(context);
            int DST = TimeZoneUtil.getDST(context);
            int timeZonedecimal = TimeZoneUtil.getTimeZonedecimal(context);
            int timeZoneInt = TimeZoneUtil.getTimeZoneInt(context);
            if(timeZonedecimal==-1||timeZoneInt==-1){
                Map<String, Integer> map = getTimeZoneMapById(getTimeZoneIdDefault());
                 timeZoneInt = map.get("tzInteger");
                timeZonedecimal = map.get("tzdecimal");
                tzId=getTimeZoneIdDefault();
            }

            TimeZone timeZone = TimeZone.getDefault();
            TimeZone tz = TimeZone.getTimeZone(tzId);
            TimeZone.setDefault(tz);
            long millionSeconds;//毫秒
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(time);
                millionSeconds = date.getTime();
            } finally {
                TimeZone.setDefault(timeZone);
            }

            // With DST 2, hours -3 and flag 5, this adds 3600000 - 1800000 = 1800000 ms.
            return millionSeconds+getDSTSavings(DST)+getTzDecimalSavings(timeZonedecimal,timeZoneInt);
        } catch (Exception e) { //如果不能转换,返回 0
           return 0;
        }

    }

    /**
     * DST为0或2时返回一小时的毫秒数，否则为0
     *
     * @param DST
     * @return
     */
    public static long getDSTSavings(int DST) {
        // Values other than 0, 1 and 2 also give 0.
        switch (DST) {
            case 0:
                return 3600*1000;
            case 1:
                return 0;
            case 2:
                return 3600*1000;
        }
        return 0;
    }

    /*
     * 得到自1900-01-01起的当前秒数
     */
    public static long getSecondsSince1900(Context context){
        // Adds Constant.ADD_SYNC_CLOCK to the Unix time in seconds; the integer division drops the
        // milliseconds.
        return System.currentTimeMillis() / 1000  + Constant.ADD_SYNC_CLOCK;
    }

    public static long getTzDecimalSavings(int timeZonedecimal, int timeZoneInt){
        // The half hour takes the sign of the hour offset: (5, 5) gives +1800000, (5, -3) gives
        // -1800000, and a zero flag gives 0. An hour offset of 0 counts as negative, so (5, 0)
        // gives -1800000.
        return  (timeZoneInt > 0 ? 1 : -1) * (timeZonedecimal>0? 30*60*1000 : 0);
    }

}
