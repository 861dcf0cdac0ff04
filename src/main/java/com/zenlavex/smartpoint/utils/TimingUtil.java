/*
 * Converts the date and time fields of a Timing between zones, in the four directions the method
 * names give: local to Beijing, Beijing to local, local to socket and socket to local. Each method
 * follows the same path. It copies the identity fields into a new Timing and joins the six time
 * fields into a "year-month-day hour:minute:second" string. It turns that string into milliseconds
 * with one DateUtil parser, formats the milliseconds back with another DateUtil formatter and
 * splits the result on ":" into six integers. The zone arithmetic itself lives in the DateUtil
 * pair; these methods only repack fields, and each returns a new Timing while leaving the argument
 * unmodified.
 */
package com.zenlavex.smartpoint.utils;

import android.content.Context;

import com.zenlavex.smartpoint.bo.Timing;

public class TimingUtil {
	private static final String TAG="TimingUtil";
	private Timing tempTiming = new Timing();
	/**
	 * 调整时间 型转换
	 * 如果是北京时区的话，不会调整如果不是北京时区的话，会转成北京时区
	 * @param timing
	 * @return
	 */
	public static Timing adjustTimeToBeijing(Timing timing){
		// Only the six time fields are recalculated; timmingNo, name, value, week, uid and offFlag
		// are copied unchanged.
		Timing tempTiming = new Timing();
		// A null argument throws NullPointerException here.
		int timmingNo = timing.getTimmingNo();			// 定时编号
		String name = timing.getName();					// 定时名字
		int value = timing.getValue();					// 定时操作开关 1开 0关 2删除定时
		int week = timing.getWeek();					// 星期
		String uid = timing.getUid();					// uid
		int offFlag = timing.getOffFlag();				// 0表示开定时 1表示关定时
		
		// These six locals hold the caller's values until they are overwritten below with the
		// converted ones.
		int year = timing.getYear();					// 年		year
		int month = timing.getMonth();					// 月		month
		int day = timing.getDay();			    		// 日		day
		int hour = timing.getHour();					// 时		hour
		int minute = timing.getMinute();				// 分		minute
		int second = timing.getSecond();				// 秒		second

		tempTiming.setTimmingNo(timmingNo);
		tempTiming.setName(name);
		tempTiming.setValue(value);
		tempTiming.setWeek(week);
		tempTiming.setUid(uid);
		tempTiming.setOffFlag(offFlag);
		
		// Fields are joined without zero padding, so month 3, hour 8 and minute 5 appear as "3",
		// "8" and "5", never as "03".
		String oldDate = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		long oldMillis = DateUtil.dateStrToMillisecond(oldDate);
		String newDate = DateUtil.millisecondToBeijingTime(oldMillis);
		// The formatter's output must hold six numeric fields separated by colons in year, month,
		// day, hour, minute, second order; fewer fields throw ArrayIndexOutOfBoundsException and a
		// non-numeric field throws NumberFormatException.
		String date[] = newDate.split(":");
		year = Integer.parseInt(date[0]);
		month = Integer.parseInt(date[1]);
		day = Integer.parseInt(date[2]);
		hour = Integer.parseInt(date[3]);
		minute = Integer.parseInt(date[4]);
		second = Integer.parseInt(date[5]);
		
		tempTiming.setYear(year);
		tempTiming.setMonth(month);
		tempTiming.setDay(day);
		tempTiming.setHour(hour);
		tempTiming.setMinute(minute);
		tempTiming.setSecond(second);
		
		// Logs the converted copy, not the input.
		LogUtil.d(TAG, "adjustTimeToBeijing() - tempTiming = " + tempTiming.toString());
		return tempTiming;
	}
	
	/**
	 * 调整时间 北京时区转成本地时区
	 * @param timing
	 * @return
	 */
	public static Timing adjustTimeToLocal(Timing timing){
		Timing tempTiming = new Timing();
		int timmingNo = timing.getTimmingNo();			// 定时编号
		String name = timing.getName();					// 定时名字
		int value = timing.getValue();					// 定时操作开关 1开 0关 2删除定时
		int week = timing.getWeek();					// 星期
		String uid = timing.getUid();					// uid
		int offFlag = timing.getOffFlag();				// 0表示开定时 1表示关定时
		
		int year = timing.getYear();					// 年		year
		int month = timing.getMonth();					// 月		month
		int day = timing.getDay();			    		// 日		day
		int hour = timing.getHour();					// 时		hour
		int minute = timing.getMinute();				// 分		minute
		int second = timing.getSecond();				// 秒		second

		tempTiming.setTimmingNo(timmingNo);
		tempTiming.setName(name);
		tempTiming.setValue(value);
		tempTiming.setWeek(week);
		tempTiming.setUid(uid);
		tempTiming.setOffFlag(offFlag);
		
		String oldDate = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		// Same steps as adjustTimeToBeijing with the DateUtil pair swapped:
		// beijingDateStrToMillisecond parses and millisecondToDateStr2 formats.
		long oldMillis = DateUtil.beijingDateStrToMillisecond(oldDate);
		// millisecondToDateStr2 is also the formatter in adjustTimeFromSocket, so both methods
		// depend on its colon-separated six-field output.
		String newDate = DateUtil.millisecondToDateStr2(oldMillis);
		String date[] = newDate.split(":");
		year = Integer.parseInt(date[0]);
		month = Integer.parseInt(date[1]);
		day = Integer.parseInt(date[2]);
		hour = Integer.parseInt(date[3]);
		minute = Integer.parseInt(date[4]);
		second = Integer.parseInt(date[5]);
		
		tempTiming.setYear(year);
		tempTiming.setMonth(month);
		tempTiming.setDay(day);
		tempTiming.setHour(hour);
		tempTiming.setMinute(minute);
		tempTiming.setSecond(second);
		
		LogUtil.d(TAG, "adjustTimeToLocal() - timing = " + tempTiming.toString());
		return tempTiming;
	}
	
