/*
 * Searches the local network for outlets not yet stored, then logs in to each one found and reads
 * its tables to sync its data. start() works on a background thread: it broadcasts the qa query
 * and arms a QA timeout, and LoginReceiver collects qa replies into socketsMap and outletsFlagMap
 * until that timeout fires. Each mHandler message runs handlerMsg on a new thread, which stores
 * the found outlets and logs in to the first. Login, version-table and table reads then advance
 * through resend and timeout messages, outlet by outlet in list order, until getNextSocket returns
 * null and finish reports the result. A reply is acted on only while its matching timeout message
 * is still queued, so queued messages act as the state of the sync.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.PopupWindow;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.bo.Socket;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Search {
	private String TAG = "Search";
	/** Context */
	private Context context;
	private PopupWindow popupWindow;
	private LoginReceiver loginReceiver;
	private WifiOutletApplication wifiOutletApplication;
	private Handler mHandler;
	private Handler progressReadDataHandler;
	/**
	 * Read only when the search finds nothing: 1 shows a failure toast and closes the popup, 2
	 * broadcasts result 1 to Constant.config_action; other values do nothing there.
	 */
	private int actionFlag;
	/**
	 * Uid of the outlet being logged in or read now; static, so it is shared by every Search
	 * instance, and a cl reply is accepted only for this uid.
	 */
	private static String cUid;
	/**
	 * Per-table packet bookkeeping filled by ReadTableManage while tables are read; it is cleared
	 * before each outlet so one outlet's packets never mix with another's.
	 */
	private Map<Integer, HashMap<Integer, Integer>> tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
	/** 搜索到的新插座的同步标志，255表示读完所有表 */
	private Map<String, Integer> outletsFlagMap = new HashMap<String, Integer>();
	/** 存储所有插座 */
	private List<Outlet> outlets = new ArrayList<Outlet>();
	/** 存放所有已经加入到系统的插座 */
	private Map<String, String> uidsMap;
	/**
	 * qa replies keyed by uid; when the search timeout fires, each entry becomes an Outlet row and
	 * a sync target.
	 */
	private Map<String, Socket> socketsMap;
	private class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG,"onReceive()-接收到广播");
			if (null == mHandler)
				LogUtil.e(TAG,"onReceive()-mHandler为空");
			else {
				int flag = intent.getIntExtra("flag", -1);
				byte[] receData = intent.getByteArrayExtra("receData");
				// Only flag 255 with at least the 6 bytes needed to read the two command
				// characters is parsed; other broadcasts are not handled.
				if (flag == 255 && receData != null && receData.length >= 6) {
					// Bytes 4 and 5 hold the two-letter command code, for example 'q','a' for a
					// search reply or 'c','l' for a login reply.
					char keyChar = (char) (receData[4] & 0xFF);
					char valueChar = (char) (receData[5] & 0xFF);
					// a.返回插座搜索结果
					if (keyChar == 'q' && valueChar == 'a') {
						if (receData.length < 42) {
							LogUtil.e(TAG,"onReceive()-qa数据长度不足：" + receData.length);
							return;
						}
						// Offsets used below: model text from byte 6 (31 bytes), uid hex from byte
						// 7 (12 bytes), password hex from byte 19 (12 bytes), time from byte 37,
						// status at byte 41, hence the 42-byte minimum.
						String uid = StringUtil.bytesToHexString(receData, 7, 12).trim();
						LogUtil.d(TAG,"返回qa结果-[" + uid + "]");
						// Replies are accepted only while the search timeout is still
						// pending, and only for uids not already stored, so late replies and known
						// outlets are ignored.
						if (mHandler.hasMessages(What.QA_TIMEOUT_WHAT) && !uidsMap.containsKey(uid)) {
							String password = StringUtil.bytesToHexString(receData,19, 12).trim();
							String model = StringUtil.bytesToString(receData, 6, 31);
							String[] productModel_arr = context.getResources().getStringArray(R.array.product_model);
							/** 获取wifi模组的型号 */
							final String retStr = model.substring(0, 3);
							// Only the first 3 characters of the reported model are compared with
							// the first 3 of entry 3 of the product_model array.
							final String wifiStr = productModel_arr[3].substring(0, 3);
							/** retStr和wifiStr的字符串必须相等，才认为是本项目的插座 */
							if (!retStr.equals(wifiStr)) {
								LogUtil.e(TAG,"表示是其它产品发送过来的数据model=" + model + ",retStr="+ retStr + ",wifiStr=" + wifiStr);
							} else {
								OutletVersionDao outletVersionDao = new OutletVersionDao(context);
								OutletVersion outletVersion = outletVersionDao.queryOutletVerionByUidAndTableNo(uid, 1);
								// The version and countdown rows are created only when no version
								// row for table 1 exists, so an outlet seen in an earlier search
								// is not given duplicates.
								if (outletVersion == null) {
									/** 保存该路插座的版本号 */
									outletVersionDao.insOutletVersions(uid);
									/** 保存倒计时 */
									Countdown countdown = new Countdown();
									countdown.setUid(uid);
									countdown.setCommand(255);
									countdown.setOperation(0);
									countdown.setSecond(0);
									countdown.setStartTime(0L);
									new CountdownDao(context).insCountdown(countdown);
								}
								long time = StringUtil.byteTolong(receData, 37);
								int status = receData[41] & 0xff;
								Socket socket = new Socket();
								socket.setUid(uid);
								socket.setPassword(password);
								socket.setModel(model);
								socket.setStatus(status);
								socket.setTime(time);
								// A second reply from the same uid within the window replaces the
								// earlier Socket, so each uid yields one outlet.
								socketsMap.put(uid, socket);
								LogUtil.i(TAG,"onReceive()-[" + uid+ "]插座返回了搜索qa结果\n" + socket);
								/** 默认udp */
								SocketModel.saveModel(context, uid, 1);
								// 4 marks an outlet found but not yet synced; finish treats every
								// value other than 255 as a failed sync and deletes that outlet.
								outletsFlagMap.put(uid, 4);
							}
						} else
							LogUtil.e(TAG,"onReceive()-qa超时时间外");
						// b.登录ok
					} else if (keyChar == 'c' && valueChar == 'l') {
						if (receData.length < 18) {
							LogUtil.e(TAG,"onReceive()-cl数据长度不足：" + receData.length);
							return;
						}
						// The cl reply carries the uid one byte earlier than the qa reply, from
						// byte 6.
						String uid = StringUtil.bytesToHexString(receData, 6, 12).trim();
						LogUtil.i(TAG,"返回登录cl[" + uid + "]结果");
						// The reply counts only while the login timeout is still queued and it
						// is for the outlet being logged in now; otherwise a late or foreign reply
						// would start a second sync.
						if (mHandler.hasMessages(What.CL_TIMEOUT_WHAT) && uid.equals(cUid)) {
							// Clearing the pending resend and timeout messages before
							// handling the result keeps them from firing after a reply has
							// arrived.
							mHandler.removeMessages(What.QG_RESEND_WHAT);
							mHandler.removeMessages(What.QG_TIMEOUT_WHAT);
							mHandler.removeMessages(What.CL_RESEND_WHAT);
							mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
							int result = ProgressData.progressLogin(context,receData);
							// The application map can be null before any search has set it, so a
							// fresh map is created and then stored back.
							Map<String, Integer> hasRtSockets_map = wifiOutletApplication.getHasRtSockets_map();
							if (hasRtSockets_map == null)
								hasRtSockets_map = new HashMap<String, Integer>();
							 if (result == 0) {
								LogUtil.i(TAG,"返回登录成功，开始读版本表");
								hasRtSockets_map.put(uid, 10);
								wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
								// A successful login moves straight on to reading the version
								// table. A failure marks the outlet with 6 and advances to the next one.
								rtVerionTable(uid,true);
							} else {
								hasRtSockets_map.put(uid, 6);
								wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
								mHandler.sendEmptyMessage(What.DO_NEXT_SOCKET_WHAT);
							}
						} else
							LogUtil.e(TAG,"消息队列中不存在LOGINTIMEOUTMSG消息，不处理返回的登录结果");
						// c.读表
					} else if (keyChar == 'r' && valueChar == 't') {
						LogUtil.d(TAG,"接收到读表rt数据");
						// Table data is handled only while the read-table or version-table
						// timeout is pending; the lost-packet check is cancelled
						// because data arrived.
						if (mHandler.hasMessages(What.RT_TIMEOUT_WHAT)|| mHandler.hasMessages(What.READ_VERSION_TIMEOUT_WHAT)) {
							// Data has arrived, so a pending lost-packet check is dropped;
							// ReadTableManage can schedule a new one.
							mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
							if (null != progressReadDataHandler) {
								Message msg = progressReadDataHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putByteArray("receData", receData);
								msg.setData(bundle);
								// handleMessage is called directly, not sent, so progressRTData
								// runs on the receiver's calling thread rather than on the
								// read-data looper thread.
								progressReadDataHandler.handleMessage(msg);
							} else
								LogUtil.e(TAG,"没有启动处理读表数据线程");
						} else
							LogUtil.e("过了读版本表或读其它表超时时间");
					}
				} else {
					intent.getIntExtra("event", -1);
				}
			}
		}
	}

	/**
	 * Builds the handler and registers the receiver at once, so replies for Constant.search_action
	 * are received from construction until stop, unReceiver or finish unregisters it.
	 */
	public Search(Context context,PopupWindow popupWindow,int actionFlag) {
		this.context = context;
		this.popupWindow = popupWindow;
		this.actionFlag = actionFlag;
		wifiOutletApplication = WifiOutletApplication.getInstance();
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (null != mHandler) {
					// Only a byte[] in msg.obj is passed on as a command, which the login resend
					// uses; a String or an empty message gives handlerMsg a null command.
					if (msg.obj instanceof String) {
						final int what = msg.what;
						// Each message is handled on its own new thread, so handlerMsg may send
						// network commands and block on sleeps without holding up the handler's
						// thread.
						new Thread() {
							public void run() {
								handlerMsg(null,what);
							}
						}.start();
					} else {
						final byte[] cmd_b = (byte[]) msg.obj;
						final int what = msg.what;
						new Thread() {
							public void run() {
								handlerMsg(cmd_b, what);
							}
						}.start();
					}
				}
			}
		};
		// Sets the current screen flag to SEARCH in the application.
		wifiOutletApplication.setCurrentActivityFlag(Constant.SEARCH);
		if (null != loginReceiver) {
			BroadcastUtil.unregisterBroadcast(loginReceiver, context);
			loginReceiver = null;
		}
		loginReceiver = new LoginReceiver();
		BroadcastUtil.recBroadcast(loginReceiver, context,Constant.search_action);
	}

	/**
	 * The whole search runs on a new thread, because queryAllOutletCmd sleeps between broadcasts
	 * and does database work.
	 */
	public void start() {
		new Thread() {
			public void run() {
				if (tablesMap == null)
					tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
				else
					tablesMap.clear();
				if (outletsFlagMap != null)
					outletsFlagMap.clear();
				else
					outletsFlagMap = new HashMap<String, Integer>();
				// An earlier read-data looper is quit before a new one is started, so one search
				// never leaves a second table-processing thread running.
				if (progressReadDataHandler != null) {
					progressReadDataHandler.getLooper().quit();
					progressReadDataHandler = null;
				}
				/** 启动处理读表数据的线程 */
				new ProgressReadDataThread().start();
				// The read-data thread sets progressReadDataHandler only after it has started
				// running; rt data arriving before then is only logged.
				queryAllOutletCmd();
			}
		}.start();
	}

	/**
	 * Cancels every pending timer and stops the read-data looper before unregistering the
	 * receiver, so no queued message outlives the search.
	 */
	public void stop() {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(loginReceiver, context);
	}

	/** 处理msg */
	private void handlerMsg(byte[] cmd_b, int what) {
		/** 搜索qa超时事件到，操作接收到的新插座 */
		if (what == What.QA_TIMEOUT_WHAT) {
			// The search window is over: later qa replies are ignored because the receiver checks
			// for this message.
			mHandler.removeMessages(What.QA_TIMEOUT_WHAT);
			LogUtil.e("handlerMsg()-qa超时时间到，检查是否接收到新插座");
			if (outletsFlagMap.size() > 0) {
				LogUtil.i(TAG,"handlerMsg()-探索到新插座，数据同步！");
				if (tablesMap == null)
					tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
				else
					tablesMap.clear();
				// The application is handed outletsFlagMap itself, so flags written through the
				// application map are read here and in finish only if the application returns this
				// same map object.
				wifiOutletApplication.setHasRtSockets_map(outletsFlagMap);
				Map<String, String> outletUidToIpMap = MinaService.outletUidToIpMap;
				// Outlets are added in the HashMap's iteration order, and getNextSocket visits
				// them in that same list order.
				for (Socket socket:socketsMap.values()) {
					Outlet outlet = new Outlet();
					outlet.setUid(socket.getUid());
					outlet.setLocalPassword(socket.getPassword());
					outlet.setModel(socket.getModel());
					outlet.setStatus(socket.getStatus());
					outlet.setTime(socket.getTime());
					outlet.setUdpIp(outletUidToIpMap.get(socket.getUid()));
					outlets.add(outlet);
				}
				if (outlets.size() > 0) {
					new OutletDao(context).insSockets(outlets);
					LogUtil.d(TAG,"handlerMsg()-搜索到的新插座： " + outlets);
					LogUtil.d(TAG,"handlerMsg()-搜索到的新插座的标志： " + outletsFlagMap);
					// Sync starts with the first outlet; the rest follow by DO_NEXT_SOCKET_WHAT
					// through getNextSocket.
					Outlet outlet = outlets.get(0);
					cUid = outlet.getUid();
					LogUtil.d(TAG,"handlerMsg()-当前同步的插座："+ outlet);
					byte[] loginCmd_b = CmdUtil.getUdpLoginCmd(cUid,outlet.getLocalPassword());
					login(loginCmd_b,true);
				} else {
					LogUtil.e(TAG,"系统错误：搜索到新插座，但到数据库查询新插座时却查询不出来。");
					unReceiver();
					mHandler.post(new Runnable() {
						public void run() {
							removeAllMsg();
							ToastUtil.showToast(context, R.string.sysCrash);
							PopupWindowUtil.disPopup(popupWindow);
						}
					});
				}
			} else {
				LogUtil.e("handlerMsg()-查询不到插座");
				// UI work is posted to mHandler's thread, because handlerMsg runs on a background
				// thread.
				mHandler.post(new Runnable() {
					public void run() {
						if (actionFlag == 1) {
							ToastUtil.show(context, R.string.queryAllOutlet_fail, 1);
							PopupWindowUtil.disPopup(popupWindow);
						} else if (actionFlag == 2) {
							LogUtil.e("handlerMsg()-Search时查询不到插座");
							BroadcastUtil.sendBroadcast(context, 1, Constant.SEARCH, Constant.config_action);
							removeAllMsg();
						}
					}
				});
			}
		} else if (what == What.CL_RESEND_WHAT) {// 登录超时事件到，则重新发送登录指令
			LogUtil.w(TAG,"handlerMsg()-重新发送登录指令");
			// Sends again only while the login timeout is still queued; login(..., false) removes
			// CL_RESEND_WHAT and adds no new one, so each login attempt is resent at most once.
			if (mHandler.hasMessages(What.CL_TIMEOUT_WHAT))
				login(cmd_b,false);
			else
				LogUtil.e(TAG,"handlerMsg()-过了登录超时时间，不能重新发送登录指令");
		}
		/** 登录超时事件到，操作下一个 */
		else if (what == What.CL_TIMEOUT_WHAT) {
			// Both login messages are removed, so no resend goes out for an outlet that has
			// already been skipped.
			mHandler.removeMessages(What.CL_RESEND_WHAT);
			mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
			/**
			 * 必须先判断当前操作的设备是udp还是tcp，tcp时如果超过登录超时时间，则要把设备状态改成离线的
			 */
			if (SocketModel.getModel(context, cUid) == 2)
				new OutletDao(context).updOutletStatus(cUid, 2);
			LogUtil.e(TAG,"handlerMsg()-登录[" + cUid + "]插座超时，操作下一个插座");
			mHandler.sendEmptyMessage(What.DO_NEXT_SOCKET_WHAT);
		}
		/** 重发读版本表指令 */
		else if (what == What.READ_VERSION_RESEND_WHAT) {
			LogUtil.w(TAG,"handlerMsg()-重新发送读版本表指令");
			// As with login, the version-table read is resent at most once, since
			// rtVerionTable(..., false) removes the resend message without scheduling another.
			if (mHandler.hasMessages(What.READ_VERSION_TIMEOUT_WHAT))
				rtVerionTable(cUid,false);
			else
				LogUtil.e(TAG,"handlerMsg()-过了读版本表超时时间，不能再次发送读版本表指令");
		}
		/** 读版本表超时事件到， */
		else if (what == What.READ_VERSION_TIMEOUT_WHAT) {
			LogUtil.e(TAG,"handlerMsg()-读[" + cUid+ "]插座返回版本表数据超时，读取下一个插座");
			mHandler.sendEmptyMessage(What.DO_NEXT_SOCKET_WHAT);
		} else if (what == What.CHECK_PACKETS_LOSE_WHAT) {
			LogUtil.e(TAG,"handlerMsg()-检查包丢失");
			// A lost-packet check is made only during the table-read window; tablesMap tells
			// ReadTableManage which packets have arrived for cUid.
			if (mHandler.hasMessages(What.RT_TIMEOUT_WHAT)) {
				LogUtil.i(TAG,"handlerMsg()-读表超时时间内");
				mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				ReadTableManage.checkLosePackets(
						(HashMap<Integer, HashMap<Integer, Integer>>) tablesMap,
						null, mHandler, cUid);
			} else
				LogUtil.e(TAG,"handlerMsg()-过了读表超时时间，不再检查包丢失");
		} else if (what == What.RT_TIMEOUT_WHAT) {
			LogUtil.e(TAG,"handlerMsg()-读插座[" + cUid+ "]表超时，操作下一个插座");
			mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			// The next outlet is logged in and read as after a version-table timeout; moving on
			// ends the sync when none is left.
			mHandler.sendEmptyMessage(What.DO_NEXT_SOCKET_WHAT);
		} else if (what == What.DO_NEXT_SOCKET_WHAT) {
			// Every read-phase timer of the previous outlet is removed first, so none of them
			// fires against the next outlet.
			mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
			mHandler.removeMessages(What.READ_VERSION_RESEND_WHAT);
			mHandler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
			mHandler.removeMessages(What.RT_TIMEOUT_WHAT);
			LogUtil.d(TAG,"handlerMsg()-操作下一个插座");
			final Outlet outlet = getNextSocket();
			if(null ==outlet){
				LogUtil.i(TAG,"handlerMsg()-已是最后一个插座，数据同步结束2");
				finish();
			} else {
				if (tablesMap == null)
					tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
				else
					tablesMap.clear();
				cUid = outlet.getUid();
				// The next outlet is forced to UDP mode before login, so login timing and send
				// addressing use the UDP branch.
				SocketModel.saveModel(context, cUid, 1);
				byte[] loginCmd_b = CmdUtil.getUdpLoginCmd(cUid, outlet.getLocalPassword());
				login(loginCmd_b, true);
			}
		}
	}

	/**
	 * Type 1 broadcasts and type 0 sends to one address. A non-zero return means failure: the
	 * command is sent again once after 50 ms and the second result is not checked.
	 */
	private void send(byte[] cmd_b, int type) {
		int ret = -1;
		switch (type) {
		case 1:
			ret = MinaService.sendBroadcast(cmd_b);
			if (ret != 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				MinaService.sendBroadcast(cmd_b);
			}
			break;
		case 0:
			// The TCP host is used unless the current outlet is in UDP mode (1), in which case the
			// IP it was seen at is used.
			String ip = MinaService.tcpHost;
			if (SocketModel.getModel(context, cUid) == 1)
				ip = MinaService.outletUidToIpMap.get(cUid);
			ret = MinaService.send(cmd_b, ip);
			if (ret != 0) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
				MinaService.send(cmd_b, ip);
			}
			break;
		default:
			break;
		}
	}

	/** 查询当前网络下的所有插座 */
	private void queryAllOutletCmd() {
		// Clears any earlier timeout, so a repeated call starts a fresh 5000 ms window.
		mHandler.removeMessages(What.QA_TIMEOUT_WHAT);
		int wifiFlag = WifiUtil.checkNet(context);
		if (wifiFlag == -1) {
			LogUtil.e(TAG,"连接网络失败");
			// Ends the search as a search that found no outlet: the popup closes or the caller is told.
			mHandler.sendEmptyMessage(What.QA_TIMEOUT_WHAT);
		} else if (wifiFlag == 1) {
			OutletDao outletDao = new OutletDao(context);
			// Outlets already stored are marked through updAllOutletNewFlag before their uids are
			// collected; the receiver then skips those uids.
			outletDao.updAllOutletNewFlag();
			List<Outlet> outlets = outletDao.queryAllOutlets();
			if (uidsMap == null)
				uidsMap = new HashMap<String, String>();
			else
				uidsMap.clear();
			if(socketsMap==null)
				socketsMap = new HashMap<String, Socket>();
			else
				socketsMap.clear();
			int uidLength = outlets.size();
			for (int i = 0; i < uidLength; i++) {
				String uid = outlets.get(i).getUid();
				uidsMap.put(uid, uid);
			}
			int searchTime = 5000;
			mHandler.sendEmptyMessageDelayed(What.QA_TIMEOUT_WHAT,searchTime);
			byte[] qaCmd = CmdUtil.getQueryAllOutletBrodcastCmd();
			// After each of the 3 broadcasts, sent 200 ms apart, the timeout is armed again, so
			// the window ends 5000 ms after the last send, about 5.6 s after the first.
			for (int i = 0; i < 3; i++) {
				// qa搜索时发送广播指令，发送3遍
				LogUtil.d(TAG,"第[" + i + "]次qa");
				send(qaCmd, 1);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				mHandler.removeMessages(What.QA_TIMEOUT_WHAT);
				mHandler.sendEmptyMessageDelayed(What.QA_TIMEOUT_WHAT,searchTime);
			}
			LogUtil.e(TAG,"是否过了qa超时时间： " + mHandler.hasMessages(What.QA_TIMEOUT_WHAT));
		} else {
			// Neither result -1 nor 1 from checkNet: the timeout is cleared and only an error is
			// logged, so no result is reported and the popup stays.
			mHandler.removeMessages(What.QA_TIMEOUT_WHAT);
			String errorStr = StringUtil.getStringByStringId(context,R.string.setDevice_tcp_error);
			LogUtil.e(TAG,errorStr);
		}
	}

	/** 登录 */
	private void login(byte[] loginCmd_b, boolean addMsg) {
		// The new attempt replaces any queued resend, which stops a stale resend from firing
		// alongside it.
		mHandler.removeMessages(What.CL_RESEND_WHAT);
		// A first attempt (addMsg true) sets the outlet to 6, the same value a failed login sets,
		// and arms one resend plus one timeout, both chosen by UDP (1) or TCP mode.
		if (addMsg) {
			Map<String, Integer> hasRtSockets_map = wifiOutletApplication
					.getHasRtSockets_map();
			if (hasRtSockets_map == null)
				hasRtSockets_map = new HashMap<String, Integer>();
			hasRtSockets_map.put(cUid, 6);
			wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
			mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
			Message msg = mHandler.obtainMessage();
			msg.what = What.CL_RESEND_WHAT;
			// The command rides in msg.obj, so the CL_RESEND_WHAT branch of handlerMsg can resend
			// it unchanged.
			msg.obj = loginCmd_b;
			mHandler.sendMessageDelayed(msg, SocketModel.getModel(context, cUid) == 1 ? DelayTime.RESEND_UDP_TIME
					: DelayTime.RESEND_TCP_TIME);
			mHandler.sendEmptyMessageDelayed(What.CL_TIMEOUT_WHAT,
					SocketModel.getModel(context, cUid) == 1 ? DelayTime.TIMEOUT_UDP_TIME : DelayTime.TIMEOUT_TCP_TIME);
		}
		send(loginCmd_b, 0);
	}

	/** 读版本表 */
	private void rtVerionTable(final String uid, final boolean addMsg) {
		// Sends the version-table read on its own thread; its resend and timeout messages are
		// queued only after the send and its one retry have returned.
		LogUtil.d("start rtVerionTable()");
		new Thread(){
			public void run(){
				byte[] rVersionTableCmd = CmdUtil.getReadTableCmd(uid,wifiOutletApplication.getSessionId() ,1,0, 0, 0);
				int model = SocketModel.getModel(context, uid);
				String ip = MinaService.outletUidToIpMap.get(uid);
				// Unlike send, the default address here is the outlet's seen IP, and only TCP mode
				// (2) switches to the TCP host.
				if (model == 2)
					ip = MinaService.tcpHost;
				int ret = MinaService.send(rVersionTableCmd, ip);
				if (ret != 0) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
					MinaService.send(rVersionTableCmd, ip);
				}
				mHandler.removeMessages(What.READ_VERSION_RESEND_WHAT);
				if (addMsg) {
					// Same timing as login: a resend at 1500/3000 ms and a give-up at
					// 2500/5000 ms for UDP/TCP.
					mHandler.sendEmptyMessageDelayed(What.READ_VERSION_RESEND_WHAT, model == 1 ? DelayTime.RESEND_UDP_TIME
							: DelayTime.RESEND_TCP_TIME);
					mHandler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
					mHandler.sendEmptyMessageDelayed(What.READ_VERSION_TIMEOUT_WHAT,
							model == 1 ? DelayTime.TIMEOUT_UDP_TIME : DelayTime.TIMEOUT_TCP_TIME);
				}
			}
		}.start();
		LogUtil.d("end rtVerionTable()");
	}

	/***
	 * 获得下一个插座
	 * 
	 * @return
	 */
	private Outlet getNextSocket() {
		// Returns the outlet after the one whose uid matches cUid and makes it current. With
		// outlets [A, B, C] and cUid B it returns C; with cUid C, or a cUid not in the list, it
		// returns null.
		boolean flag = false;
		String tempuid;
		int size = 0;
		Outlet outlet = null;
		size = outlets.size();
		// 取出下一个插座的信息
		for (int i = 0; i < size; i++) {
			outlet = outlets.get(i);
			tempuid = outlet.getUid();
			if (flag) {
				cUid = tempuid;
				return outlet;
			}
			if (tempuid.equals(cUid))
				flag = true;
		}
		return null;
	}

	/**
	 * Quitting the looper may throw if it has already stopped, and the error is ignored.
	 * DO_NEXT_SOCKET_WHAT and the QG messages are not in the removed set.
	 */
	private void removeAllMsg() {
		try {
			if (null != progressReadDataHandler) {
				progressReadDataHandler.getLooper().quit();
				progressReadDataHandler = null;
			}
		} catch (Exception e) {
		}
		if (null != mHandler) {
			mHandler.removeMessages(What.QA_TIMEOUT_WHAT);
			mHandler.removeMessages(What.CL_RESEND_WHAT);
			mHandler.removeMessages(What.CL_TIMEOUT_WHAT);
			mHandler.removeMessages(What.READ_VERSION_RESEND_WHAT);
			mHandler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
			mHandler.removeMessages(What.RT_TIMEOUT_WHAT);
			mHandler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		}
	}

	public void unReceiver() {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(loginReceiver, context);
	}

	/***
	 * 数据同步结束
	 */
	private void finish() {
		// The result is worked out in a task posted to mHandler's thread, while unReceiver below
		// runs at once, before that task.
		if (null != mHandler) {
			mHandler.post(new Runnable() {
				public void run() {
					List<String> uids = new ArrayList<String>();
					Iterator<String> iterator = outletsFlagMap.keySet().iterator();
					boolean hasNewOutlet = false;
					while(iterator.hasNext()){
						String uid = iterator.next();
						int flag = outletsFlagMap.get(uid);
						// 255 means every table of that outlet was read, so a single fully synced
						// outlet is enough to report success.
						if(flag==255)//有插座数据同步成功才能算是此次搜索到了插座
							hasNewOutlet = true;
						else if (flag != 255) {
							LogUtil.e(TAG,"finish()-[" + uid + "]插座数据同步失败");
							uids.add(uid);
						}
					}
					if (uids.size() > 0)
						new OutletDao(context).delSockets(uids);
					if (hasNewOutlet) {
						PopupWindowUtil.disPopup(popupWindow);
						ToastUtil.showToast(context, R.string.find_success);
						BroadcastUtil.sendBroadcast(context, 2, Constant.SEARCH, Constant.config_action);
					} else{
						ToastUtil.showToast(context, R.string.queryAllOutlet_fail);
						BroadcastUtil.sendBroadcast(context, 1, Constant.SEARCH, Constant.config_action);
					}
				}
			});
		}
		unReceiver();
	}

	/**
	 * Runs a Looper for table data and publishes its Handler through progressReadDataHandler; the
	 * loop ends when start or removeAllMsg quits it.
	 */
	private class ProgressReadDataThread extends Thread {
		public void run() {
			Looper.prepare();
			progressReadDataHandler = new Handler() {
				public void handleMessage(Message msg) {
					LogUtil.d(TAG,"接收到要处理的读表的数据");
					Bundle bundle = msg.getData();
					byte[] receData = bundle.getByteArray("receData");
					ReadTableManage.progressRTData(context, mHandler,receData, tablesMap);
				}
			};
			Looper.loop();
		}
	}
}
