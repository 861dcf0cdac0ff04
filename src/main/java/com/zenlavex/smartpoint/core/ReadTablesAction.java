/*
 * Reads a chosen set of tables from one outlet, identified by uid, and reports progress by
 * broadcast to a destination. read() seeds a per-table packet map, posts an 8000 ms read timeout,
 * sends one read-table command per table and schedules a lost-packet check. MyReceiver forwards
 * matching "rt" replies to proHandler, which runs on a background looper thread started by read().
 * That thread parses each reply under LOCK with ReadTableManage and also hands it mHandler.
 * mHandler then re-checks lost packets, reports a timeout, or on next-outlet or finish cancels
 * pending messages, unregisters the receiver and broadcasts completion. The fields uid,
 * destination and sockets_map are shared by the main, receiver and parsing threads, and mFinish
 * releases everything.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.TableUtil;

import java.util.HashMap;

/**
 * 目的：读取插座的表。
 * 
 */
public class ReadTablesAction {

	private String TAG = "ReadTablesAction";

	private Context context;

	/**
	 * Keyed by outlet uid, then table number, then packet index; read() clears it and stores only
	 * the current uid, so at most one outlet is tracked at a time.
	 */
	private HashMap<String, HashMap<Integer, HashMap<Integer, Integer>>> sockets_map;

	private String destination;

	private String uid;

	private MyReceiver receiver;

	/**
	 * Message codes on this handler: the lost-packet check, the read-table timeout (which also
	 * marks a read in progress), and the next-outlet and finish codes, which end the read for
	 * the current uid.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mHandler == null) {
				return;
			}
			// A destination of "-1" drops the message and clears the queued timeout and check
			// messages instead of acting on them; finish and next-outlet messages are not among
			// those cleared.
			if ("-1".equals(destination)) {
				removeAllMsg();
				return;
			} else {
				LogUtil.d(TAG, "handleMessage() - uid = " + uid);
				switch (msg.what) {
				case What.CHECK_PACKETS_LOSE_WHAT:
					LogUtil.w(TAG, "handleMessage()-检查包丢失tables_map="
							+ sockets_map.get(uid));
					// Lost packets are only re-checked while the read-table timeout is still
					// queued, so nothing is re-requested after the read has timed out.
					if (mHandler.hasMessages(What.RT_TIMEOUT_WHAT)) {
						LogUtil.d(TAG, "handleMessage() - 检查包丢失 uid = " + uid
								+ "tables_map" + sockets_map.get(uid));
						ReadTableManage.checkLosePackets(sockets_map.get(uid),
								null, mHandler, uid);
					} else { // 过了rt超时
						LogUtil.e(TAG, "handleMessage()-检查包丢失，但过了rt超时时间");
					}
					break;
				case What.RT_TIMEOUT_WHAT:
					LogUtil.e(TAG, "handleMessage()-读表超时");
					// Once this timeout message has been handled, hasMessages(RT_TIMEOUT_WHAT) is
					// false, so MyReceiver stops forwarding rt replies and any later lost-packet
					// check does nothing.
					mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					BroadcastUtil.sendBroadcast(context, What.RT_TIMEOUT_WHAT,
							Constant.READTABLE, uid, destination);
					break;
				// No break: after broadcasting the next-outlet event it falls into the finish case,
				// so the same cleanup and completion broadcast also run.
				case What.DO_NEXT_SOCKET_WHAT:
					BroadcastUtil.sendBroadcast(context,
							What.DO_NEXT_SOCKET_WHAT,
							Constant.READTABLE, uid, destination);
					// 继续执行完成处理
				case What.READ_FINISH_WHAT:
					LogUtil.d(TAG, "handleMessage()-操作下一个插座/数据同步完成");
					mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					mHandler.removeMessages(What.RT_RESEND_WHAT);
					mHandler.removeMessages(What.RT_TIMEOUT_WHAT);
					// After this the receiver gets no more replies until the next read() registers
					// it again.
					BroadcastUtil.unregisterBroadcast(receiver, context);
					BroadcastUtil.sendBroadcast(context,
							What.READ_FINISH_WHAT,
							Constant.READTABLE, uid, destination);
					break;
				}
			}
		}
	};

	/**
	 * Assigned on ProgressThread after read() returns, so it may still be null when the first
	 * reply arrives; MyReceiver drops replies in that case.
	 */
	private Handler proHandler;// 处理读表数据线程

