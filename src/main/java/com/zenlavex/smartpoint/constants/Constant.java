/*
 * Shared app-wide values: debug and feature flags, UDP and TCP timer lengths, int message and
 * status codes, activity and service codes, and the action strings those codes map to.
 * getCurrentActivityAction turns an activity or service code into its action string. Several
 * fields are public static but not final, so any caller can change them and later reads see the
 * new value.
 */
package com.zenlavex.smartpoint.constants;

import android.util.Log;

public class Constant {
	/**
	 * isDebug and isSaveWifoPwd are not final, so both can be switched at run time, while
	 * SyncClockEnable and MTEST are compile-time constants.
	 */
	public static boolean isDebug = true;                          //true打开日志功能，false关闭日志功能
	public static final boolean SyncClockEnable = true;//true启用同步时钟，false不启用同步时钟
	public static boolean isSaveWifoPwd = false;//是否保存WIFI密码
	public static final boolean MTEST = true;
	//UDP协议
	public static final int LOGINTIME_UDP = 2000;//udp login
	/**
	 * Each UDP timeout is larger than the interval just before it, for example 3000 for login
	 * against 2000.
	 */
	public static final int LOGINTIMEOUT_UDP = 3000;//udp login
	public static final int TABLEOPERATIONTIME_UDP = 1000;//udp 各种定时器
	public static final int TABLEOPERATIONTIMEOUT_UDP = 2000;//udp 各种定时器
	public static final int TIMEOUT_TIME_UDP = 3000;// udp timeout
	public static final int RESENT_TIME_UDP = 2000;// udp 重发 time
	public static final int CHECKPACKETSTIME_UDP = 2000;// udp 查遗漏的数据包
	public static final int QUERYOUTLETTIME = 2000;// udp 查询设备

	//TCP协议
	public static final int LOGINTIME_TCP = 3000;// tcp 登录时间
	/**
	 * The TCP values exceed their UDP counterparts: 3000 and 5000 for login here, against 2000 and
	 * 3000 for UDP.
	 */
	public static final int LOGINTIMEOUT_TCP = 5000;// tcp 登录的超时
	public static final int TABLEOPERATIONTIME_TCP = 3000;// tcp 各种操作时间
	public static final int TABLEOPERATIONTIMEOUT_TCP = 5000;// tcp 各种操作时间
	public static final int TIMEOUT_TIME_TCP = 5000;// tcp timeout
	public static final int RESENT_TIME_TCP = 3000;// tcp 重发 time
	public static final int CHECKPACKETSTIME_TCP = 4000;// tcp 查遗漏的数据包

	//连接服务器超时
	public static final int TCPCONNECTSERVICETIME = 3000;// tcp 连接服务器时间
	public static final int TCPCONNECTSERVERTIMEOUT = 6000;// tcp 连接服务器的超时

	//读取table
	public static final int READTABLETIMEOUT_TCP = 8000;//tcp读取table超时
	/**
	 * These repeat DelayTime.READ_TABLES_TIMEOUT_TCP and _UDP, 8000 and 5000, but are declared
	 * separately, so editing one pair leaves the other unchanged.
	 */
	public static final int READTABLETIMEOUT_UDP = 5000;//udp读取table超时

	//查询插座时间
	public static final int QUERYOUTLETTIMEOUT = 3000;// udp 查询设备 超时

	/**
	 * The message codes 10 to 18 and 20 to 22 are distinct from each other, but OFFLINE and
	 * READTABLE below reuse 12 and 13.
	 */
	public static final int QUERYOUTLETTIMEOUTMSG = 11;//查询插座超时
	public static final int LOGINMSG = 12;//登录次数
	public static final int LOGINTIMEOUTMSG = 13;// 超时
	public static final int REREAD_TABLE_MSG = 14;// 重复读取table次数
	public static final int READ_TABLES_TIMEOUT_MSG = 15;// 读取table超时
	public static final int TCPCONNECTSERVERMSG = 16;// TCP连接服务器次数
	public static final int TCPCONNECTSERVERTIMEOUTMSG = 17;// TCP连接服务器超时次数
	public static final int CHECK_PACKETS_LOSE_MSG = 18;// 有没丢包

	//重发
	public static final int RESENT_MSG = 20;// 重发
	public static final int QUERYOUTLETMSG = 10;// 查询插座
	public static final int TIMEOUT_MSG = 21;// 超时
	public static final int READ_VERSION_TABLE_TIMEOUT_MSG = 22;// 插座版本号

	/**
	 * These equal LOGINMSG and LOGINTIMEOUTMSG, so passing either of those to
	 * getCurrentActivityAction returns offline or readTable.
	 */
	public static final int OFFLINE = 12;// 下线
	public static final int READTABLE = 13;// 读取table

	//远程操作
	public static long REFRESH_COUNTDOWN_TIME = System.currentTimeMillis() / 1000;//倒计时刷新时间
	/**
	 * Equals 70 years of 365 days plus 17 leap days, which is 25567 days; 25567 × 86400 seconds =
	 * 2208988800.
	 */
	public final static long ADD_SYNC_CLOCK = 2208988800L;//1900到1970时间差

