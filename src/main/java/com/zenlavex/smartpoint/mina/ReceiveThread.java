/*
 * Listens on a UDP socket for device packets and copies each datagram. It then hands the copy to a
 * second thread, which parses the frame, forwards it as a broadcast and writes socket status to
 * the database. The constructor keeps the socket in a static field and starts PorgressThread,
 * which builds proHandler on its own Looper. run() receives in a loop and posts each packet,
 * together with the sender IP, to that handler. The target action depends on the two-letter
 * command and on app state such as login, reconnect, sync type and the current screen.
 */
package com.zenlavex.smartpoint.mina;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Description:MINA接收数据类
 */
public class ReceiveThread extends Thread {
	/** 字节转无符号值的掩码 */
	private static final int BYTE_TO_VALUE = 0xff;
	/** 接收数据广播的标识 */
	private static final int BROADCAST_RECEIVE_DATA = 255;

	private String TAG = ReceiveThread.class.getSimpleName();
	/** 该线程的上下文 */
	private Context context;
	
	/** 本地广播管理器 */
	private LocalBroadcastManager localBroadcastManager;
	
	private WifiOutletApplication application;
	
	private OutletDao outletDao;

	/** DatagramSocket */
	private static DatagramSocket server;
	/** ReceiveThread线程持有的Handler */
	private Handler proHandler;

	/**
	 * 构造
	 * 
	 * @param context
	 *            上下文
	 * @param server
	 *            mina UDP Socket
	 */
	public ReceiveThread(Context context, DatagramSocket server) {
		this.context = context;
		ReceiveThread.server = server;
		application = WifiOutletApplication.getInstance();
		outletDao = new OutletDao(context);
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// Started before run() so the handler is normally ready. Packets that arrive before
		// proHandler exists are logged and dropped.
		PorgressThread pt = new PorgressThread();
		pt.start();
	}