	/**
	 * Static and shared by every instance, so read() calls and reply parsing are serialized across
	 * all ReadTablesAction objects.
	 */
	public final static String LOCK = "lock";

	public ReadTablesAction(Context context) {
		this.context = context;
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new MyReceiver();
	}

	/**
	 * 读表
	 * 
	 * @param tableNos
	 *            要读的表
	 * @param uid
	 *            要读的插座
	 * @param destination
	 *            目的地
	 */
	public void read(int[] tableNos, String uid, String destination) {
		synchronized (LOCK) {
			this.destination = destination;
			this.uid = uid;
			LogUtil.d(TAG, "read()-读取插座的uid=" + uid);
			// Unregistering first keeps repeated read() calls from registering the same receiver
			// twice.
			BroadcastUtil.unregisterBroadcast(receiver, context);
			BroadcastUtil.recBroadcast(receiver, context, Constant.readTable);
			// The previous parsing thread's looper is quit before a new one is started, so replies
			// still queued to the old handler are discarded.
			if (proHandler != null) {
				proHandler.getLooper().quit();
				proHandler = null;
			}
			new ProgressThread().start();
			int tableNo;
			HashMap<Integer, Integer> packets_map;
			HashMap<Integer, HashMap<Integer, Integer>> tables_map = new HashMap<Integer, HashMap<Integer, Integer>>();
			// Clearing drops any state left from an earlier uid before the new tables are seeded.
			if (sockets_map != null) {
				sockets_map.clear();
			} else {
				sockets_map = new HashMap<String, HashMap<Integer, HashMap<Integer, Integer>>>();
			}
			OutletVersionDao outletVersionDao = new OutletVersionDao(context);
			OutletVersion outletVersion;
			int len = tableNos.length;
			LogUtil.d(TAG, "read()-共有[" + len + "]个表要读取");
			for (int i = 0; i < len; i++) {
				tableNo = tableNos[i];
				outletVersion = outletVersionDao
						.queryOutletVerionByUidAndTableNo(uid, tableNo);
				packets_map = new HashMap<Integer, Integer>();
				// Packet 0 of each table holds the table version from OutletVersionDao, or 0 for a
				// table with no stored version.
				packets_map.put(0, outletVersion == null ? 0 : outletVersion.getTableVersion());
				tables_map.put(tableNo, packets_map);
			}

			sockets_map.put(uid, tables_map);
			// The 8000 ms timeout is posted before any request is sent, so replies that come back
			// quickly already see the read-table timeout and are accepted.
			Message rtTimeoutMsg = mHandler.obtainMessage();
			rtTimeoutMsg.what = What.RT_TIMEOUT_WHAT;
			rtTimeoutMsg.obj = uid;
			mHandler.sendMessageDelayed(rtTimeoutMsg,
					8000L);
			WifiOutletApplication wa = WifiOutletApplication.getInstance();
			int sessionId = wa.getSessionId();
			String tName;
			byte[] rtCmd;
			for (int i = 0; i < len; i++) {
				tableNo = tableNos[i];
				tName = TableUtil.getTableNameByTableNo(tableNo);
				LogUtil.i(TAG, "read()-发送读取[" + tableNo + "]-[" + tName
						+ "]表请求成功");
				// For table number 3, the stored timing rows of this uid are deleted before its
				// request is sent.
				if (tableNo == 3) {// 移除定时表
					new TimingDao(context).delAllTimmingsByUid(uid);
				}
				rtCmd = CmdUtil.getReadTableCmd(uid, sessionId,
						tableNo, 0, 0, 0);
				send(rtCmd);
			}
			// The check fires 5000 ms after the sends and the timeout 8000 ms after it was posted,
			// so the check normally sees the timeout still queued unless sending took over 3 s.
			mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			Message checkLosePackageMsg = mHandler.obtainMessage();
			checkLosePackageMsg.what = What.CHECK_PACKETS_LOSE_WHAT;
			checkLosePackageMsg.obj = uid;
			mHandler.sendMessageDelayed(checkLosePackageMsg,
					5000L);
			LogUtil.d(TAG, "read()-tables_map=" + tables_map);
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param cmd
	 */
	private void send(byte[] cmd) {
		// The IP is looked up by the current uid; on a non-zero result the command is sent once
		// more after 50 ms, and the second result is not checked.
		String ip = MinaService.outletUidToIpMap.get(uid);
		int sendRet = MinaService.send(cmd, ip);
		if (sendRet != 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			MinaService.send(cmd, ip);
		}
	}

	/**
	 * Clears the read-version codes as well as the lost-packet check and read timeout; the finish
	 * and next-outlet codes are left queued.
	 */
	private void removeAllMsg() {
		if (mHandler != null) {
			mHandler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
			mHandler.removeMessages(What.READ_VERSION_RESEND_WHAT);
			mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			mHandler.removeMessages(What.RT_TIMEOUT_WHAT);
		}
	}

	/**
	 * 退出读表业务，释放资源
	 */
	public void mFinish() {
		removeAllMsg();
		if (sockets_map != null) {
			sockets_map.clear();
		}
		if (receiver != null && context != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		if (proHandler != null) {
			proHandler.getLooper().quit();
			proHandler = null;
		}
		// With mHandler null, handleMessage returns at once for any message still delivered.
		mHandler = null;
		destination = null;
		TAG = null;
	}

	/**
	 * 接收外部广播，以判断下一步做什么操作
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "onReceive()-接收到广播");
			// A reply that arrives before ProgressThread has created proHandler is logged and
			// dropped.
			if (proHandler == null) {
				LogUtil.e(TAG, "onReceive()-proHandler为空");
				return;
			}
			byte[] buf = intent.getByteArrayExtra("receData");
			if (buf == null) {
				LogUtil.e(TAG, "onReceive()-buf为空");
				return;
			}
			// The command name and uid come from fixed byte offsets of the reply. It is forwarded
			// only if the command is "rt", the read timeout is still pending and the uid is the
			// one being read.
			String CMD = StringUtil.bytesToString(buf, 2, 4);
			String newUid = StringUtil.bytesToHexString(buf, 6, 12).trim();
			LogUtil.d(TAG, "onReceive() - newUid = " + newUid + " uid = " + uid);
			if ("rt".equals(CMD)
					&& mHandler.hasMessages(What.RT_TIMEOUT_WHAT)
					&& newUid.equals(uid)) {// 已经执行了读表命令
				LogUtil.d(TAG, "onReceive()-接收到读表数据");
				Message msg = proHandler.obtainMessage();
				msg.obj = buf;
				proHandler.sendMessage(msg);
			} else {
				LogUtil.e(TAG, "onReceive()-CMD="
						+ CMD
						+ ",是否处于rt超时时间内："
						+ mHandler.hasMessages(What.RT_TIMEOUT_WHAT));
			}
		}
	}

	/**
	 * 在单独的线程中处理读表数据
	 */
	private class ProgressThread extends Thread {
		@Override
		public void run() {
			// prepare() must come before the Handler is created so that it binds to this thread;
			// loop() then blocks until read() or mFinish quits it.
			Looper.prepare();
			proHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (proHandler == null) {
						LogUtil.e(TAG, "handleMessage()-proHandler为空");
						return;
					}
					byte[] buf = (byte[]) msg.obj;
					LogUtil.d(TAG, "handleMessage()-接收到rt数据");
					// Parsing runs off the main thread, and results go back through mHandler. It
					// holds LOCK, so read() cannot clear sockets_map while a reply is parsed.
					synchronized (LOCK) {
						ReadTableManage.progressRTData(context, mHandler, buf,
								sockets_map.get(uid));
					}
				}
			};
			Looper.loop();
		}
	}
}
