/*
 * Delay constants kept apart from Constant; each TCP value exceeds its UDP counterpart, for
 * example a timeout of 5000 against 2500 and a resend of 3000 against 1500.
 */
package com.zenlavex.smartpoint.constants;

public class DelayTime {
	public static final int RECONNECT_TIME = 10000;//重连设备的时间

	public static final int TIMEOUT_TCP_TIME = 5000;
	public static final int TIMEOUT_UDP_TIME = 2500;

	public static final int RESEND_TCP_TIME = 3000;
	public static final int RESEND_UDP_TIME = 1500;

	public static final int READ_TABLES_TIMEOUT_TCP = 8000;// 读取table超时  tcp
	public static final int READ_TABLES_TIMEOUT_UDP = 5000;// 读取table超时  udp

	public final static int QUERY_ALL_COUNTDOWNS_RESEND_TIMEOUT = 5000;
	public final static int QUERY_ALL_COUNTDOWNS_RESEND_TIME = 3000;

}