	/**
	 * 监听数据并转发给处理数据线程
	 */
	@Override
	public void run() {
		LogUtil.d(TAG, "启动了处理数据线程");
		String remoteIp = null;// 默认将ip置空

		// One receive buffer is reused for every packet, so each packet's bytes must be copied out
		// before the next receive overwrites them.
		byte[] buffer = new byte[1024];// 初始化处理数据
		// 当没有连接启动连接
		if (server == null) {
			try {
				server = new DatagramSocket(null);
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(MinaService.udpPort));
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}
		
		// Loops until the application reports exit. Because receive blocks, the check runs only
		// after a packet arrives or receive throws. Exceptions are printed and the loop continues.
		while ((application != null && !application.isExitApp())) {// 监听数据
			LogUtil.d(TAG, "监听数据中...");
				try {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);// 数据包
					server.receive(packet);// 接收数据
					try {
						InetSocketAddress isa = (InetSocketAddress) packet.getSocketAddress();
						remoteIp = isa.getAddress().getHostAddress().trim();// 拿到当前信息包中的ip
					} catch (Exception e) {

					}
					int len = packet.getLength();
					// buf holds exactly len bytes; a 40-byte datagram yields a 40-byte array,
					// which the handler thread owns.
					byte[] buf = new byte[len];// 将该长度的包解析出来
					String inputByte = "";
					for (int i = 0; i < len; i++) {
						inputByte += (Integer.toHexString(buffer[i] & BYTE_TO_VALUE)) + ",";
						buf[i] = buffer[i];
					}
					LogUtil.i(TAG, "接收到十六进制字符串:" + inputByte + " 数据来自IP:"
                            + remoteIp + ",length=" + len);

					// 将数据处理函数拿出，放到另一个线程中
					if (proHandler != null) {// proHandler是线程中持有的
						// 异步处理消息
						Message msg = proHandler.obtainMessage();
						Bundle bundle = msg.getData();
						bundle.putString("ip", remoteIp);
						bundle.putByteArray("buf", buf);
						msg.setData(bundle);
						proHandler.sendMessage(msg);
					} else {
						LogUtil.e(TAG, "run()-proHandler为空");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// Quitting the processing Looper lets PorgressThread's loop return, which ends that
		// thread.
		if (proHandler != null) {
			proHandler.getLooper().quit();
			proHandler = null;
		}
	}

	private void progress(byte[] buf, String ip) {
		
		// Six bytes is the minimum frame: "hd" at offsets 0–1, the length at 2–3 and the command
		// at 4–5.
		if (buf == null) {
			LogUtil.e(TAG, "progress()-接收到的数据长度不对");
			return;
		} else if (buf.length < 6) {
			LogUtil.e(TAG, "progress()-接收到的数据长度不对");
			return;
		}
		// 设置头标识
		String HD = StringUtil.bytesToString(buf, 2, 0);
		if (!"hd".equals(HD)) {// 当头标识不对
			LogUtil.e(TAG, "progress()-接收到的数据头错误[" + HD + "]");
			return; // 当第0-1位为hd才处理其它位的内容
		}

		String CMD = StringUtil.bytesToString(buf, 2, 4);// 将第4-5表示出来
		int len = StringUtil.byte2Int(buf, 2); // 长度为第2,3位
		
		// des is the broadcast action of the screen currently in front, and several branches fall
		// back to it.
		String des = Constant.getCurrentActivityAction(application.getCurrentActivityFlag());
		LogUtil.d(TAG, "progress()-CMD=" + CMD + ",des=" + des);// cl	重复登录的相应指令
		if (CMD.equals("qg") || CMD.equals("qa")) {// 当查询
			String queryType;
			// The second command letter (byte 5) tells a query-all "qa" reply from a query-one
			// "qg" reply.
			queryType = "" + (char) (buf[5] & BYTE_TO_VALUE);
			// Worked cases: a frame with len 6 is skipped, and a "qg" frame with len 18 is
			// skipped, but a "qa" frame with len 18 is still processed.
			if (len > 6 && !(queryType.endsWith("g") && len == 18)) {//当为6时，失败，当为18时，是自己发送的控制广播
				// Success requires status byte 6 to equal 0 and at least 37 bytes. That covers the
				// 12-byte uid starting at offset 7 and the six model bytes at offsets 31–36.
				if (buf.length >= 37 && (buf[6] & BYTE_TO_VALUE) == 0) {// 当查询成功
					LogUtil.d(TAG, "progress()-查询所有插座和查询指定插座返回成功结果len=" + len);
					String uid = StringUtil.bytesToHexString(buf, 7, 12).trim();
					String model = StringUtil.bytesToString(buf, 6, 31);
					// Only models starting with "SOC" are kept. For these, the uid's entry in
					// MinaService.outletUidToIpMap is set or replaced with the sender IP.
					if (model != null && model.startsWith("SOC")) {// 当是插座（取前面三个字符）
						MinaService.outletUidToIpMap.put(uid, ip.trim());
						if (queryType.equals("g")) {// 当queryType为g
							// The login and reconnect checks are independent, so both broadcasts
							// can fire for the same reply.
							if (application.isLoading()) {// 当正在登系统
								LogUtil.d(TAG, "progress()1-des=" + Constant.login_action);
								BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.login_action, buf);
							}

							if (application.getReconnectType() == 1) {// 当为再次连接时
								LogUtil.d(TAG, "progress()3-des=" + Constant.reconnect_action);
								BroadcastUtil.sendBroadcast(context,
										BROADCAST_RECEIVE_DATA,
										Constant.reconnect_action, buf);
							}
						} else if (queryType.equals("a")) {// 当queryType为a
							LogUtil.d(TAG, "progress()4-des=" + Constant.search_action);
							BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.search_action, buf);
						}
					}
				}
			} else {
				LogUtil.w(TAG, "自己发送的广播");
			}
			// 查询所有插座和查询指定插座返回成功结果 finish
		} else if (CMD.equals("cl")) {// 当是找到插座向应
			// Login, reconnect and search are checked separately here, so any combination of the
			// three may be sent.
			if (application.isLoading()) {// 当前是登录状态，发送登录广播
				LogUtil.d(TAG, "progress()5-des=" + Constant.login_action);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.login_action, buf);
			}
			if (application.getReconnectType() == 1) {// 当为再次连接时
				LogUtil.d(TAG, "progress()3-des=" + Constant.reconnect_action);
				BroadcastUtil.sendBroadcast(context,
						BROADCAST_RECEIVE_DATA, Constant.reconnect_action, buf);
			}
			if (des != null && des.equals(Constant.search_action)) {
				LogUtil.d(TAG, "progress()7-des=" + des);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
			}
		} else if (CMD.equals("tm")) {// 当查询到校时刻
			// A nonzero sync type routes the clock reply to the sync action. Otherwise it goes to
			// the current screen.
			if (application.getSyncType() != 0) {
				LogUtil.d(TAG, "progress()8-des=" + Constant.sync_clock_action);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.sync_clock_action, buf);
			} else {
				LogUtil.d(TAG, "progress()9-des=" + des);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
			}
		} else if (CMD.equals("rt")) {// 当查询实时数据
			if (application.isLoading()) {// 处在登录状态，会发送登录广播
				LogUtil.d(TAG, "progress()10-des=" + Constant.login_action);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.login_action, buf);
			} else if (des != null) {
				LogUtil.d(TAG, "progress()11-des=" + Constant.mina_action);
				LogUtil.d(TAG, "progress()12-des=" + des);
				// Replies that arrive while the countdown, modify-device or time-zone screen is
				// current are redirected to the readTable action.
				if (des.equals(Constant.cd_action)
						|| des.equals(Constant.modifydevice_action)
						|| des.equals(Constant.timezone_action)) {
					des = Constant.readTable;
				}
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
			}
		} else if (CMD.equals("dc") || CMD.equals("sf")) {// 当控制命令的返回和插座开关的外因通知; dc = 控制
			// sf
			// =
			// 状态发送包
			LogUtil.d(TAG, "progress()13-des=" + Constant.deviceAction);
			if (CMD.equals("dc")) {// 当是控制命令
				try {
					String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();// 反回插头的uid
					// A reply shorter than 46 bytes throws on this index or on the uid read. The
					// catch below then sends it as a mina_action broadcast.
					int status = buf[45] & BYTE_TO_VALUE; // 反回插头的状态
					refreshUi(uid, des, status);
				} catch (Exception e) {// 应该是服务器或其它旧插座返回的控制结果
					LogUtil.w(TAG, "progress()-可能是服务器或其它旧插座返回的控制结果");
					BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.mina_action, buf);
				}
			} else if (CMD.equals("sf")) {// 当是插座开关的外因通知
				if (buf.length < 23) {
					LogUtil.e(TAG, "progress()-接收到的数据长度不对");
					return;
				}
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				// For "sf" the 12-byte uid sits at offsets 6–17 and the switch state at byte 22,
				// which the length check above guarantees exists.
				int status = buf[22] & BYTE_TO_VALUE; // 取出开关状态
				refreshUi(uid, des, status);
			}
		} else if (CMD.equals("hb")) {// 当是心跳包
			LogUtil.d(TAG, "progress()14-des=" + Constant.mina_action);
			BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.mina_action, buf);
		} else if (CMD.equals("dn")) {// 设备网络状况接口
			if (buf.length < 19) {
				LogUtil.e(TAG, "progress()-接收到的数据长度不对");
				return;
			}
			String rUid = StringUtil.bytesToHexString(buf, 6, 12).trim();
			int netStatus = buf[18] & BYTE_TO_VALUE; // 取出网络状态
			LogUtil.d(TAG, "设备网络状况接口,[" + rUid + "]网络状态：" + netStatus + "(1在线，0离线)");
			if (netStatus == 0) {
				OutletDao dao = new OutletDao(context);
				// An offline report is stored as status 2.
				dao.updOutletStatus(rUid, 2);
			}
			if (netStatus == 0) {// 当是离线，发送广播更新apk界面
				LogUtil.d(TAG, "progress()15-des=" + Constant.deviceAction);
				// The offline intent goes to the power action if that screen is current, and to
				// the device action otherwise.
				if (!Constant.powerAction.equals(des)) {
					des = Constant.deviceAction;
				}
				Intent intent = new Intent(des);
				intent.putExtra("flag", Constant.OFFLINE);
				intent.putExtra("event", netStatus);
				intent.putExtra("uid", rUid);
				BroadcastUtil.sendBroadcast(context, intent);
			}
		} else if (CMD.equals("cs")) {// 当是表查询到校时刻，返回校时刻
			if (application.getSyncType() != 0) {
				LogUtil.d(TAG, "progress()16-des=" + Constant.sync_clock_action);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, Constant.sync_clock_action, buf);
			} else {
				LogUtil.d(TAG, "progress()18-des=" + des);
				BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
			}
		} else if (CMD.equals("cd")) {// 当是设置倒计时
			LogUtil.d(TAG, "progress()16-des=" + des);
			// Countdown replies go to cd_action unless des refers to Constant.timmingAction.
			if (des != Constant.timmingAction) {
				des = Constant.cd_action;
			}
			BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
		} else {
			LogUtil.e(TAG, "progress()17-cmd=" + CMD);// 未取到CMD
			BroadcastUtil.sendBroadcast(context, BROADCAST_RECEIVE_DATA, des, buf);
		}
	}
	
	/**
	 * 更新UI采用广播通知
	 */
	private void refreshUi( String uid, String des, int status){
		// Stores the status first, then notifies only the device or power screens through a local
		// broadcast with flag 2. On any other screen the update goes only to the database.
		if (outletDao != null) {
			LogUtil.d(TAG, "refreshUi()-更新插座[" + uid + "]状态[" + status + "]到数据库"
					+ "des=" + des);
			outletDao.updOutletStatus(uid, status);
		}
		if ((Constant.deviceAction.equals(des)
				|| Constant.powerAction.equals(des))
				&& localBroadcastManager != null) {
			LogUtil.d(TAG, "refreshUi()-发送广播给设备uid=" + uid + ",status=" + status);
			Intent intent = new Intent(des);
			intent.putExtra("uid", uid);
			intent.putExtra("status", status);
			intent.putExtra("flag", 2);
			localBroadcastManager.sendBroadcast(intent);
		} else {
			LogUtil.w(TAG, "refreshUi()-插座状态只存到数据库，不通知UI更新");
		}
	}

	/**
	 * 处理接收的数据的线程
	 */
	private class PorgressThread extends Thread {

		@Override
		public void run() {
			// prepare must run before the Handler is built so that the Handler binds to this
			// thread's Looper. loop() then handles packets until run() quits it.
			Looper.prepare();
			proHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					byte[] buf = bundle.getByteArray("buf");
					String ip = bundle.getString("ip");
					progress(buf, ip);
				}
			};
			Looper.loop();
		}

	}
}
