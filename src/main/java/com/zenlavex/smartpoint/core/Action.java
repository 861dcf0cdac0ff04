/*
 * Sends outlet commands through MinaService, each call on a new background thread so the caller
 * returns at once: query all, query one, login, on/off control, table read and countdown queries.
 * Most methods follow one pattern: clear any pending resend message on the caller's Handler, arm
 * resend and timeout messages keyed by What codes when isFirst is set, send, and on a nonzero send
 * result retry once after 50 ms. Where a model argument is 1 the UDP delays are used, and any
 * other value picks the TCP ones.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.CmdUtil;

import java.util.List;
import java.util.Map;

public class Action {

	/**
	 * Log tag, used only by the countdown query.
	 */
	private final String TAG = Action.class.getSimpleName();

	/**
	 * Each query runs on its own thread; handler messages are the only result, and what they
	 * signal depends on how the caller's handler treats the What codes it is sent.
	 */
	public void queryAllSockets(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// Broadcasts the query three times, one second apart, and arms the qa timeout for 2500
				// ms. That fires before the third round, which is sent at about 2000 ms.
				byte[] qaCmd = CmdUtil.getQueryAllOutletBrodcastCmd();
				// Clearing first leaves one pending qa timeout even when calls overlap.
				handler.removeMessages(What.QA_TIMEOUT_WHAT);
				handler.sendEmptyMessageDelayed(What.QA_TIMEOUT_WHAT,
						DelayTime.TIMEOUT_UDP_TIME);
				for (int i = 0; i < 3; i++) {
					int sendRet = MinaService.sendBroadcast(qaCmd);
					// A nonzero return counts as a failed send; the single retry's result is
					// ignored.
					if (sendRet != 0) {
						try {
							sleep(50);
						} catch (InterruptedException e) {
						}
						MinaService.sendBroadcast(qaCmd);
					}
					// An interrupted sleep is swallowed, so the loop still runs all three rounds.
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	/**
	 * Asks for one outlet by uid. The command goes out as a broadcast, so no ip is needed.
	 */
	public void queryAssignSocket(final Handler handler, final String uid,
			final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				handler.removeMessages(What.QG_RESEND_WHAT);
				// Only the first call arms both delayed messages; later calls clear the qg resend, so
				// the qg timeout stays the one outer deadline.
				if (isFirst) {
					handler.sendEmptyMessageDelayed(
							What.QG_RESEND_WHAT, DelayTime.RESEND_UDP_TIME);
					handler.removeMessages(What.QG_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(
							What.QG_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
				}
				byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(uid);
				int sendRet = MinaService.sendBroadcast(qgCmd);
				if (sendRet != 0) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
					}
					MinaService.sendBroadcast(qgCmd);
				}
			}
		}.start();
	}

	/**
	 * isLocal picks the UDP or TCP login command, while model picks the delays, so the two can be
	 * mixed; either command is sent to ip.
	 */
	public void login(final Handler handler, final String uid,
			final String password, final String ip, final int model,
			final boolean isFirst, final boolean isLocal) {
		new Thread() {
			@Override
			public void run() {
				// Runs even when isFirst is false, so a repeat call cancels the pending resend
				// without arming a new one.
				handler.removeMessages(What.CL_RESEND_WHAT);
				if (isFirst) {
					handler.sendEmptyMessageDelayed(What.CL_RESEND_WHAT,
							model == 1 ? DelayTime.RESEND_UDP_TIME : DelayTime.RESEND_TCP_TIME);
					handler.removeMessages(What.CL_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.CL_TIMEOUT_WHAT,
							model == 1 ? DelayTime.TIMEOUT_UDP_TIME : DelayTime.TIMEOUT_TCP_TIME);
				}

				byte[] clCmd;
				if (isLocal) {
					clCmd = CmdUtil.getUdpLoginCmd(uid, password);
				} else {
					clCmd = CmdUtil.getTcpLoginCmd(uid, password);
				}
				int sendRet = MinaService.send(clCmd, ip);
				if (sendRet != 0) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
					}
					MinaService.send(clCmd, ip);
				}
			}
		}.start();
	}

	/**
	 * Switches an outlet; value and sessionId go into the command built by
	 * CmdUtil.getCtrlOutletOnOffCmd.
	 */
	public void controlSocket(final Handler handler, final String uid,
			final String ip, final int value, final int model,
			final int sessionId, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				handler.removeMessages(What.DC_RESEND_WHAT);
				if (isFirst) {
					handler.sendEmptyMessageDelayed(What.DC_RESEND_WHAT,
							model == 1 ? DelayTime.RESEND_UDP_TIME : DelayTime.RESEND_TCP_TIME);
					handler.removeMessages(What.DC_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.DC_TIMEOUT_WHAT,
							model == 1 ? DelayTime.TIMEOUT_UDP_TIME : DelayTime.TIMEOUT_TCP_TIME);
				}
				byte[] dcCmd = CmdUtil.getCtrlOutletOnOffCmd(uid, value,
						sessionId);
				int sendRet = MinaService.send(dcCmd, ip);
				if (sendRet != 0) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
					}
					MinaService.send(dcCmd, ip);
				}
			}
		}.start();
	}

	/**
	 * The read position is set by tableNo, tableVersion, operateType and packetNo, which are
	 * passed unchanged to CmdUtil.getReadTableCmd.
	 */
	public void readTable(final Handler handler, final String uid,
			final String ip, final int sessionId, final int tableNo,
			final int tableVersion, final int operateType, final int packetNo,
			final int model, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				// Unlike the other methods, the command is sent before the messages are rearmed,
				// so the rt resend delay counts from after the send.
				byte[] rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
						tableVersion, operateType, packetNo);
				int sendRet = MinaService.send(rtCmd, ip);
				if (sendRet != 0) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
					}
					MinaService.send(rtCmd, ip);
				}
				handler.removeMessages(What.RT_RESEND_WHAT);
				if (isFirst) {
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.RT_RESEND_WHAT,
							model == 1 ? DelayTime.RESEND_UDP_TIME : DelayTime.RESEND_TCP_TIME);
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.RT_TIMEOUT_WHAT,
							model == 1 ? DelayTime.TIMEOUT_UDP_TIME : DelayTime.TIMEOUT_TCP_TIME);
				}
			}
		}.start();
	}

	/**
	 * Queries the countdown of each listed outlet, skipping those whose status in
	 * countdownUidToStatusMap is 1. For example, a uid with status 0 or no entry is queried, and
	 * one with status 1 is not. That map must be non-null whenever the list has entries.
	 */
	public void queryAllSocketsCountdowns(final Context context,
			final Handler handler, final List<Countdown> countdowns_list,
			final Map<String, Integer> countdownUidToStatusMap,
			final int sessionId, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				// A null or empty list sends nothing and cancels both countdown messages.
				if (null != countdowns_list && countdowns_list.size() != 0) {
					handler.removeMessages(What.CD_RESEND_WHAT);
					if (isFirst) {
						Log.e(TAG, "开始查询所有插座的倒计时");
						handler.removeMessages(What.CD_TIMEOUT_WHAT);
						// 防多线程调用第二次、以及首次发命令是否可供查询的延时处理
						handler.sendEmptyMessageDelayed(
								What.CD_RESEND_WHAT,
								DelayTime.QUERY_ALL_COUNTDOWNS_RESEND_TIME);
						handler.sendEmptyMessageDelayed(
								What.CD_TIMEOUT_WHAT,
								DelayTime.QUERY_ALL_COUNTDOWNS_RESEND_TIMEOUT);
					}
					Map<String, String> map = MinaService.outletUidToIpMap;
					for (Countdown countdown : countdowns_list) {
						String uid = countdown.getUid();
						if (countdownUidToStatusMap.containsKey(uid)) {
							int status = countdownUidToStatusMap.get(uid);
							// 查询转态到服务器了，无需再查询
							if (status == 1) {
								continue;
							}
						}
						// 如果是TCP的话，不去查询局域网的IP地址
						String ip = map.get(uid);
						// For an outlet in model 2 the LAN address from outletUidToIpMap is
						// replaced by MinaService.tcpHost.
						if (SocketModel.getModel(context, uid) == 2) {
							ip = MinaService.tcpHost;
						}
						byte[] cmd = CmdUtil.getCoutdownCmd(uid, 1, -1, 0,
								sessionId);
						int sendRet = MinaService.send(cmd, ip);
						if (sendRet != 0) {
							try {
								sleep(50);
							} catch (InterruptedException e) {
							}
							MinaService.send(cmd, ip);
						}
					}
				} else {
					// Cancelling here keeps stale resend or timeout messages from firing once
					// there is nothing left to query.
					handler.removeMessages(What.CD_RESEND_WHAT);
					handler.removeMessages(What.CD_TIMEOUT_WHAT);
				}
			}

		}.start();

	}

}
