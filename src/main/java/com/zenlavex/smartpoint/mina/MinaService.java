/*
 * Runs a background Android service that owns one UDP socket, bound to udpPort, which is used to
 * send commands and is handed to ReceiveThread to receive replies. The static send, udpSend and
 * sendBroadcast methods route a command to a device's LAN address, to tcpHost or to the broadcast
 * address, all through that one socket. A LOGIN local broadcast starts HeartbeetThread, which
 * begins a heartbeat round every 30 seconds. The main-thread handler's delayed resend and timeout
 * messages, MinaReceiver's reply handling and hbNextSocket or clNextSocket then walk outlets_list
 * one outlet at a time through the shared static hbUid. NetReceiver debounces connectivity changes
 * into NET_CHANGED_WHAT, which reconnects all outlets and sets isNetChange so login replies
 * continue with query-then-login instead of heartbeats.
 */
package com.zenlavex.smartpoint.mina;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.ProgressData;
import com.zenlavex.smartpoint.core.ReconnectAction;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Socket服务和后台线程发心跳包
 */
public class MinaService extends Service {
	public static final String TAG = "MinaService";
	/**
	 * UDP Socket发送和接收的socket对象
	 */
	private static DatagramSocket server;

	// 这个映射最主要的作用在于，下次发送指令时，知道目标设备的局域网ip是什么
	public static Map<String, String> outletUidToIpMap = new HashMap<String, String>();

	/**
	 * 远程IP
	 */
	public static String tcpHost = System.getProperty("smartpoint.server", "203.0.113.10");
	/**
	 * 远程端口
	 */
	public static int tcpPort = 10001;

	/**
	 * 远程IP
	 */
	public static String udpHost = "";
	/**
	 * UDP端口
	 */
	public static int udpPort = 10000;

	/**
	 * 标识当前使用的Socket类型：UDP标识 UDP，TCP 标识TCP
	 */
	private static SocketType socketType = SocketType.UDP;

	/**
	 * Aliases the service itself so inner receivers, the handler and anonymous threads can pass it
	 * to DAOs, SocketModel and LocalBroadcastManager.
	 */
	public Context context = this;

	/**
	 * Listens on Constant.mina_action; intents carrying a "receData" byte array are device
	 * replies, and intents without one are control requests told apart by their "flag" extra.
	 */
	private MinaReceiver receiver;

	private WifiOutletApplication wa;

	/** 心跳包重发标识 */
	private static final int HB_RESEND_WHAT = 300;

	/**
	 * 心跳包超时标识
	 */
	private static final int HB_TIMEOUT_WHAT = HB_RESEND_WHAT + 1;

	/** 预查询指定插座重发标识 */
	private static final int QG_RESEND_WHAT = HB_TIMEOUT_WHAT + 1;

	/**
	 * 预查询指定插座超时标识
	 */
	private static final int QG_TIMEOUT_WHAT = QG_RESEND_WHAT + 1;

	/** 发送登陆指令重发标识 */
	private static final int CL_RESEND_WHAT = QG_TIMEOUT_WHAT + 1;

	/**
	 * 发送登陆指令超时标识
	 */
	private static final int CL_TIMEOUT_WHAT = CL_RESEND_WHAT + 1;

