package com.zenlavex.smartpoint.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.CmdUtil;

import java.util.List;
import java.util.Map;

public class Action {

	private final String TAG = Action.class.getSimpleName();

	/**
	 * Each query runs on its own thread; handler messages are the only result, and what they
	 * signal depends on how the caller's handler treats codes 2-24.
	 */
	public void queryAllSockets(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				// Broadcasts the query three times, one second apart, and arms message 2 for 2500
				// ms. That fires before the third round, which is sent at about 2000 ms.
				byte[] qaCmd = CmdUtil.getQueryAllOutletBrodcastCmd();
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2,
						2500);
				for (int i = 0; i < 3; i++) {
					int sendRet = MinaService.sendBroadcast(qaCmd);
					// A nonzero return from the send is retried once after 50 ms, and the result
					// of that retry is not checked. The same pattern recurs in every method below.
					if (sendRet != 0) {
						try {
							sleep(50);
						} catch (InterruptedException e) {
						}
						MinaService.sendBroadcast(qaCmd);
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	public void queryAssignSocket(final Handler handler, final String uid,
			final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				handler.removeMessages(3);
				// Only the first call arms both delayed messages; later calls clear message 3, so
				// message 4 stays the one outer deadline.
				if (isFirst) {
					handler.sendEmptyMessageDelayed(
							3, 1500);
					handler.removeMessages(4);
					handler.sendEmptyMessageDelayed(
							4, 2500);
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

	public void login(final Handler handler, final String uid,
			final String password, final String ip, final int model,
			final boolean isFirst, final boolean isLocal) {
		new Thread() {
			@Override
			public void run() {
				handler.removeMessages(5);
				if (isFirst) {
					// Model 1 gets the short 1500/2500 ms windows; any other model gets 3000/5000
					// ms.
					handler.sendEmptyMessageDelayed(5,
							model == 1 ? 1500 : 3000);
					handler.removeMessages(6);
					handler.sendEmptyMessageDelayed(6,
							model == 1 ? 2500 : 5000);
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

	public void controlSocket(final Handler handler, final String uid,
			final String ip, final int value, final int model,
			final int sessionId, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				handler.removeMessages(23);
				if (isFirst) {
					handler.sendEmptyMessageDelayed(23,
							model == 1 ? 1500 : 3000);
					handler.removeMessages(24);
					handler.sendEmptyMessageDelayed(24,
							model == 1 ? 2500 : 5000);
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

	public void readTable(final Handler handler, final String uid,
			final String ip, final int sessionId, final int tableNo,
			final int tableVersion, final int operateType, final int packetNo,
			final int model, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				// Unlike the other methods, the command is sent before the messages are rearmed,
				// so message 10's delay counts from after the send.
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
				handler.removeMessages(10);
				if (isFirst) {
					handler.removeMessages(11);
					handler.sendEmptyMessageDelayed(10,
							model == 1 ? 1500 : 3000);
					handler.removeMessages(11);
					handler.sendEmptyMessageDelayed(11,
							model == 1 ? 2500 : 5000);
				}
			}
		}.start();
	}

	public void queryAllSocketsCountdowns(final Context context,
			final Handler handler, final List<Countdown> countdowns_list,
			final Map<String, Integer> countdownUidToStatusMap,
			final int sessionId, final boolean isFirst) {
		new Thread() {
			@Override
			public void run() {
				// With a null or empty list nothing is sent and both pending messages are cleared.
				if (null != countdowns_list && countdowns_list.size() != 0) {
					handler.removeMessages(15);
					if (isFirst) {
						Log.e(TAG, "开始查询所有插座的倒计时");
						handler.removeMessages(16);
						// 防多线程调用第二次、以及首次发命令是否可供查询的延时处理
						handler.sendEmptyMessageDelayed(
								15,
								3000);
						handler.sendEmptyMessageDelayed(
								16,
								5000);
					}
					Map<String, String> map = MinaService.outletUidToIpMap;
					for (Countdown countdown : countdowns_list) {
						String uid = countdown.getUid();
						// A uid whose status is 1 is skipped; a uid missing from the map is always
						// queried.
						if (countdownUidToStatusMap.containsKey(uid)) {
							int status = countdownUidToStatusMap.get(uid);
							// 查询转态到服务器了，无需再查询
							if (status == 1) {
								continue;
							}
						}
						// 如果是TCP的话，不去查询局域网的IP地址
						String ip = map.get(uid);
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
					handler.removeMessages(15);
					handler.removeMessages(16);
				}
			}

		}.start();

	}

}