	/**
	 * 调整时间 本地时区转成插座所在时区
	 * @param timing
	 * @return
	 */
	public static Timing adjustTimeToSocket(Timing timing,Context mcContext){
		Timing tempTiming = new Timing();
		int timmingNo = timing.getTimmingNo();			// 定时编号
		String name = timing.getName();					// 定时名字
		int value = timing.getValue();					// 定时操作开关 1开 0关 2删除定时
		int week = timing.getWeek();					// 星期
		String uid = timing.getUid();					// uid
		int offFlag = timing.getOffFlag();				// 0表示开定时 1表示关定时
		
		int year = timing.getYear();					// 年		year
		int month = timing.getMonth();					// 月		month
		int day = timing.getDay();			    		// 日		day
		int hour = timing.getHour();					// 时		hour
		int minute = timing.getMinute();				// 分		minute
		int second = timing.getSecond();				// 秒		second

		tempTiming.setTimmingNo(timmingNo);
		tempTiming.setName(name);
		tempTiming.setValue(value);
		tempTiming.setWeek(week);
		tempTiming.setUid(uid);
		tempTiming.setOffFlag(offFlag);
		
		String oldDate = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		// The parse is the same dateStrToMillisecond used in adjustTimeToBeijing; only the
		// formatter differs.
		long oldMillis = DateUtil.dateStrToMillisecond(oldDate);
		// The formatter takes the Context, so the target zone comes from whatever DateUtil reads
		// through it, not from the Timing.
		String newDate = DateUtil.millisecondToSocketTime(oldMillis,mcContext);
		String date[] = newDate.split(":");
		year = Integer.parseInt(date[0]);
		month = Integer.parseInt(date[1]);
		day = Integer.parseInt(date[2]);
		hour = Integer.parseInt(date[3]);
		minute = Integer.parseInt(date[4]);
		second = Integer.parseInt(date[5]);
		
		tempTiming.setYear(year);
		tempTiming.setMonth(month);
		tempTiming.setDay(day);
		tempTiming.setHour(hour);
		tempTiming.setMinute(minute);
		tempTiming.setSecond(second);
		
		LogUtil.d(TAG, "adjustTimeToSocket() - tempTiming = " + tempTiming.toString());
		return tempTiming;
	}
	
	/**
	 * This is the reverse of adjustTimeToSocket. The fields are read as socket-zone time through
	 * socketDateStrToMillisecond and rendered as local time.
	 */
	public static Timing adjustTimeFromSocket(Timing timing,Context context){
		Timing tempTiming = new Timing();
		int timmingNo = timing.getTimmingNo();			// 定时编号
		String name = timing.getName();					// 定时名字
		int value = timing.getValue();					// 定时操作开关 1开 0关 2删除定时
		int week = timing.getWeek();					// 星期
		String uid = timing.getUid();					// uid
		int offFlag = timing.getOffFlag();				// 0表示开定时 1表示关定时
		
		int year = timing.getYear();					// 年		year
		int month = timing.getMonth();					// 月		month
		int day = timing.getDay();			    		// 日		day
		int hour = timing.getHour();					// 时		hour
		int minute = timing.getMinute();				// 分		minute
		int second = timing.getSecond();				// 秒		second

		tempTiming.setTimmingNo(timmingNo);
		tempTiming.setName(name);
		tempTiming.setValue(value);
		tempTiming.setWeek(week);
		tempTiming.setUid(uid);
		tempTiming.setOffFlag(offFlag);
		
		String oldDate = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		// Here the Context goes to the parser instead, so the socket zone is applied while the
		// fields are read.
		long oldMillis = DateUtil.socketDateStrToMillisecond(oldDate, context);
		String newDate = DateUtil.millisecondToDateStr2(oldMillis);
		String date[] = newDate.split(":");
		year = Integer.parseInt(date[0]);
		month = Integer.parseInt(date[1]);
		day = Integer.parseInt(date[2]);
		hour = Integer.parseInt(date[3]);
		minute = Integer.parseInt(date[4]);
		second = Integer.parseInt(date[5]);
		
		tempTiming.setYear(year);
		tempTiming.setMonth(month);
		tempTiming.setDay(day);
		tempTiming.setHour(hour);
		tempTiming.setMinute(minute);
		tempTiming.setSecond(second);
		
		LogUtil.d(TAG, "adjustTimeFromSocket() - timing = " + tempTiming.toString());
		return tempTiming;
	}
}