	public static final int COUNTDOWN_TRIGGERING = 1003;//正计时，正在触发
	public static final int COUNTDOWN_NORMAL = 1004;//未计时，正常状态
	public static final long TIMING_MAX = 10;

	//连接状态
	public static final int CONNECTION_SUCCESS = 100;
	public static final int CONNECTION_FAILURE = 101;
	public static final int CONNECTION_TIMEOUT = 102;


	//重新连接结果
	public static final int RECONNECT_SUCCESS = 1000;
	public static final int RECONNECT_FAIL = 1001;
	public static final int RECONNECT_OFFLINE = 1002;


	//Activity
	public static final int LOADACTIVITY = 1;
	public static final int DEVICEACTIVITY = 2;//设备列表
	public static final int POWERACTIVITY = 3;//测量设备电量
	public static final int TIMMINGACTIVITY = 4;
	public static final int MOREACTIVITY = 5;
	public static final int BASEACTIVITY = 6;
	public static final int SMARTCONFIGACTIVITY = 7;
	public static final int SYNCCLOCK = 8;//同步时钟
	public static final int MODIFYDEVICEACTIVITY = 9;
	public static final int COUNTDOWNACTIVITY = 10;
	public static final int CD_ACTION = 11;
	public static final int TIMEZONEACTIVITY = 14;

//service
	public static final int MINASERVICE = 255;
	public static final int MINA = 254;
	public static final int LOGIN = 256;//登陆
	public static final int SEARCH = 257;//查询
	public static final int RECONNECT = 258;//重连
	public static final int CONNECTSERVERSUCCESS = 19;//Mina连接服务器成功


	//Activity
	public static String loadAction = "LoadActivity";
	public static String deviceAction = "DeviceActivity";
	public static String powerAction = "PowerActivity";
	public static String timmingAction = "TimmingActivity";
	public static String moreAction = "MoreActivity";
	public static String baseAction = "BaseActivity";
	public static String config_action = "SmartConfigActivity";
	public static String timezone_action = "TimeZoneActivity";
	//Service
	public static String service_action = "com.zenlavex.service";
	public static String mina_action = "MinaService";
	public static String login_action = "Login";
	public static String sync_clock_action = "SyncClock";
	public static String search_action = "Search";
	public static String reconnect_action = "Reconnect";
	public static String modifydevice_action = "ModifyDeviceActivity";
	public static String countdown_action = "CountDownActivity";

	public static String cd_action = "CountDownAction";//倒计时

	public static String offline = "offline";
	public static String readTable = "readTable";

	/**
	 * Holds the same text as timezone_action; getCurrentActivityAction returns this field for
	 * TIMEZONEACTIVITY.
	 */
	public static String timeZoneActivity = "TimeZoneActivity";

	/**
	 * Compares the code against each known code in turn and returns the matching action string;
	 * for example, 2 gives DeviceActivity, 254 gives MinaService and 255 gives service_action. Any
	 * other code, such as 15, is logged and yields null, so callers need to handle a null result.
	 */
	public static String getCurrentActivityAction(int currentActivity) {
		String ret = null;
		if (currentActivity == LOADACTIVITY) {
			ret = loadAction;
		} else if (currentActivity == DEVICEACTIVITY) {
			ret = Constant.deviceAction;
		} else if (currentActivity == POWERACTIVITY) {
			ret = Constant.powerAction;
		} else if (currentActivity == TIMMINGACTIVITY) {
			ret = Constant.timmingAction;
		} else if (currentActivity == MOREACTIVITY) {
			ret = Constant.moreAction;
		} else if (currentActivity == MINASERVICE) {
			ret = Constant.service_action;
		} else if (currentActivity == BASEACTIVITY) {
			ret = Constant.baseAction;
		} else if (currentActivity == SMARTCONFIGACTIVITY) {
			ret = Constant.config_action;
		} else if (currentActivity == MINA) {
			ret = Constant.mina_action;
		} else if (currentActivity == LOGIN) {
			ret = Constant.login_action;
		} else if (currentActivity == SYNCCLOCK) {
			ret = Constant.sync_clock_action;
		} else if (currentActivity == SEARCH) {
			ret = Constant.search_action;
		} else if (currentActivity == RECONNECT) {
			ret = Constant.reconnect_action;
		} else if (currentActivity == MODIFYDEVICEACTIVITY) {
			ret = Constant.modifydevice_action;
		} else if (currentActivity == COUNTDOWNACTIVITY) {
			ret = Constant.countdown_action;
		} else if (currentActivity == CD_ACTION) {
			ret = Constant.cd_action;
		} else if (currentActivity == OFFLINE) {
			ret = offline;
		} else if (currentActivity == Constant.READTABLE) {
			ret = readTable;
		} else if (currentActivity == TIMEZONEACTIVITY) {
			ret = timeZoneActivity;
		} else {
			Log.e("getCurrentActivityAction()", "找不到currentActivity=" + currentActivity);
		}
		return ret;
	}
}
