/*
 * Int codes grouped mostly as resend and timeout pairs, followed by response codes at 252 to 257.
 * Every value differs from every other value in this class, and 12 and 13 are unused.
 */
package com.zenlavex.smartpoint.constants;

public class What {
	//重发，time_out
	public static final int QA_RESEND_WHAT = 1;
	public static final int QA_TIMEOUT_WHAT = 2;
	public static final int QG_RESEND_WHAT = 3;
	public static final int QG_TIMEOUT_WHAT = 4;
	public static final int CL_RESEND_WHAT = 5;
	public static final int CL_TIMEOUT_WHAT = 6;
	public static final int READ_VERSION_RESEND_WHAT = 7;
	public static final int READ_VERSION_TIMEOUT_WHAT = 8;
	public static final int CHECK_PACKETS_LOSE_WHAT = 9;	
	public static final int RT_RESEND_WHAT = 10;
	public static final int RT_TIMEOUT_WHAT = 11;
	public static final int ALL_OUTLETS_RETURN_VERION_WHAT = 14;	
	public static final int CD_RESEND_WHAT = 15;
	public static final int CD_TIMEOUT_WHAT = 16;
	public static final int CS_RESEND_WHAT = 17;
	public static final int CS_TIMEOUT_WHAT = 18;	
	public static final int QUERY_COUNTDOWN_REQUERY_WHAT = 19;
	public static final int QUERY_COUNTDOWN_TIMEOUT_WHAT = 20;
	public static final int TM_RESEND_WHAT = 21;
	public static final int TM_TIMEOUT_WHAT = 22;
	public static final int DC_RESEND_WHAT = 23;
	public static final int DC_TIMEOUT_WHAT = 24;
	public static final int CLOCK_SYNCHRONIZATION_WHAT = 25;
	public static final int REFRESH = 26;
	public static final int MP_RESEND_WHAT = 27;
	public static final int MP_TIMEOUT_WHAT = 28;
	/**
	 * This RECONNECT is 29, while Constant.RECONNECT is 258, so the class prefix decides which
	 * value a reference gets.
	 */
	public static final int RECONNECT = 29;
	public static final int SHOW_COUNTDOWN = 30;
	//mina响应
	public static final int ENTER_APP = 256;//进入app后
	public static final int NET_NOT_CONNECTED = 257;//mina登录失败
	public static final int NET_CHANGED_WHAT = 252;//网络改变
	public static final int DO_NEXT_SOCKET_WHAT = 253;
	public static final int READ_NEXT_OUTLET_WHAT = 254;
	public static final int READ_FINISH_WHAT = 255;
}
