/*
 * Reconnects a list of outlets one after another and broadcasts the overall result to a
 * destination. connect() picks a path by network status. On the local network it sends a qg query
 * broadcast, then logs in with the local password. On any other connected network it marks the
 * outlet as model 2 and logs in with the remote password. Each request queues a resend and a
 * timeout message; mHandler runs each one on a new thread through handlerMsg. MyReceiver hands
 * replies to receive() on new threads. A matching reply that comes before its timeout moves on
 * through getNextSocket, which advances cUid. When none remain, the result is broadcast and
 * finish(false) is called.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.util.List;

/**
 * 目的：重连
 * 
 */
public class ReconnectAction {

	private String TAG = "ReconnectAction";

	private Context context;

	/**
	 * 当前想要重连的插座
	 */
	private String cUid;

	/**
	 * 要重连的插座
	 */
	private List<Outlet> sockets;

	private String destination;

	private WifiOutletApplication wa;

	/**
	 * 0 makes a qg timeout fall back to a remote login for the same outlet; 3 stops connect() on a
	 * network other than the local one; other values get no special handling here.
	 */
	private int type;

	private MyReceiver receiver;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mHandler == null) {
				return;
			}
			// Every message is handled on a fresh thread, so handlerMsg can run at the same time
			// as receive(), and both read and change cUid and the handler queue.
			final byte[] cmd = (byte[]) msg.obj;
			final int what = msg.what;
			new Thread() {
				@Override
				public void run() {
					handlerMsg(cmd, what);
				}
			}.start();
		}
	};

	public ReconnectAction(Context context) {
		this.context = context;
		wa = WifiOutletApplication.getInstance();
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new MyReceiver();
	}

	public void reconnect(List<Outlet> sockets, String destination, int type) {
		LogUtil.e(TAG, "reconnect()-开始重连");
		this.sockets = sockets;
		this.destination = destination;
		this.type = type;
		// Set to 1 for the length of a reconnect; finish() and each end path set it back to 0.
		wa.setReconnectType(1);
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context,
				Constant.reconnect_action);
		// The list must not be empty. cUid is set before connect() because qg(), login() and
		// send() work from cUid, not from the Outlet passed in.
		Outlet socket = sockets.get(0);
		cUid = socket.getUid();
		connect(socket);
	}

	/**
	 * 
	 * @param isRelease
	 *            是否要释放资源
	 */
	public void finish(boolean isRelease) {
		// finish(false) keeps the receiver, handler and context so reconnect() can be called
		// again; finish(true) releases them, after which the instance has no handler.
		wa.setReconnectType(0);
		remveAllMsg();
		if (sockets != null) {
			sockets.clear();
			sockets = null;
		}
		if (isRelease) {
			if (receiver != null) {
				BroadcastUtil.unregisterBroadcast(receiver, context);
				receiver = null;
			}
			mHandler = null;
			TAG = null;
			context = null;
			cUid = null;
		}
	}

	private void handlerMsg(byte[] cmd, int what) {
		switch (what) {
		// The resend codes resend qg and cl; the timeout codes are their give-up timeouts. A
		// pending timeout also marks that a reply is still expected.
		case What.QG_RESEND_WHAT:
			mHandler.removeMessages(What.QG_RESEND_WHAT);
			LogUtil.w(TAG, "handlerMsg()-重新qg");
			send(cmd, 1);
			break;
		case What.QG_TIMEOUT_WHAT:
			mHandler.removeMessages(What.QG_RESEND_WHAT);
			mHandler.removeMessages(What.QG_RESEND_WHAT);
			LogUtil.e(TAG, "handlerMsg()-qg超时");
			// With type 0, a qg timeout switches this outlet to model 2 and retries with its
			// remote password instead of moving on. It falls through to the next outlet only if
			// OutletDao has no row for the uid.
			if (type == 0) {// 全部外网登录
				SocketModel.saveModel(context, cUid,
						2);
				Outlet socket = new OutletDao(context)
						.queryOutletByUid(cUid);
				if (socket != null) {
					login(socket.getRemotePassword());
					break;
				}
			}
			Outlet nextSocket = getNextSocket();
			if (nextSocket == null) {//没有插座可以重连了
				LogUtil.e(TAG, "handlerMsg()-重连结束destination="
						+ destination);
				wa.setReconnectType(0);
				BroadcastUtil.sendBroadcast(context,
						Constant.RECONNECT_FAIL, Constant.RECONNECT,
						destination);
				finish(false);
			} else {
				LogUtil.d(TAG, "handlerMsg()-重连下一个插座socket=" + nextSocket);
				connect(nextSocket);
			}
			break;
		case What.CL_RESEND_WHAT:
			mHandler.removeMessages(What.CL_RESEND_WHAT);
			LogUtil.w(TAG, "handlerMsg()-重新cl");
			send(cmd, 2);
			break;
		case What.CL_TIMEOUT_WHAT:
			mHandler.removeMessages(What.CL_RESEND_WHAT);
			mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
			LogUtil.e(TAG, "handlerMsg()-cl超时");
			// On a cl timeout while on the local network, the outlet's model is set back to 1
			// before moving on.
			if (WifiUtil.checkNet(context) == 1) {// 本地
				SocketModel.saveModel(context, cUid,
						1);
			}
			Outlet socket = getNextSocket();
			if (socket == null) {// 没有插座可以重连了
				wa.setReconnectType(0);
				BroadcastUtil.sendBroadcast(context,
						Constant.RECONNECT_FAIL, Constant.RECONNECT,
						destination);
				finish(false);
			} else {
				LogUtil.d(TAG, "handlerMsg()-重连下一个插座socket=" + socket);
				connect(socket);
			}
			break;
		}
	}

	/**
	 * 在mina线程中处理接收到的数据
	 * 
	 * @param buf
	 */
	private void receive(byte[] buf) {
		String CMD = StringUtil.bytesToString(buf, 2, 4);
		if (CMD.equals("qg")
				) {// 查询指定插座

			// The uid sits at byte 7 in a qg reply but at byte 6 in a cl reply below.
			String uid = StringUtil.bytesToHexString(buf, 7, 12)
					.trim();
			LogUtil.d(TAG, "receive()-qg[" + uid + "]");
			// A reply counts only while its timeout is still queued and its uid is the current
			// one; late or stray replies are logged and ignored.
			if (mHandler.hasMessages(What.QG_TIMEOUT_WHAT)
					&& uid.equals(cUid)) {
				mHandler.removeMessages(What.QG_RESEND_WHAT);
				mHandler.removeMessages(What.QG_TIMEOUT_WHAT);
				Outlet socket = ProgressData.progressQuery(context,
						buf);
				if (socket == null) {
					LogUtil.e(TAG, "receive()-重连失败");
					// As after a qg timeout: the next outlet is reconnected, or the reconnect ends.
					Outlet nextSocket = getNextSocket();
					if (nextSocket == null) {
						BroadcastUtil.sendBroadcast(context,
								Constant.RECONNECT_FAIL, Constant.RECONNECT,
								destination);
						finish(false);
					} else {
						connect(nextSocket);
					}
				} else {
					// connect() saved model 1 for this outlet before qg(), so login() builds the
					// UDP login command here.
					login(socket.getLocalPassword());
				}
			} else {
				LogUtil.e(TAG, "receive()-过了qg超时时间或不是当前插座");
			}

		} else if (CMD.equals("cl")
				) { // 登录
			String uid = StringUtil.bytesToHexString(buf, 6, 12)
					.trim();
			LogUtil.d(TAG, "receive()-cl[" + uid + "]");
			if (mHandler.hasMessages(What.CL_TIMEOUT_WHAT)
					&& uid.equals(cUid)) { 
				mHandler.removeMessages(What.CL_RESEND_WHAT);
				mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
				int result = ProgressData.progressLogin(context,
						buf);
				// Any login result moves on to the next outlet; the results of earlier outlets are
				// not kept.
				Outlet socket = getNextSocket();
				if (socket == null) {
					LogUtil.d(TAG, "receive()-所有插座已重连完毕。");
					wa.setReconnectType(0);
					// The final broadcast reflects only the last outlet's login result: 1 gives
					// a failure, 8 offline, anything else success.
					int reconnectResult = Constant.RECONNECT_SUCCESS;
					if (result == 1) {
						reconnectResult = Constant.RECONNECT_FAIL;
					} else if (result == 8) {
						reconnectResult = Constant.RECONNECT_OFFLINE;
					}
					BroadcastUtil.sendBroadcast(context, reconnectResult,
							Constant.RECONNECT, destination);
					LogUtil.d(TAG, "receive()-广播通知[" + destination + "]重连结果["
							+ reconnectResult + "]。");
					finish(false);
				} else {
					LogUtil.d(TAG, "receive()-重连下一个插座socket=" + socket);
					connect(socket);
				}
			} else {
				LogUtil.e(TAG, "receive()-过了cl超时时间或不是当前插座");
			}
		}
	}

	/**
	 * 连接
	 * 
	 * @param socket
	 */
	private void connect(Outlet socket) {
		// With no network, only a toast is posted and no request or timeout message is queued for
		// this outlet.
		int netStatus = WifiUtil.checkNet(context);
		if (netStatus == -1) {// 没有连接网络
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtil
								.showToast(context, R.string.net_not_connect);
					}
				});
			}
			LogUtil.e(TAG, "connect()-没有连接网络");
		} else if (netStatus == 1) {// 本地
			SocketModel.saveModel(context, cUid,
					1);
			qg();
		} else {// 外网
			// Type 3 needs the local network; on another network it returns here without sending
			// anything.
			if (type == 3) {
				LogUtil.e(TAG, "connect()-没有连接wifi，不能进行本地操作");
				return;
			}
			SocketModel.saveModel(context, cUid,
					2);
			login(socket.getRemotePassword());
		}
	}

	/**
	 * 查询指定插座
	 */
	private void qg() {
		// Earlier qg messages are removed so only one resend and timeout pair is pending. The
		// resend fires once, and handlerMsg sends again without queuing another resend.
		mHandler.removeMessages(What.QG_RESEND_WHAT);
		mHandler.removeMessages(What.QG_TIMEOUT_WHAT);
		byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(cUid);
		Message msg = mHandler.obtainMessage();
		msg.what = What.QG_RESEND_WHAT;
		msg.obj = qgCmd;
		mHandler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
		mHandler.sendEmptyMessageDelayed(What.QG_TIMEOUT_WHAT,
				DelayTime.TIMEOUT_UDP_TIME);
		send(qgCmd, 1);
	}

	/**
	 * 登录插座
	 * 
	 * @param password
	 */
	private void login(String password) {
		mHandler.removeMessages(What.CL_RESEND_WHAT);
		mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
		byte[] loginCmd;
		int resend = DelayTime.RESEND_UDP_TIME;
		int timeOut = DelayTime.TIMEOUT_UDP_TIME;
		// Model 1 sends the UDP login command with UDP resend and timeout delays; any other model
		// sends the TCP command with TCP delays.
		if (SocketModel.getModel(context, cUid) == 1) {
			loginCmd = CmdUtil.getUdpLoginCmd(cUid, password);
		} else {
			loginCmd = CmdUtil.getTcpLoginCmd(cUid, password);
			resend = DelayTime.RESEND_TCP_TIME;
			timeOut = DelayTime.TIMEOUT_TCP_TIME;
		}

		Message msg = mHandler.obtainMessage();
		msg.what = What.CL_RESEND_WHAT;
		msg.obj = loginCmd;
		mHandler.sendMessageDelayed(msg, resend);
		mHandler.sendEmptyMessageDelayed(What.CL_TIMEOUT_WHAT, timeOut);
		send(loginCmd, 2);
	}

	/**
	 * 发送数据
	 * 
	 * @param type
	 * 
	 */
	private void send(byte[] cmd, int type) {
		// Type 1 sends the command as a broadcast; type 2 sends it to the outlet's mapped IP, or
		// to tcpHost under model 2. Either way a non-zero result gets one retry after 50 ms.
		switch (type) {
		case 1:
			int broadcastRet = MinaService.sendBroadcast(cmd);
			if (broadcastRet != 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				MinaService.sendBroadcast(cmd);
			}
			break;
		case 2:
			String ip = MinaService.outletUidToIpMap.get(cUid);
			if (SocketModel.getModel(context, cUid) == 2) {
				ip = MinaService.tcpHost;
			}
			int sendRet = MinaService.send(cmd, ip);
			if (sendRet != 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				MinaService.send(cmd, ip);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the outlet after cUid in the list and makes it the new cUid. For [A, B, C], a cUid
	 * of B returns C and sets cUid to C; a cUid of C, or one not in the list, returns null. A null
	 * result also clears isNetChangeReconnect and unregisters the receiver.
	 */
	private Outlet getNextSocket() {
		Outlet socket;
		boolean isEqual = false;
		Outlet nextSocket = null;
		if (sockets != null) {
			int size = sockets.size();
			for (int i = 0; i < size; i++) {
				socket = sockets.get(i);
				if (isEqual) {
					String nextUid = socket.getUid();
					cUid = nextUid;
					nextSocket = socket;
					break;
				}
				if (socket.getUid().equals(cUid)) {
					isEqual = true;
				}
			}
		}
		if (nextSocket == null) {
			MinaService.isNetChangeReconnect = false;
			BroadcastUtil.unregisterBroadcast(receiver, context);
		}
		return nextSocket;
	}

	private void remveAllMsg() {
		if (mHandler != null) {
			mHandler.removeMessages(What.QG_RESEND_WHAT);
			mHandler.removeMessages(What.QG_TIMEOUT_WHAT);
			mHandler.removeMessages(What.CL_RESEND_WHAT);
			mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
		}
	}

	/**
	 * 接收外部广播，以判断下一步做什么操作
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "onReceive()-接收到广播");
			final int flag = intent.getIntExtra("flag", -1);
			final byte[] receData = intent.getByteArrayExtra("receData");
			// Only broadcasts with flag 255 and a data payload are processed, each on its own
			// thread.
			if (flag == 255
					&& receData != null) {
				new Thread() {
					@Override
					public void run() {
						receive(receData);
					}
				}.start();
			}
		}
	}
}