	/**
	 * Registered by each HeartbeetThread constructor for connectivity changes, and unregistered in
	 * onDestroy or on an exit request.
	 */
	private NetReceiver netReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, "onCreate()-start");
		// Set before any socket or lookup is made, so host names resolved in udpSend prefer IPv4
		// addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");

		try {
			// The socket is created unbound so that address reuse can be enabled before bind,
			// which is required for setReuseAddress to take effect; exceptions are only printed,
			// so the receive thread below is started either way.
			server = new DatagramSocket(null);
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(udpPort));
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Replies are read from the same socket that sends commands, so they arrive on the port
		// the devices were addressed from.
		ReceiveThread receiveThread = new ReceiveThread(context, server);
		receiveThread.start();

		wa = WifiOutletApplication.getInstance();

		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}

		receiver = new MinaReceiver();
		// Must exist before the handler's timeout or network-change paths run, since both call
		// reconnect on it without a null check.
		BroadcastUtil.recBroadcast(receiver, this, Constant.mina_action);
		reconnectAction = new ReconnectAction(context);

		LogUtil.d(TAG, "onCreate()-end");
	}

	/**
	 * 提供给外部类调用的发送指令接口
	 * 
	 * @param out
	 *            需要发送的指令
	 * @param host
	 *            是对哪个地址做的发送
	 * @return
	 */
	public static int send(byte[] out, String host) {
		// flag starts at -1, so every path that does not send reports failure: a socketType other
		// than UDP, a null or empty host, or an exception; 0 means the datagram was handed to the
		// socket.
		int flag = -1;
		try {
			if (socketType == SocketType.UDP) {
				if (host != null && host.length() != 0) {
					// udpHost keeps the last trimmed destination; the host is trimmed again inside
					// udpSend.
					udpHost = host.trim();
					flag = udpSend(out, host.trim());
				}

			} else {
				LogUtil.e(TAG, "socketType未设置");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * UDP通信方式发送数据
	 * 
	 * @param buf
	 * @param host
	 * @return
	 */
	public static int udpSend(byte[] buf, String host) {
		// Returns 0 only after server.send succeeds; an unresolvable host returns -1 before a
		// packet is built, and a null server or an IOException also leave -1. Every packet goes to
		// udpPort, whatever the host.
		int res = -1;
		LogUtil.i(TAG, "udpSend()-" + StringUtil.bytes2HexString(buf) + ",udpHost=" + host.trim()
				+ ",udpPort=" + udpPort);
		InetAddress address = null;
		try {
			address = InetAddress.getByName(host.trim());
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return res;
		}
		DatagramPacket pack = new DatagramPacket(buf, buf.length, address, udpPort);
		try {
			if (server != null) {
				server.send(pack);
				res = 0;
			} else {
				LogUtil.e(TAG, "udpSend()-server为空");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 局域网发送广播，只有在Socket类型为UDP时起作用
	 * 
	 * @param out
	 * @return
	 */
	public static int sendBroadcast(byte[] out) {
		// The target comes from the system property smartpoint.broadcast, defaulting to the IPv4
		// limited-broadcast address; the result codes are those of udpSend.
		int flag = -1;
		try {
			if (socketType == SocketType.UDP) {
				// UDP通信方式发送数据
				flag = udpSend(out, System.getProperty("smartpoint.broadcast", "255.255.255.255"));
			} else {
				LogUtil.e(TAG, "socketType未设置");
			}

		} catch (Exception e) {
			LogUtil.e(TAG, "sendBroadcast()-" + e.getMessage());
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 局域网发送广播，context和flags参数未使用
	 * 
	 * @param out
	 * @param context
	 * @param flags
	 * @return
	 */
	public static int sendBroadcast(byte[] out, Context context, int flags) {
		// Same behaviour and result codes as sendBroadcast(byte[]).
		int flag = -1;
		try {
			if (socketType == SocketType.UDP) {
				// UDP通信方式发送数据
				flag = udpSend(out, System.getProperty("smartpoint.broadcast", "255.255.255.255"));
			} else {
				LogUtil.e(TAG, "socketType未设置");
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "sendBroadcast()-" + e.getMessage());
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		LogUtil.d(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy()");
		// With the exit flag set, HeartbeetThread's loop stops at its next check, after its
		// current 30-second sleep ends.
		if (wa != null) {
			wa.setExitApp(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		try {
			// The platform throws when the receiver was never registered or was already removed by
			// an exit request, so that failure is swallowed.
			unregisterReceiver(netReceiver);
		} catch (Exception e) {
		}
		if (reconnectAction != null) {
			reconnectAction.finish(true);
		}
		// Clears pending heartbeat, login and network-change messages so they do not fire on the
		// handler after the service is destroyed.
		removeAllMsg();
		System.gc();
	}


	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.d(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	/**
	 * 返回socket的类型
	 * 
	 * @return SocketType
	 */
	public static SocketType getSocketType() {
		return socketType;
	}

	/**
	 * 设置socket的类型
	 * 
	 * @param socketType
	 *            socket类型
	 */
	public static void setSocketType(SocketType socketType, Context context) {

		MinaService.socketType = socketType;
	}

	/** 是否是第一次接收到网络变化广播 */
	private static boolean isFirstReceive = true;

	/** 标识网络是否发生变化了 */
	private static boolean isNetChange = false;
	/**
	 * 标识网络变化是否触发重连了，置为true后心跳包线程不再发送心跳
	 */
	public static boolean isNetChangeReconnect = false;
	private HeartbeetThread heartbeetThread;
	private static String hbUid;
	/** 插座重连操作类 */
	private ReconnectAction reconnectAction;

	/**
	 * 轮询心跳校验
	 */
	public class HeartbeetThread extends Thread {

		/**
		 * Registration happens when the thread object is built, on the caller's thread, so every
		 * new heartbeat thread also replaces the earlier NetReceiver registration.
		 */
		public HeartbeetThread() {
			super();
			if (netReceiver != null) {
				unregisterReceiver(netReceiver);
				netReceiver = null;
			}
			netReceiver = new NetReceiver();
			IntentFilter it = new IntentFilter();
			it.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			it.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			registerReceiver(netReceiver, it);

		}

		@Override
		public void run() {
			OutletDao outletDao = new OutletDao(context);
			LogUtil.d(TAG, "WiWo是否已经退出APP：" + wa.isExitApp());
			boolean interrupted = false;
			// Each pass sleeps first, so the first heartbeat goes out 30 seconds after start;
			// while isNetChangeReconnect is true a pass only sleeps.
			while (!wa.isExitApp() && !interrupted) {
				LogUtil.d(TAG, "****************开始循环一次心跳包线程****************");
				isNetChange = false;
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the loop, but the current pass still runs its checks and
					// may still send one heartbeat.
					interrupted = true;
				}

				if (!isNetChangeReconnect) {
					isNetChange = false;
					if (WifiUtil.checkNet(context) == -1) {
						LogUtil.w(TAG, "无网络，休眠3分钟");
						continue;
					}
					isNetChange = false;

					// Reloads outlets into the shared static list, which getNextSocket and the
					// heartbeat-timeout thread also walk.
					outlets_list = outletDao.queryAllOutlets();
					int size = outlets_list.size();
					if (size <= 0) {
						LogUtil.d(TAG, "没有插座，休眠3分钟");
						continue;
					}

					// A round always starts with the first stored outlet; later outlets are
					// reached only when a reply or a reconnect result calls hbNextSocket.
					Outlet socket = outlets_list.get(0);
					hbUid = socket.getUid();
					// 这里判断是否远程登录成功了，如果还没有登录成功先去登录一次，等待下次心跳进行发送
					if (SocketModel.getModel(context, hbUid) == 2) {

						Map<String, Integer> hasRtSockets_map = wa.getHasRtSockets_map();
						if (hasRtSockets_map != null && hasRtSockets_map.containsKey(hbUid)
								&& hasRtSockets_map.get(hbUid) == 6) {
							LogUtil.e(TAG, "[" + hbUid + "]插座远程没有登录成功，先登录");
							isNetChange = false;
							login(hbUid, socket.getRemotePassword(), false, true);
							continue;
						}

					}
					isNetChange = false;
					// Arms fresh resend and timeout timers; from here the round is driven by the
					// handler and MinaReceiver.
					hb(true);
				}
			}
		}

	}

	/**
	 * 移除心跳包和登录的重发及超时消息
	 */
	private void removeAllMsg() {
		if (handler != null) {
			handler.removeMessages(HB_RESEND_WHAT);
			handler.removeMessages(HB_TIMEOUT_WHAT);
			handler.removeMessages(CL_RESEND_WHAT);
			handler.removeMessages(CL_TIMEOUT_WHAT);
			handler.removeMessages(What.NET_CHANGED_WHAT);
		}
	}

	private static List<Outlet> outlets_list = new ArrayList<Outlet>();

	/**
	 * Built without a Looper argument, so it runs on the thread that creates the service, which is
	 * the main thread; database and reconnect work is therefore moved to new threads.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (handler != null) {
				if (msg.what == HB_RESEND_WHAT) {
					{
						LogUtil.w(TAG, "重新发送[" + hbUid + "]插座心跳包指令");
						// hb(false) does not re-arm the resend, so each heartbeat is resent at
						// most once before its timeout fires.
						hb(false);
					}

				} else if (msg.what == HB_TIMEOUT_WHAT) {
					LogUtil.e(TAG, "[" + hbUid + "]插座心跳包超时");
					// Clearing both timers makes MinaReceiver reject any late heartbeat reply; the
					// cached list is preferred, and the database is queried only when hbUid is not
					// in it.
					handler.removeMessages(HB_RESEND_WHAT);
					handler.removeMessages(HB_TIMEOUT_WHAT);
					new Thread() {

						@Override
						public void run() {

							List<Outlet> socketList = new ArrayList<Outlet>();
							for (Outlet outlet : outlets_list) {
								if (outlet.getUid().equals(hbUid)) {
									socketList.add(outlet);
									break;
								}
							}
							if (socketList.size() < 1) {
								OutletDao outletDao = new OutletDao(context);
								Outlet socket = outletDao.queryOutletByUid(hbUid);
								socketList.add(socket);
							}
							reconnectAction.reconnect(socketList, Constant.mina_action, 1);
						}

					}.start();
				} else if (msg.what == What.NET_CHANGED_WHAT) {
					// 网络变化后延时检查连接
					LogUtil.d(TAG, "开始检查连接");
					// Checks run in order: a loading screen, the first broadcast after
					// registration and a missing network each end handling before any flag
					// changes. isFirstReceive is static and is never set back to true, so only the
					// first change after the class loads is dropped.
					int mark = wa.getCurrentActivityFlag();
					if (mark == Constant.LOADACTIVITY) {
						LogUtil.w(TAG, "处于加载界面，不监听网络变化");
						return;
					}
					if (isFirstReceive) {
						LogUtil.d(TAG, "注册监听网络变化广播后会发送一次网络状态广播，这个广播可以不用处理");
						isFirstReceive = false;
						return;
					}
					int netFlag = WifiUtil.checkNet(context);
					if (netFlag == -1) {
						LogUtil.e(TAG, "无网络");
						return;
					}
					// isNetChange makes later cl replies continue with clNextSocket, and
					// isNetChangeReconnect stops HeartbeetThread from starting new rounds.
					isNetChange = true;
					isNetChangeReconnect = true;
					if (wa.getCurrentActivityFlag() == Constant.SMARTCONFIGACTIVITY) {
						LogUtil.d(TAG, "发送广播给配置界面");
						Intent base_intent = new Intent(Constant.config_action);
						base_intent.putExtra("flag", Constant.MINA);
						LocalBroadcastManager.getInstance(context).sendBroadcast(base_intent);
					}
					new Thread() {

						@Override
						public void run() {

							/** 查询本地所有的插座信息 */
							OutletDao outletDao = new OutletDao(context);
							outlets_list = outletDao.queryAllOutlets();
							// 有插座
							if (outlets_list.size() > 0) {
								// hbUid is set to the first outlet so a later getNextSocket walk
								// starts from the top of the reloaded list.
								hbUid = outlets_list.get(0).getUid();
								reconnectAction.reconnect(outlets_list, Constant.mina_action, 0);
							}

						}

					}.start();

				}
			}
		}

	};

	/** 发送指定插座心跳包 */
	private void hb(boolean isFirst) {
		// Clears query and login timers so that only the heartbeat chain stays pending. With
		// isFirst true both timers are armed; with false only the resend that just fired is
		// dropped, and the original timeout keeps running.
		handler.removeMessages(QG_RESEND_WHAT);
		handler.removeMessages(QG_TIMEOUT_WHAT);
		handler.removeMessages(CL_RESEND_WHAT);
		handler.removeMessages(CL_TIMEOUT_WHAT);

		handler.removeMessages(HB_RESEND_WHAT);
		if (isFirst) {
			handler.removeMessages(HB_TIMEOUT_WHAT);
			handler.sendEmptyMessageDelayed(HB_RESEND_WHAT, DelayTime.RESEND_UDP_TIME);
			handler.sendEmptyMessageDelayed(HB_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
		}
		String host;
		int remoteModel = SocketModel.getModel(context, hbUid);
		// Model 1 sends to the LAN address learned for this uid in outletUidToIpMap; any other
		// model sends to tcpHost. A uid with no map entry gives a null host, and send then returns
		// -1 without sending.
		if (remoteModel == 1) {
			host = outletUidToIpMap.get(hbUid);
		} else {/** 远程模式发送到服务器 */
			host = tcpHost;
		}

		byte[] hbCmd = CmdUtil.getHeartBeetCmd(hbUid, wa.getSessionId());
		int send_ret = send(hbCmd, host);
		// One retry after 50 ms when the first send fails; the retry's result is not checked.
		if (send_ret != 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			send(hbCmd, host);
		}
	}

	/**
	 * Linear walk that returns the outlet right after the one matching hbUid and moves hbUid to
	 * it. Example: with A, B, C and hbUid B it returns C and sets hbUid to C; with hbUid C, an
	 * unknown uid or an empty list it returns null and leaves hbUid unchanged.
	 */
	private Outlet getNextSocket() {
		Outlet nextSocket = null;
		boolean isEqual = false;
		for (Outlet socket : outlets_list) {
			if (isEqual) {
				hbUid = socket.getUid();
				nextSocket = socket;
				break;
			}
			if (socket.getUid().equals(hbUid)) {
				isEqual = true;
			}
		}
		return nextSocket;
	}

	/** 发送下一个插座的心跳包 */
	private void hbNextSocket() {
		Outlet nextSocket = getNextSocket();
		// A null result ends the round; only query and login timers are cleared here, and
		// heartbeat timers are left as they are.
		if (nextSocket == null) {
			// 当前是最后一个插座，清除发送指令
			handler.removeMessages(QG_RESEND_WHAT);
			handler.removeMessages(QG_TIMEOUT_WHAT);
			handler.removeMessages(CL_RESEND_WHAT);
			handler.removeMessages(CL_TIMEOUT_WHAT);
		} else {
			hbUid = nextSocket.getUid();
			hb(true);
		}
	}

	/** 登录下一个插座 */
	private void clNextSocket() {
		Outlet nextSocket = getNextSocket();
		if (nextSocket == null) {
			// 当前是最后一个插座，清除发送指令
			handler.removeMessages(QG_RESEND_WHAT);
			handler.removeMessages(QG_TIMEOUT_WHAT);
			handler.removeMessages(CL_RESEND_WHAT);
			handler.removeMessages(CL_TIMEOUT_WHAT);
		} else {
			hbUid = nextSocket.getUid();
			// A checkNet result of 1 saves model 1 and broadcasts a query, whose reply triggers a
			// local login; any other result saves model 2 and sends a remote login directly.
			int netFlag = WifiUtil.checkNet(context);
			if (netFlag == 1) {
				SocketModel.saveModel(context, hbUid, 1);
				qg(true);
			} else {
				SocketModel.saveModel(context, hbUid, 2);
				login(hbUid, nextSocket.getRemotePassword(), false, true);
			}
		}
	}

	/**
	 * 登录指定的插座
	 * 
	 * @param isLocal
	 *            是否是本地登陆
	 */
	private int login(String theUid, String theRemotePwd, boolean isLocal, boolean isFirst) {
		// Same timer pattern as hb. MinaReceiver accepts a cl reply only while CL_TIMEOUT_WHAT is
		// still pending, so the timeout also serves as the reply window.
		handler.removeMessages(CL_RESEND_WHAT);
		if (isFirst) {
			handler.removeMessages(CL_TIMEOUT_WHAT);
			handler.sendEmptyMessageDelayed(CL_RESEND_WHAT, DelayTime.RESEND_UDP_TIME);
			handler.sendEmptyMessageDelayed(CL_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
		}
		byte[] clCmd;
		String host;
		// A local login uses the UDP command and the LAN address from the map; a remote login uses
		// the TCP command and tcpHost, both sent over the same UDP socket.
		if (isLocal) {
			clCmd = CmdUtil.getUdpLoginCmd(theUid, theRemotePwd);
			host = outletUidToIpMap.get(theUid);
		} else {
			clCmd = CmdUtil.getTcpLoginCmd(theUid, theRemotePwd);
			host = tcpHost;
		}

		int send_ret = send(clCmd, host);
		if (send_ret != 0) {
			// The second attempt is immediate, and the returned value is the result of the last
			// attempt.
			send_ret = send(clCmd, host);
		}
		if (send_ret != 0) {
			LogUtil.e(TAG, "发送登录[" + theUid + "]插座指令失败");
		} else {
			LogUtil.i(TAG, "发送登录[" + theUid + "]插座指令成功");
		}
		return send_ret;
	}

	/** 发送指定插座预查询指令 */
	private void qg(boolean isFirst) {
		// The query is always broadcast rather than sent to a known address; MinaReceiver treats a
		// qg reply that arrives before QG_TIMEOUT_WHAT fires as the signal to log in locally.
		handler.removeMessages(QG_RESEND_WHAT);
		if (isFirst) {
			handler.removeMessages(QG_TIMEOUT_WHAT);
			handler.sendEmptyMessageDelayed(QG_RESEND_WHAT, DelayTime.RESEND_UDP_TIME);
			handler.sendEmptyMessageDelayed(QG_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
		}
		byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(hbUid);
		int send_ret = MinaService.sendBroadcast(qgCmd);
		if (send_ret != 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			MinaService.sendBroadcast(qgCmd);
		}
	}

	/**
	 * 数据处理
	 * 
	 * @param receData
	 *            返回的数据
	 * @param host
	 *            返回数据的IP地址
	 * @param homePort
	 *            返回数据的端口
	 */
	private int progressData(byte[] receData, String host, int homePort) {
		if (receData == null || receData.length < 6) {
			return -1;
		}
		int len = StringUtil.byte2Int(receData, 2);
		LogUtil.d(TAG, "start progressData()");
		LogUtil.d(TAG, "len=" + len);
		char headerOne = (char) (receData[4] & 0xFF);
		char headerTwo = (char) (receData[5] & 0xFF);
		if (headerOne == 'q' && (headerTwo == 'a' || headerTwo == 'g')) {
			if (len <= 6 || headerTwo == 'g' && len == 18) {
				LogUtil.w(TAG, "自己发送的广播");
				return -1;
			}
			if (receData.length < 37) {
				return -2;
			}
			int byte0 = receData[6] & 0xFF;// 查询结果
			if (byte0 == 0) {
				LogUtil.d(TAG, "查询所有插座和查询指定插座返回成功结果len=" + len);

				String uid = StringUtil.bytesToHexString(receData, 7, 12).trim();

				String model = StringUtil.bytesToString(receData, 6, 31).substring(0, 3);
				if (!model.equals("SOC")) {
					return -2;
				}
				outletUidToIpMap.put(uid, host.trim());

				if (!wa.isLoading() && headerTwo == 'g') {
					LogUtil.d(TAG, "不是加载界面，将qg数据发送给mina");
					Intent mina_intent = new Intent(Constant.mina_action);
					mina_intent.putExtra("flag", Constant.MINASERVICE);
					mina_intent.putExtra("receData", receData);
					LocalBroadcastManager.getInstance(context).sendBroadcast(mina_intent);
				} else if (headerTwo == 'a') {
					Intent mina_intent = new Intent(Constant.search_action);
					mina_intent.putExtra("flag", Constant.MINASERVICE);
					mina_intent.putExtra("receData", receData);
					LocalBroadcastManager.getInstance(context).sendBroadcast(mina_intent);
					return 1;
				}
			}
		} else if (headerOne == 's' && headerTwo == 'f') {
			/** 接收到状态反馈或控制结果 */
			if (receData.length < 23) {
				return -1;
			}
			String rUid = StringUtil.bytesToHexString(receData, 6, 12).trim();

			int status = receData[22] & 0xFF;
			LogUtil.d(TAG, "保存[" + rUid + "]状态反馈或控制结果" + "[" + status + "]到数据库");
			OutletDao outletDao = new OutletDao(context);
			outletDao.updOutletStatus(rUid, status);
			if (wa.getCurrentActivityFlag() != Constant.DEVICEACTIVITY || !rUid.equals(wa.getCurrentUid())) {
				LogUtil.d(TAG, "不在设备控制界面或当前控制的插座不是状态反馈回来的插座，不广播");
				return -1;
			}
			return 0;
		} else if (headerOne == 'd' && headerTwo == 'c') {
			// 接收到设备连接广播
			Intent device_intent = new Intent(Constant.deviceAction);
			device_intent.putExtra("flag", Constant.MINASERVICE);
			device_intent.putExtra("receData", receData);
			LocalBroadcastManager.getInstance(context).sendBroadcast(device_intent);
			return 1;

		} else if (headerOne == 'h' && headerTwo == 'b') {
			LogUtil.d(TAG, "接收到心跳包，将数据广播给Mina");
			Intent mina_intent = new Intent(Constant.mina_action);
			mina_intent.putExtra("flag", Constant.MINASERVICE);
			mina_intent.putExtra("receData", receData);
			LocalBroadcastManager.getInstance(context).sendBroadcast(mina_intent);
			return -2;
		} else if (headerOne == 'c' && headerTwo == 'l' && !wa.isLoading()) {
			// 接收到cl数据，广播给mina
			LogUtil.d(TAG, "不是加载界面，将cl数据发送给mina");
			Intent mina_intent = new Intent(Constant.mina_action);
			mina_intent.putExtra("flag", Constant.MINASERVICE);
			mina_intent.putExtra("receData", receData);
			LocalBroadcastManager.getInstance(context).sendBroadcast(mina_intent);
		} else if (headerOne == 'd' && headerTwo == 'n' && receData.length >= 19) {
			String rUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
			int status = receData[18] & 0xFF;
			LogUtil.d(TAG, "设备网络状况接口,[" + rUid + "]网络状态：" + status + "(1在线，0离线)");
			if (status == 0) {
				OutletDao outletDao = new OutletDao(context);
				outletDao.updOutletStatus(rUid, 2);
			}

		}
		LogUtil.d(TAG, "end progressData()");
		return 0;
	}

	private class MinaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			LogUtil.d(TAG, "MinaService接收到广播");
			int flag = data.getIntExtra("flag", -1);
			byte[] receData = data.getByteArrayExtra("receData");
			if (receData != null) {
				// Bytes 2 onward hold the declared length and bytes 4 and 5 a two-letter command
				// code, so anything shorter than 6 bytes is dropped.
				if (receData.length < 6) {
					return;
				}
				char headerOne = (char) (receData[4] & 0xFF);
				char headerTwo = (char) (receData[5] & 0xFF);
				if (headerOne == 'h' && headerTwo == 'b') {
					// The pending timeout pairs a reply with the outstanding heartbeat; after it
					// fires, the timeout path has already started a reconnect and the late reply
					// is only logged.
					if (handler.hasMessages(HB_TIMEOUT_WHAT)) {
						handler.removeMessages(HB_RESEND_WHAT);
						handler.removeMessages(HB_TIMEOUT_WHAT);
						int hbLen = StringUtil.byte2Int(receData, 2);
						// Status is read at index 22, so both the declared and the actual length
						// must exceed 22.
						if (hbLen <= 22 || receData.length <= 22) {
							LogUtil.e(TAG, "接收到的心跳包数据包长度为22，但协议上说明其长度应主23");
							return;
						}
						LogUtil.d(TAG, "返回心跳hb结果");
						String rUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
						int status = receData[22] & 0xFF;
						if (status == 0) {
							LogUtil.i(TAG, "[" + rUid + "]插座心跳包返回成功结果");
						} else {
							LogUtil.e(TAG, "[" + rUid + "]插座心跳包返回失败结果");
						}
						// Success and failure both move the round on to the next outlet.
						hbNextSocket();
					} else {
						LogUtil.e(TAG, "过了[" + hbUid + "]插座心跳包超时时间");
					}

				} else if (headerOne == 'q' && headerTwo == 'g') {
					LogUtil.d(TAG, "MINA接收到qg数据");
					if (receData.length < 31) {
						return;
					}
					// The uid is 12 bytes at offset 7 and the password 12 bytes at offset 19, both
					// as hex; the uid comes from the reply itself, not from hbUid.
					String uid = StringUtil.bytesToHexString(receData, 7, 12).trim();
					if (handler.hasMessages(QG_TIMEOUT_WHAT)) {
						handler.removeMessages(QG_RESEND_WHAT);
						handler.removeMessages(QG_TIMEOUT_WHAT);
						SocketModel.saveModel(context, uid, 1);
						LogUtil.i(TAG, "[" + uid + "]插座返回qg结果，登录之");
						String theRemotePwd = StringUtil.bytesToHexString(receData, 19, 12).trim();
						login(uid, theRemotePwd, true, true);
					} else {
						LogUtil.e(TAG, "过了查询超时时间");
					}

				} else if (headerOne == 'c' && headerTwo == 'l') {
					LogUtil.d(TAG, "MINA接收到cl数据");
					if (handler.hasMessages(CL_TIMEOUT_WHAT)) {
						handler.removeMessages(CL_RESEND_WHAT);
						handler.removeMessages(CL_TIMEOUT_WHAT);
						ProgressData.progressLogin(context, receData);
						// During a network-change reconnect the chain continues with
						// query-then-login for the next outlet; otherwise it continues the
						// heartbeat round.
						if (isNetChange) {
							clNextSocket();
						} else {
							hbNextSocket();
						}

					}
				}
			} else if (flag == Constant.BASEACTIVITY) { // 退出APP
				int event = data.getIntExtra("event", -1);
				// Each step has its own try so that one failure does not skip the rest: the exit
				// flag and interrupt stop the thread, and both receivers are unregistered.
				if (event == 2 && heartbeetThread != null) {
					try {
						wa.setExitApp(true);
						synchronized (heartbeetThread) {
							heartbeetThread.notify();
						}
						heartbeetThread.interrupt();

					} catch (Exception e) {
					}
					try {
						LocalBroadcastManager.getInstance(MinaService.this).unregisterReceiver(
								receiver);
					} catch (Exception e) {
					}
					try {
						unregisterReceiver(netReceiver);
					} catch (Exception e) {
					}
				}

			} else if (flag == 2) {// 这个标记的意思是刷新当前的插座
				String uid = wa.getCurrentUid();

				// Queries the outlet shown on screen and arms the query timers with Constant's
				// query times only when the broadcast was sent, so a matching qg reply within the
				// window leads to a local login.
				if (uid != null) {
					handler.removeMessages(QG_RESEND_WHAT);
					handler.removeMessages(QG_TIMEOUT_WHAT);
					byte[] cmdByte = CmdUtil.getQueryAssignOutletCmd(uid);

					int send_ret = MinaService.sendBroadcast(cmdByte);
					if (send_ret == 0) {
						LogUtil.i(TAG, "发送查询指定插座[" + uid + "]指令成功");
						handler.sendEmptyMessageDelayed(QG_RESEND_WHAT, Constant.QUERYOUTLETTIME);
						handler.sendEmptyMessageDelayed(QG_TIMEOUT_WHAT, Constant.QUERYOUTLETTIMEOUT);
					} else {
						LogUtil.e(TAG, "发送查询指定插座[" + uid + "]指令失败");
					}
				}

			} else if (flag == Constant.LOGIN) {// 接收开启心跳包线程
				int event = data.getIntExtra("event", -1);
				if (event == 1) {
					LogUtil.e(TAG, "接收启动心跳包线程请求的广播");
					// The old thread is interrupted, so it stops after its current pass;
					// constructing the new one also re-registers NetReceiver.
					if (heartbeetThread != null) {
						try {
							heartbeetThread.interrupt();
						} catch (Exception e) {
						}
					}
					heartbeetThread = new HeartbeetThread();
					heartbeetThread.start();
				}

			} else if (flag == Constant.RECONNECT) {
				int event = data.getIntExtra("event", -1);
				LogUtil.d(TAG, "onReceive()-返回重连结果event=" + event);
				// During a network-change reconnect the chain stops here and waits for the next
				// round; otherwise the heartbeat round moves to the next outlet.
				if (isNetChange) {
					LogUtil.d(TAG, "onReceive()-网络变化引起的重连，等待下一轮的心跳包");
				} else {
					hbNextSocket();
				}
			}
		}
	}

	private class NetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			// Each connectivity broadcast cancels the pending check and reschedules it, so a burst
			// of changes yields one check 2200 ms after the last broadcast.
			handler.removeMessages(What.NET_CHANGED_WHAT);
			handler.sendEmptyMessageDelayed(What.NET_CHANGED_WHAT, 2200);

		}

	}

}
