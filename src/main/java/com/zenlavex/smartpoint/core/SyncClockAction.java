/*
 * Finds outlets whose clock drifts from the phone's or whose time zone or DST differs. After the
 * user confirms in a popup, it brings each of them in line, one at a time. The constructor
 * registers a broadcast receiver and runs init on a background thread. init fills syncClockOutlets
 * and syncClockMap (uid to step type) and posts the prompt. Confirming calls sync, which picks the
 * next outlet via cUid, sends a table-modify (tm) or clock-sync (cs) command and arms resend and
 * timeout messages on handler. Replies reach receive, which cancels the timers, records an outcome
 * and calls sync again; once no outlet is left, unReceiver tears everything down.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.adapter.SyncClockOutletsAdapter;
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
import com.zenlavex.smartpoint.utils.DateUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.TimeZoneUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncClockAction {
	private String TAG = SyncClockAction.class.getSimpleName();
	/** 需要同步时钟的插座 */
	private List<Outlet> syncClockOutlets;
	/** 插座uid与同步类型的Map */
	private Map<String, Integer> syncClockMap;
	private Context context;
	private PopupWindow popupWindow;
	private PopupWindow proPopup;
	/**
	 * Application singleton that holds the sync type, the session id and hasRtSockets_map.
	 */
	private WifiOutletApplication wa = WifiOutletApplication.getInstance();
	private MyReceiver receiver;
	/**
	 * Uid of the outlet currently being handled. Null makes getNextSocket start from the first
	 * outlet, and send looks up the IP by this value. Being static, it is shared by every
	 * instance.
	 */
	private static String cUid;
	/**
	 * Phone's integer zone offset from TimeZoneUtil. When it reads -13, init and sync replace it
	 * with the integer part of DateUtil's default zone.
	 */
	private int phoneTimeZone;
	/**
	 * DST flag compared with each outlet's. It is set to 3 when the default zone has a nonzero
	 * decimal part.
	 */
	private int DST;

	/**
	 * Passes each broadcast's flag and raw bytes to receive on a new thread. A missing flag
	 * becomes -1, which receive ignores.
	 */
	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "onReceive()-接收到广播");
			final int flag = intent.getIntExtra("flag", -1);
			final byte[] receData = intent.getByteArrayExtra("receData");
			new Thread() {
				public void run() {
					SyncClockAction.this.receive(receData, flag);
				};
			}.start();
		}

	}

	/**
	 * DEVICEACTIVITY sets sync type 1 and SMARTCONFIGACTIVITY sets sync type 2. Any other value leaves the
	 * outlet list empty, so no popup is shown and the sync type is reset to 0.
	 */
	public SyncClockAction(Context c, final int activity) {
		this.context = c;
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new MyReceiver();
		// The receiver is registered before the background init starts, so it is in place before
		// any command can be sent.
		BroadcastUtil.recBroadcast(receiver, context, Constant.sync_clock_action);
		// init reads the database, so it runs off the calling thread and posts its UI work through
		// handler.
		new Thread() {
			@Override
			public void run() {
				SyncClockAction.this.init(activity);
			}
		}.start();
	}

	/**
	 * 同步时间
	 * 
	 * @param v
	 */
	private void syncClock(View v) {
		// Both popup buttons route here. Cancel only dismisses, and the dismiss listener set in
		// init then resets the sync type to 0.
		if (v.getId() == R.id.synClockCancle_btn) {
			PopupWindowUtil.disPopup(popupWindow);
		} else {
			VibratorUtil vu = new VibratorUtil();
			vu.setVirbrator(context);
			View progress_view = LayoutInflater.from(context).inflate(R.layout.progress_popup, null);

			proPopup = null;
			proPopup = new PopupWindow(progress_view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			PopupWindowUtil.initPopup(proPopup, context);
			proPopup.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

			LogUtil.d(TAG, "开始同步时间");
			// Clearing cUid makes getNextSocket return the first outlet, so sync starts at the top
			// of the list.
			cUid = null;
			sync();
		}
	}

	/**
	 * 找出需要同步时钟的插座，有则弹出同步提示框
	 * 
	 * @param activity
	 *            来源页面
	 */
	private void init(int activity) {

		// Starts empty, so an activity value other than the two below yields no candidates.
		List<Outlet> outlets = new ArrayList<Outlet>();
		if (activity == Constant.DEVICEACTIVITY) {
			wa.setSyncType(1);
			outlets = new OutletDao(context).queryAllOutlets();
		} else if (activity == Constant.SMARTCONFIGACTIVITY) {
			wa.setSyncType(2);
			outlets = new OutletDao(context).queryAllOutlets();
		}
		// The list and map are reused or created so each init starts from empty, since
		// getNextSocket and sync read them later.
		if (syncClockOutlets != null) {
			syncClockOutlets.clear();
		} else {
			syncClockOutlets = new ArrayList<Outlet>();
		}
		if (syncClockMap != null) {
			syncClockMap.clear();
		} else {
			syncClockMap = new HashMap<String, Integer>();
		}
		Map<String, Integer> hasRtSockets_map = wa.getHasRtSockets_map();
		// Without this map no outlet can qualify. init then returns without showing a popup, and
		// the sync type stays as set above.
		if (hasRtSockets_map == null) {
			return;
		}
		// Seconds since the Unix epoch, the same unit as an outlet's time after ADD_SYNC_CLOCK is
		// subtracted.
		long currentTime = System.currentTimeMillis()/1000;

		LogUtil.d(TAG, "init() - System.currentTimeMillis = " + System.currentTimeMillis());
		phoneTimeZone = TimeZoneUtil.getTimeZoneInt(context);

		DST = TimeZoneUtil.getDST(context);

		// Same fallback as in sync: the default zone supplies the integer offset, and a fractional
		// zone is flagged through DST.
		if (phoneTimeZone == -13) {

			String id = DateUtil.getTimeZoneIdDefault();
			Map<String, Integer> timeZoneMap = DateUtil.getTimeZoneMapById(id);
			phoneTimeZone = timeZoneMap.get("tzInteger");
			int timeZonedecimal = timeZoneMap.get("tzdecimal");
			if (timeZonedecimal != 0) { // 半个时区用DST=3标记
				DST = 3;
			}
		}
		LogUtil.d(TAG, "init() - 当前手机时区为:" + phoneTimeZone + "夏令时和半个时区混合标志为" + DST);
		for (Outlet outlet : outlets) {

			long time = outlet.getTime() - Constant.ADD_SYNC_CLOCK; // 插座时间（自1900年起）转为Unix时间戳

			String uid = outlet.getUid();
			LogUtil.d(TAG, "init() - [" + uid + "]插座时间time=" + time + ",currentTime=" + currentTime + ",插座timmZone=" + outlet.getTimeZone() + ",model="
					+ SocketModel.getModel(context, uid) + ",status=" + outlet.getStatus() + ",hasRtSockets_map.get(uid)=" + hasRtSockets_map.get(uid) + ",DST="
					+ outlet.getDST());
			LogUtil.i(TAG, "init() - 转化后的时间：当前时间[" + DateUtil.millisecondToDateStr(currentTime * 1000) + "],插座时间[" + DateUtil.millisecondToDateStr(time * 1000)
					+ "]");
			try {
				LogUtil.d(TAG, "init() - SocketModel.getModel(context, uid)=" + SocketModel.getModel(context, uid) + ",outlet.getStatus()=" + outlet.getStatus()
						+ ",hasRtSockets_map.get(uid)=" + hasRtSockets_map.get(uid));
			} catch (Exception e) {
			}

			// Only outlets of model 1, with a status other than 2 and a hasRtSockets_map entry of
			// 0xFF, are checked. Every other outlet is skipped.
			if (SocketModel.getModel(context, uid) == 1 && outlet.getStatus() != 2 && hasRtSockets_map.get(uid) != null
					&& hasRtSockets_map.get(uid).intValue() == 0XFF) {

				// Drift is tested in both directions against 300 s. For example, time 1000 and
				// currentTime 1301 differ by 301, so the outlet is out of sync, while a difference
				// of exactly 300 is not.
				if (time - currentTime > 60 * 5 || currentTime - time > 60 * 5) {
					LogUtil.w(TAG, "init() - [" + uid + "]插座时间偏差超过5min");
					// If zone and DST already match, only the clock is sent (type 0). Otherwise
					// type 2 updates zone and DST first, and a successful tm reply then sends the
					// clock as well.
					if (outlet.getTimeZone() == phoneTimeZone && outlet.getDST() == DST) {

						syncClockMap.put(uid, 0); // 0表示修改时间
					} else {
						LogUtil.w(TAG, "init() - [" + uid + "]插座时区或夏令时不一样，先同步时区或夏令时再修改时间");
						syncClockMap.put(uid, 2); // 2表示先修改时区
					}
					syncClockOutlets.add(outlet);

				} else {
					// A small drift alone is ignored, but a zone or DST mismatch still queues a
					// type 2 update.
					if (outlet.getTimeZone() == phoneTimeZone && outlet.getDST() == DST) {
						// 时区相同，夏令时相同，直接过滤
						continue;
					} else {
						LogUtil.w(TAG, "init() - [" + uid + "]插座时区或夏令时不一样，同步时区或夏令时");
						syncClockMap.put(uid, 2); // 2表示先修改时区
						syncClockOutlets.add(outlet);
					}
				}
			}
		}

		if (syncClockOutlets.size() > 0) {
			LogUtil.d(TAG, "需要时钟同步");
			// The popup is built inside a Runnable posted to handler, so it runs on handler's
			// thread instead of this background one, after a 50 ms delay.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					View view = LayoutInflater.from(context).inflate(R.layout.synclokc_popup, null);

					ListView listView = (ListView) view.findViewById(R.id.outlets_lv);

					// The adapter lists the same syncClockOutlets that sync later walks through.
					SyncClockOutletsAdapter syncClockOutletsAdapter = new SyncClockOutletsAdapter(context, syncClockOutlets);
					listView.setAdapter(syncClockOutletsAdapter);
					Button synClockYes_btn = (Button) view.findViewById(R.id.synClockYes_btn);
					synClockYes_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							syncClock(v);
						}
					});
					Button synClockCancle_btn = (Button) view.findViewById(R.id.synClockCancle_btn);
					synClockCancle_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							syncClock(v);
						}
					});

					popupWindow = null;
					popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.tran_bg));
					popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

					// Any dismissal of the prompt resets the sync type to 0.
					popupWindow.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							if (wa != null) {
								wa.setSyncType(0);
							}

						}
					});
				}
			}, 50);
		} else {
			wa.setSyncType(0);
			LogUtil.i(TAG, "init() - 时间一致，不需要时钟同步");
		}

	}

	/**
	 * 处理定时器相关的消息
	 * 
	 * @param buf
	 * @param what
	 */
	private void handleMsg(byte buf[], int what) {
		LogUtil.d(TAG, "start handleMsg()");
		// Message pairs work as follows. The tm and cs resends send the command again after 1.5 s;
		// their timeouts come at 2.5 s. A resend happens only while its timeout is still pending.
		if (what == What.TM_RESEND_WHAT) {
			LogUtil.w(TAG, "handleMsg()-重新发送tm指令");
			if (handler.hasMessages(What.TM_TIMEOUT_WHAT)) {
				send(buf);
			} else {
				LogUtil.e(TAG, "handleMsg()-过了tm超时时间");
			}
		} else if (what == What.TM_TIMEOUT_WHAT) {
			// A tm timeout marks the outlet 4, the value a successful tm reply also sets, and
			// moves on to the next outlet without sending a clock command.
			LogUtil.e(TAG, "handleMsg()-tm超时");
			syncClockMap.put(cUid, 4);
			sync();
		} else if (what == What.CS_RESEND_WHAT) {
			LogUtil.w(TAG, "handleMsg()-重新发送cs指令");
			if (handler.hasMessages(What.CS_TIMEOUT_WHAT)) {
				send(buf);
			} else {
				LogUtil.e(TAG, "handleMsg()-过了cs超时时间");
			}
		} else if (what == What.CS_TIMEOUT_WHAT) {
			LogUtil.e(TAG, "handleMsg()-cs超时");
			// A cs timeout marks the outlet -1, as a nonzero cs result does, and continues with
			// the next outlet.
			syncClockMap.put(cUid, -1);
			sync();
		}
		LogUtil.d(TAG, "end handleMsg()");
	}

	/* ************* 以下是指令接收处理 **************** */
	/**
	 * 指令接收
	 * 
	 * @param receData
	 */
	private void receive(byte[] receData, int flag) {
		// Only flag 255 is handled. Bytes 4 and 5 hold the two-letter command, the uid is read as
		// hex from offset 6, and byte 22 holds the result code.
		if (flag == 255) {
			if (receData != null) {
				char cmdChar1 = (char) (receData[4] & 0xff);
				char cmdChar2 = (char) (receData[5] & 0xff);
				if (cmdChar1 == 't' && cmdChar2 == 'm') {
					String newUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
					LogUtil.d(TAG, "progressReceive()-返回[" + newUid + "]插座tm结果");
					// A reply counts only while its timeout message is still queued. A late reply
					// is logged and dropped, because the timeout has already moved sync on.
					if (handler.hasMessages(What.TM_TIMEOUT_WHAT)) {
						handler.removeMessages(What.TM_RESEND_WHAT);
						handler.removeMessages(What.TM_TIMEOUT_WHAT);
						int status = receData[22] & 0xff;
						// Status 0 saves the phone's zone and DST for this outlet and then sends
						// the clock command. It uses the same resend and timeout arming as type 0
						// in sync.
						if (status == 0) {
							syncClockMap.put(newUid, 4);
							Outlet socket = new OutletDao(context).queryOutletByUid(newUid);
							// The database stores the DST sent to the outlet, which init compares.
							socket.setDST(DST);
							socket.setTimeZone(phoneTimeZone);

							OutletDao outletDao = new OutletDao(context);
							outletDao.updSocketTimeZone(socket);
							LogUtil.d(TAG, "更新时区成功，发送修改同步时间指令");
							// Stale cs timers are cleared before new ones are armed, so one outlet
							// never has two timeouts pending.
							handler.removeMessages(What.CS_RESEND_WHAT);
							handler.removeMessages(What.CS_TIMEOUT_WHAT);
							long phoneTime = System.currentTimeMillis() / 1000 + Constant.ADD_SYNC_CLOCK; // Unix时间戳转为自1900年起的秒数
							byte[] syncCmd = CmdUtil.getClockSynchronizationCmd(newUid, wa.getSessionId(), phoneTime);
							// The resend message carries the command bytes so handleMsg can send
							// them again.
							Message msg = handler.obtainMessage();
							msg.obj = syncCmd;
							msg.what = What.CS_RESEND_WHAT;
							handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
							handler.sendEmptyMessageDelayed(What.CS_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
							send(syncCmd);
						} else {
							// A nonzero tm status marks the outlet 3 and skips to the next outlet
							// with no clock command.
							syncClockMap.put(newUid, 3);
							sync();
						}

					} else {
						LogUtil.e(TAG, "过了表操作超时时间");
					}
				} else if (cmdChar1 == 'c' && cmdChar2 == 's') {

					String syncUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
					LogUtil.i(TAG, "[" + syncUid + "]插座返回cs结果");

					if (handler.hasMessages(What.CS_TIMEOUT_WHAT)) {
						handler.removeMessages(What.CS_RESEND_WHAT);
						handler.removeMessages(What.CS_TIMEOUT_WHAT);
						syncClockMap.put(syncUid, 1);

						// Result 0 leaves the outlet at 1, and any other result sets it to -1.
						// Either way, sync then moves on.
						int result = receData[22] & 0xff;
						if (result == 0) {
							LogUtil.i(TAG, "时钟同步处理成功");
							syncClockMap.put(syncUid, 1);
						} else {
							LogUtil.e(TAG, "时钟同步处理失败");
							syncClockMap.put(syncUid, -1);
						}
						sync();
					} else {
						LogUtil.e(TAG, "不在时钟同步超时时间内");
					}
				}
			}

		}
	}

	/* ************* 以下是指令发送处理 **************** */
	/**
	 * 开始同步时间
	 */
	private void sync() {
		LogUtil.d(TAG, "start sync()");
		Outlet nextSocket = getNextSocket();
		LogUtil.e(TAG, "sync() - nextSocket = " + nextSocket);
		// The list is exhausted. The success toast appears whatever values syncClockMap holds, and
		// then everything is torn down.
		if (nextSocket == null) {
			toast(R.string.clock_synchronization_success);
			unReceiver();
			LogUtil.d(TAG, "end sync()1");
		} else {
			cUid = nextSocket.getUid();
			// init writes only types 0 and 2, so only those two branches build a command.
			int type = syncClockMap.get(cUid);
			LogUtil.e(TAG, "sync() - type = " + type);
			byte[] cmd = null;
			Message msg = handler.obtainMessage();
			if (type == 0) {
				long phoneTime = System.currentTimeMillis() / 1000 + Constant.ADD_SYNC_CLOCK; // Unix时间戳转为自1900年起的秒数
				cmd = CmdUtil.getClockSynchronizationCmd(cUid, wa.getSessionId(), phoneTime);
				handler.removeMessages(What.CS_RESEND_WHAT);
				handler.removeMessages(What.CS_TIMEOUT_WHAT);
				msg.what = What.CS_RESEND_WHAT;
				handler.sendEmptyMessageDelayed(What.CS_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
			} else if (type == 2) {
				// Repeats init's fallback in case phoneTimeZone still reads -13.
				if (phoneTimeZone == -13) {
					String id = DateUtil.getTimeZoneIdDefault();
					Map<String, Integer> timeZoneMap = DateUtil.getTimeZoneMapById(id);
					phoneTimeZone = timeZoneMap.get("tzInteger");
					int timeZonedecimal = timeZoneMap.get("tzdecimal");
					if (timeZonedecimal != 0) { // 半个时区用DST=3标记
						DST = 3;
					}
				}
				// The in-memory outlet takes the phone's zone and DST, and TableManager encodes it
				// as a modify command for the outlet table.
				nextSocket.setTimeZone(phoneTimeZone);
				nextSocket.setDST(DST);
				LogUtil.e(TAG, "sync() - nextSocket = " + nextSocket);
				try {
					cmd = new TableManager().getModifyTableCmd(1, nextSocket, "outlet");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				handler.removeMessages(What.TM_RESEND_WHAT);
				handler.removeMessages(What.TM_TIMEOUT_WHAT);
				msg.what = What.TM_RESEND_WHAT;
				handler.sendEmptyMessageDelayed(What.TM_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
			}

			// Both branches share this one resend message, posted after RESEND_UDP_TIME. The
			// matching timeout was posted above with TIMEOUT_UDP_TIME.
			msg.obj = cmd;
			handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
			// A null command (from an encoding exception or an unexpected type) cancels all
			// timers, shows the failure toast and closes the progress popup.
			if (cmd == null) {
				removeAllMsg();
				toast(R.string.clock_synchronization_fail);
				PopupWindowUtil.disPopup(proPopup);
				LogUtil.d(TAG, "end sync()2");
			} else {
				send(cmd);
			}
			LogUtil.d(TAG, "end sync()3");
		}
	}

	/**
	 * 下一步发送什么
	 * 
	 * @return
	 */
	private Outlet getNextSocket() {
		// Returns the first outlet when cUid is empty, otherwise the entry after the one matching
		// cUid. With [A,B,C], cUid B gives C, while cUid C, an unknown uid or an empty list gives
		// null.
		Outlet nextSocket = null;
		int size = syncClockOutlets.size();

		for (int i = 0; i < size; i++) {
			if (cUid == null || cUid.length() == 0) {
				nextSocket = syncClockOutlets.get(i);
				break;
			} else {
				if (cUid.equals(syncClockOutlets.get(i).getUid())) {
					if (i + 1 == size) {
						nextSocket = null;
						break;
					} else {
						nextSocket = syncClockOutlets.get(i + 1);
					}
					break;
				}
			}
		}
		return nextSocket;
	}

	/**
	 * 发送指令
	 * 
	 * @param cmd
	 *            指令
	 */
	private void send(byte[] cmd) {
		// The IP comes from MinaService by cUid, so cUid must be set first. A nonzero result from
		// the send gets exactly one retry after 50 ms.
		String ip = MinaService.outletUidToIpMap.get(cUid);
		int sendRet = MinaService.send(cmd, ip);
		if (sendRet != 0) {
			// 发送失败，延迟再发一次
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MinaService.send(cmd, ip);
		}
	}

	/**
	 * 移除所有消息
	 */
	private void removeAllMsg() {
		handler.removeMessages(What.TM_RESEND_WHAT);
		handler.removeMessages(What.TM_TIMEOUT_WHAT);
		handler.removeMessages(What.CS_RESEND_WHAT);
		handler.removeMessages(What.CS_TIMEOUT_WHAT);
	}

	/**
	 * 吐丝
	 * 
	 * @param textId
	 */
	private void toast(final int textId) {
		// Toasts are posted to handler because callers run on worker threads. Nothing is shown
		// once unReceiver has nulled handler.
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run() {
					ToastUtil.showToast(context, textId);
				}
			});
	}

	/**
	 * 注销广播接收者
	 */
	public void unReceiver() {
		// Timers, the sync type, the receiver, the map and the list are dropped at once. Popups
		// and references are cleared later on handler's thread.
		LogUtil.d(TAG, "start unReceiver()");
		removeAllMsg();
		wa.setSyncType(0);
		// 注销广播
		BroadcastUtil.unregisterBroadcast(receiver, context);
		if (syncClockMap != null) {
			syncClockMap.clear();
			syncClockMap = null;
		}
		if (syncClockOutlets != null) {
			syncClockOutlets.clear();
			syncClockOutlets = null;
		}
		if (handler != null)

			handler.post(new Runnable() {

				@Override
				public void run() {
					PopupWindowUtil.disPopup(popupWindow);
					PopupWindowUtil.disPopup(proPopup);
					cUid = null;
					popupWindow = null;
					proPopup = null;
					receiver = null;
					context = null;
					// handler is nulled last, so any message or toast that arrives afterwards is
					// ignored or logged.
					handler = null;
				}
			});
		LogUtil.d(TAG, "end unReceiver()");
	}

	/**
	 * Hands each message's command bytes and what code to handleMsg on a new thread. Timeout
	 * messages are sent empty, so their bytes are null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			final byte buf[] = (byte[]) msg.obj;
			final int what = msg.what;
			if (handler != null) {
				new Thread() {
					public void run() {
						SyncClockAction.this.handleMsg(buf, what);
					}
				}.start();
			} else {
				LogUtil.e(TAG, "handleMessage()-handler为空");
			}

		}
	};
}
