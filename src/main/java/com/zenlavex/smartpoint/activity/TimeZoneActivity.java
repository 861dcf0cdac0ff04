/*
 * Lets the user choose a time zone from a bundled XML list and pushes that choice to every outlet
 * stored in the database. confirm() saves the choice to preferences, shows a full-screen progress
 * popup and asks ReadTablesAction to read one table from each uid. TimeZoneReceiver takes each
 * step's result: a successful read sends a table-modify ("tm") command, a tm reply with status 0
 * updates the database and sends a clock-sync ("cs") command, and a cs reply closes that uid. The
 * handler drives resends, timeouts and reconnects for these steps. Static success and failure
 * counters for the read, tm and cs steps decide when every uid is finished and the popup can
 * close.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.adapter.TimeZoneAdapter;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.MyTimeZone;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.ReadTablesAction;
import com.zenlavex.smartpoint.core.ReconnectAction;
import com.zenlavex.smartpoint.core.TableError;
import com.zenlavex.smartpoint.core.TableManager;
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
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class TimeZoneActivity extends Activity implements OnItemClickListener {
	private String TAG = "TimeZoneActivity";
	private WifiOutletApplication wa;
	/**
	 * Filled by confirm() from the database; its size is the target that the receiver's completion
	 * check compares each pair of counters against.
	 */
	List<String> uids = new ArrayList<String>();
	private MyTimeZone selectedTimeZone; // 用户选择的时区
	private static final String XMLTAG_TIMEZONE = "timezone";
	/**
	 * These six counters are static, so they are shared by every instance of this activity;
	 * confirm() resets them all before a new run starts.
	 */
	private static int rtsuccessflag = 0; // 发送表读取成功标记
	private static int rtfailflag = 0; // 发送表读取失败标记
	private static int tmsuccessflag = 0; // 发送表管理成功标记
	private static int tmfailflag = 0; // 发送表管理失败标记
	private static int cssuccessflag = 0; // 发送时钟同步成功标记
	private static int csfailflag = 0; // 发送时钟同步失败标记
	private PopupWindow popupWindow;
	private ReadTablesAction readTablesAction;
	private Context context; // 上下文对象
	private Map<Integer, HashMap<Integer, Integer>> tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
	private Handler progressReadDataHandler;
	private List<MyTimeZone> timezone_list; // 时区列表
	private TimeZoneReceiver timezoneReceiver; // 时区广播
	private CheckBox daylight_cb; // 是否夏令时选框
	/**
	 * Code saved to preferences and written to the outlet: 0 and 1 for zones with decimal part 0,
	 * 2 and 3 for decimal part 5, the even value meaning daylight saving is on.
	 */
	private int DST = 1; // 用DST来表示夏令时和时区的状态
	private int daylight = 0; // 夏令时
	/**
	 * Static, so the value of the last selection or last initialisation survives into any new
	 * instance of the activity until it is overwritten.
	 */
	private static int timeZonedecimal = 0; // 时区小数数值
	private static int timeZoneInt = 0; // 时区整数数值
	/**
	 * Runs on the main thread; every message carries a uid in obj, and the per-uid removes and
	 * hasMessages checks depend on that uid being an interned String.
	 */
	private Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				int msgWhat = msg.what;
				if (handler != null) {
					if (msgWhat == What.TM_RESEND_WHAT) {
						// 重发表操作指令
						String uid = ((String) msg.obj).intern();
						// Handler matches message objects by reference, which is why uids are
						// interned; this drops any other queued tm resend for the uid before buf
						// goes out again, while the tm timeout stays queued.
						handler.removeMessages(What.TM_RESEND_WHAT, uid);
						LogUtil.e(TAG, "handleMessage()-再次发送表操作指令");
						byte[] cmd = msg.getData().getByteArray("buf");
						send(cmd, uid);
					} else if (msgWhat == What.TM_TIMEOUT_WHAT) {
						// 表操作超时
						String uid = ((String) msg.obj).intern();
						// On timeout both the tm resend and the tm timeout for this uid are
						// cleared before reconnecting, so no late resend follows the reconnect.
						handler.removeMessages(What.TM_RESEND_WHAT, uid);
						handler.removeMessages(What.TM_TIMEOUT_WHAT, uid);
						LogUtil.e(TAG, "handleMessage()-表操作超时，重连...");
						// No clock sync follows for this socket, so the tm and cs failures are
						// counted; a broadcast without a flag runs the receiver's completion check.
						tmfailflag++;
						csfailflag++;
						BroadcastUtil.sendBroadcast(context, -1, Constant.timeZoneActivity);
						// The read already counted as a success for this uid, so only tm and cs
						// are counted above before the reconnect starts.
						reConnect(uid);
					} else if (msgWhat == What.RECONNECT) {
						// 重连超时
						String uid = ((String) msg.obj).intern();
						LogUtil.e(TAG, "handleMessage()-重连超时");
						// A reconnect that has run past RECONNECT_TIME is stopped through
						// finish(true); the counters are not changed here.
						handler.removeMessages(What.RECONNECT, uid);
						if (reconnectAction != null) {
							reconnectAction.finish(true);
						}
					} else if (msgWhat == What.CS_RESEND_WHAT) {
						// 重发cs指令
						LogUtil.w(TAG, "handleMsg()-重新发送cs指令");
						String uid = ((String) msg.obj).intern();
						byte[] cmd = msg.getData().getByteArray("buf");

						// The cs resend is posted 1.5 s and its timeout 2.5 s ahead; the
						// resend only goes out while the timeout for this uid is still pending,
						// i.e. no cs reply has cleared it.
						if (handler.hasMessages(What.CS_TIMEOUT_WHAT, uid)) {
							send(cmd, uid);
						} else {
							LogUtil.e(TAG, "handleMsg()-过了cs超时时间");
						}
					} else if (msgWhat == What.CS_TIMEOUT_WHAT) {
						// cs超时
						LogUtil.e(TAG, "handleMsg()-cs超时");
						// A cs timeout counts as a failure, and a broadcast without a flag runs the
						// receiver's completion check so it can still reach uids.size().
						csfailflag++;
						BroadcastUtil.sendBroadcast(context, -1, Constant.timeZoneActivity);
					}
				} 
			};
		};
	/**
	 * At most one ReconnectAction is kept; reConnect() finishes the previous one before it creates
	 * a new one.
	 */
	private ReconnectAction reconnectAction;
	/**
	 * Overwritten by reConnect() and by the receiver each time a uid is looked up, so it only
	 * holds the outlet of the latest step.
	 */
	private Outlet socket;
	private TimeZoneAdapter timezoneAdapter; // 时区数据适配器
	private int position; // 时区位置
	private String tzId; // 时区ID
	ListView timezone_lView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_timezone);

		wa = WifiOutletApplication.getInstance();

		context = TimeZoneActivity.this;

		// 是否夏令时选框
		daylight_cb = (CheckBox) findViewById(R.id.daylight_cb);
		// Keeps daylight in step with the box; confirm() combines daylight with the zone's decimal
		// part to recompute DST, so the box can override the zone's own daylight value.
		daylight_cb
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// 选用夏令时
							daylight = 1;
						} else {
							// 非夏令时
							daylight = 0;
						}
					}
				});

		// 初始化时区
		initTimeZoneList();

		// Drops any receiver left from an earlier registration before a new one is registered, so
		// results are not handled twice.
		if (timezoneReceiver != null) {
			BroadcastUtil
					.unregisterBroadcast(timezoneReceiver, context);
			timezoneReceiver = null;
		}

		WifiOutletApplication.getInstance().setCurrentActivityFlag(Constant.TIMEZONEACTIVITY);

		// 注册广播接收器
		timezoneReceiver = new TimeZoneReceiver();
		// Both the ReadTablesAction results (flag READTABLE) and the raw device replies (flag 255)
		// arrive through this receiver.
		BroadcastUtil.recBroadcast(timezoneReceiver, context,
				Constant.timeZoneActivity);

	}

	/**
	 * 初始化时区
	 */
	private void initTimeZoneList() {
		// 通过xmlpullparser获取时区列表
		timezone_list = getZones();

		// 读取首选项文件
		tzId = TimeZoneUtil.getTzId(context);
		// 首选项文件里面的tzId为空时使用默认时区ID
		if (tzId == null || "".equals(tzId)) {
			// With no saved tzId, DateUtil's default id is matched against the list instead.
			tzId = DateUtil.getTimeZoneIdDefault();
		}

		// If several entries share the id, the last one wins; if none match, position keeps its
		// current value, which is 0 on a fresh activity, so the first zone is used.
		for (int i = 0; i < timezone_list.size(); i++) {
			MyTimeZone timeZoneTemp = timezone_list.get(i);
			if (timeZoneTemp.getId().equals(tzId)) {
				position = i;
			}
		}
		// 初始化adapter
		timezoneAdapter = new TimeZoneAdapter(TimeZoneActivity.this,
				timezone_list, tzId);

		if (timezone_lView != null) {
			timezone_lView.destroyDrawingCache();
			timezone_lView = null;
		}

		timezone_lView = (ListView) findViewById(R.id.timezoneList_lv);
		timezone_lView.setVisibility(View.VISIBLE);
		timezone_lView.setAdapter(timezoneAdapter);
		timezone_lView.setOnItemClickListener(this);
		timezone_lView.setSelection(position);
		// The receiver reads selectedTimeZone when it builds the tm command, so it must be set
		// before any broadcast arrives.
		selectedTimeZone = timezone_list.get(position);
		timeZonedecimal = selectedTimeZone.getTimeZonedecimal();
		timeZoneInt = selectedTimeZone.getTimeZoneInt();

		// 是否夏令时
		DST = TimeZoneUtil.getDST(context);
		// 若首选项文件为空 DST不读首选项
		if (tzId == null || "".equals(tzId)) {
			DST = 1;
		}
		// 根据DST来判断时钟校验框的状态
		if (DST == 1 || DST == 3) {
			// 选用非夏令时
			daylight_cb.setChecked(false);
		} else {
			// 使用夏令时
			daylight_cb.setChecked(true);
		}

		LogUtil.d(TAG, "initTimeZoneList() - tzId = " + tzId + " DST = " + DST
				+ " position = " + position);

	}

	/**
	 * Parses the time-zone XML resource into MyTimeZone objects; the offset and daylight values
	 * come from DateUtil for each id, and only the display name and id come from the file.
	 */
	private List<MyTimeZone> getZones() {

		List<MyTimeZone> myData = new ArrayList<MyTimeZone>();
		try {
			XmlResourceParser xrp;
			// The value of the string resource R.string.en chooses the file: "en", "cn" or "ru"
			// pick a file, and any other value falls back to the English one.
			String language = getResources().getString(R.string.en);
			if (language.equals("en")) {
				xrp = getResources().getXml(R.xml.timezones); // 英文版
			} else if (language.equals("cn")) {
				xrp = getResources().getXml(R.xml.timezones_zh);// 中文版
			} else if (language.equals("ru")) {
				xrp = getResources().getXml(R.xml.timezones_ru);// 俄文版
			} else {
				xrp = getResources().getXml(R.xml.timezones); //默认英文
			}

			// Moves to the root start tag and then one event past it, so the loop below walks the
			// root's children and stops at the root's end tag.
			while (xrp.next() != XmlResourceParser.START_TAG)
				continue;
			xrp.next();

			// 开始循环遍历xml文件
			while (xrp.getEventType() != XmlResourceParser.END_TAG) {
				// Skips text and other events up to the next child start tag; reaching
				// END_DOCUMENT here returns the zones read so far.
				while (xrp.getEventType() != XmlResourceParser.START_TAG) {
					if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
						return myData;
					}
					xrp.next();
				}
				// Tags with any other name are skipped by the end-tag loop below.
				if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
					MyTimeZone cTimeZone = new MyTimeZone();
					// 标签的第一个属性为时区ID
					String id = xrp.getAttributeValue(0);
					// 读取标签里的文本
					String displayName = xrp.nextText();
					// Integer part, decimal part and daylight flag are looked up by id, so an
					// entry whose id DateUtil does not know cannot be built from the file alone.
					String timezone = DateUtil.getTimeZoneById(id);
					// 获取id对应的时区信息
					Map<String, Integer> timeZoneMap = DateUtil
							.getTimeZoneMapById(id);
					// 时区的整数部分
					int timeZoneInt = timeZoneMap.get("tzInteger");
					// 时区的小数部分
					int timeZonedecimal = timeZoneMap.get("tzdecimal");
					// 是否是夏令时
					int daylight = timeZoneMap.get("daylight");

					cTimeZone.setId(id);
					cTimeZone.setDisplayName(displayName);
					cTimeZone.setDaylight(daylight);
					cTimeZone.setTimezone(timezone);
					cTimeZone.setTimeZoneInt(timeZoneInt);
					cTimeZone.setTimeZonedecimal(timeZonedecimal);

					LogUtil.d(TAG, "cTimeZone = " + cTimeZone);

					myData.add(cTimeZone);
				}

				// After nextText() the parser already sits on the entry's end tag, so this loop
				// only advances for tags that were skipped; the next() below then steps past that
				// end tag.
				while (xrp.getEventType() != XmlResourceParser.END_TAG) {
					xrp.next();
				}
				xrp.next();
			}

			xrp.close();
		} catch (XmlPullParserException e) {
			// On a parse or read error the partly filled list is still returned by the return
			// below.
			Log.e(TAG, "Ill-formatted timezones.xml file");
		} catch (IOException e) {
			Log.e(TAG, "Unable to read timezones.xml file");
		}

		return myData;
	}

	/**
	 * 修改插座时区
	 */
	public void confirm(View v) {
		rtsuccessflag = 0;
		rtfailflag = 0;
		tmsuccessflag = 0;
		tmfailflag = 0;
		cssuccessflag = 0;
		csfailflag = 0;
		// Closes the popup of an earlier run before the network checks, which may return early.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		// checkNet returning -1 shows net_not_connect and 2 shows settingNotWifi; for any other
		// value the outlet model is checked against it.
		int wifiFlag = WifiUtil.checkNet(context);
		if (wifiFlag == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e(context, R.string.net_not_connect);
			return;
		} else if (wifiFlag == 2) {
			// 当前网络不是无线则提示配置！
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		} else {
			// An outlet of model 2 is only configured when checkNet returned 1; every other model
			// passes with any value other than -1 and 2.
			int model = SocketModel.getModel(context, wa.getCurrentUid());

			if (model == 2 && (wifiFlag != 1)) {
				// 如果是有线插座，并且当前网络不是无线则提示配置！
				ToastUtil.showToast(context, R.string.settingNotWifi);
				LogUtil.e(context, R.string.settingNotWifi);
				return;
			}
		}

		// 由于考虑到时区有0.5时区的情况，保存时区需要加上是否是夏令时
		if (daylight == 1 && timeZonedecimal == 0) {
			// 回调夏令时回调给插座.即0
			DST = 0;
		} else if (daylight == 0 && timeZonedecimal == 0) {
			// 不使用夏令时回调给插座.即1
			DST = 1;
		} else if (daylight == 1 && timeZonedecimal == 5) {
			// 回调夏令时回调给插座.即2
			DST = 2;
		} else if (daylight == 0 && timeZonedecimal == 5) {
			// 不使用夏令时回调给插座.即3
			DST = 3;
		}

		// 显示进度
		View progress_view = LayoutInflater.from(this).inflate(
				R.layout.progress_popup, null);

		// 全屏显示进度窗口
		popupWindow = new PopupWindow(progress_view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow, context);
		// The popup stays up until the receiver's completion check, the empty-uid case below or a
		// failed command build dismisses it.
		popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

		if (tablesMap == null) {
			tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
		} else {
			tablesMap.clear();
		}

		OutletDao outletDao = new OutletDao(context);
		// 获得所有插座的uid
		uids = outletDao.queryAllUids();
		LogUtil.d(TAG, "confirm() - ids = " + uids);

		// With no outlets nothing would ever reach the receiver, so the popup is closed here; the
		// completion check also rejects a size of 0.
		if (uids.isEmpty()) {
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.no_socket_error);
			return;
		}

		// 保存数据
		TimeZoneUtil.saveTzId(context, tzId);
		// DST here reflects the checkbox, not only the zone: unchecking the box on a zone with
		// decimal part 0 saves 1 rather than 0.
		TimeZoneUtil.saveDST(context, DST);
		TimeZoneUtil.savePosition(context, position);
		TimeZoneUtil.saveTimeZoneDecimal(context, timeZonedecimal);
		TimeZoneUtil.saveTimeZoneInt(context, timeZoneInt);

		LogUtil.d(TAG, "TimeZone [tzId=" + tzId + ", timeZoneInt="
				+ timeZoneInt + ", timeZonedecimal=" + timeZonedecimal
				+ ", position=" + position + ", DST=" + DST + "]");

		// 获取到时区后循环读出每个插座的时区是否一致
		int[] tableNos = { 4 };
		// One read is started per uid; each result comes back as a READTABLE broadcast whose event
		// is either DO_NEXT_SOCKET_WHAT or RT_TIMEOUT_WHAT.
		for (String id : uids) {
			LogUtil.d(TAG, "confirm() - id = " + id);
			// The field is replaced on each pass, so it only keeps the action for the last uid.
			readTablesAction = new ReadTablesAction(context);
			// 每次只能读单个插座的某一个字段表
			readTablesAction.read(tableNos, id, Constant.timezone_action);
		}
	}

	/**
	 * Starts a reconnect for one outlet and arms a timeout that stops it through the RECONNECT
	 * message.
	 */
	private void reConnect(final String uid) {
		if (handler != null) {
			// Posting runs the body on the handler's thread, the same thread that handles
			// RECONNECT, so reconnectAction is not touched from two threads.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (reconnectAction != null) {
						reconnectAction.finish(true);
						reconnectAction = null;
					}
					reconnectAction = new ReconnectAction(TimeZoneActivity.this);
					socket = new OutletDao(context).queryOutletByUid(uid);
					List<Outlet> sockets = new ArrayList<Outlet>();
					sockets.add(socket);
					LogUtil.d(TAG, "reConnect() - uid = " + uid + "socket"
							+ socket);
					// Without an object this removes the pending reconnect timeout for every uid,
					// so only the newest reconnect is timed.
					handler.removeMessages(What.RECONNECT);
					Message msgTemp = handler.obtainMessage();
					msgTemp.what = What.RECONNECT;
					msgTemp.obj = uid;
					// 重连超时
					handler.sendMessageDelayed(msgTemp, DelayTime.RECONNECT_TIME);
					// The outlet is looked up again from the database; the list passed on holds
					// only that one outlet.
					reconnectAction.reconnect(sockets, Constant.modifydevice_action,
							3);
				}
			});
		}
	}


	/**
	 * Sends on a new thread so that network I/O stays off the caller's thread; the uid is turned
	 * into an IP through MinaService's map.
	 */
	private void send(final byte[] cmd, final String uid) {
		new Thread() {

			@Override
			public void run() {
				String ip = MinaService.outletUidToIpMap.get(uid);
				int sendRet = MinaService.send(cmd, ip);

				// A non-zero result is treated as a failed send: after 50 ms the command goes out
				// once more and the second result is not checked.
				if (sendRet != 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					LogUtil.d(TAG, "重新发送send() - uid = " + uid);

					MinaService.send(cmd, ip);
				}
			}
		}.start();
	}


	/*
	 * 点击返回键，退出Activity @param v
	 */
	public void back(View v) {
		// Stops the looper of progressReadDataHandler if one was set, swallowing any exception,
		// then unregisters and clears pending messages through onDestroy before finishing.
		try {
			if (progressReadDataHandler != null) {
				progressReadDataHandler.getLooper().quit();
				progressReadDataHandler = null;
			}
		} catch (Exception e) {
		}

		this.onDestroy();
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Takes all values from the clicked zone, including its own daylight flag, replacing any
		// earlier checkbox choice.
		this.position = position;
		selectedTimeZone = timezone_list.get(position);
		tzId = selectedTimeZone.getId();
		timeZonedecimal = selectedTimeZone.getTimeZonedecimal();
		timeZoneInt = selectedTimeZone.getTimeZoneInt();
		// Example: daylight 1 with decimal part 5 gives DST 2, and daylight 0 with decimal part 0
		// gives 1; a decimal part other than 0 or 5 leaves DST at its previous value.
		daylight = selectedTimeZone.getDaylight();
		// 由于考虑到时区有0.5时区的情况，保存时区需要加上是否是夏令时
		if (daylight == 1 && timeZonedecimal == 0) {
			// 回调夏令时回调给插座.即0
			DST = 0;
		} else if (daylight == 0 && timeZonedecimal == 0) {
			// 不使用夏令时回调给插座.即1
			DST = 1;
		} else if (daylight == 1 && timeZonedecimal == 5) {
			// 回调夏令时回调给插座.即2
			DST = 2;
		} else if (daylight == 0 && timeZonedecimal == 5) {
			// 不使用夏令时回调给插座.即3
			DST = 3;
		}
		LogUtil.d(TAG, "onItemClick()　－　selectedTimeZone　 = "
				+ selectedTimeZone);
		// Passes the new id to the adapter so it can mark the chosen row.
		timezoneAdapter.refresh(tzId);
		// Changing the box fires its listener, which sets daylight again, here to the same value
		// the zone gave.
		if (DST == 1 || DST == 3) {
			// 非夏令时
			daylight_cb.setChecked(false);
		} else {
			// 选用夏令时
			daylight_cb.setChecked(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterBroadcast(timezoneReceiver, context);
		if (handler != null) {
			// Clearing every message stops resends, timeouts and reconnect timeouts from firing
			// after the activity is gone.
			handler.removeCallbacksAndMessages(null);
		}
	}


	/**
	 * 时区广播接收器
	 * 
	 */
	private class TimeZoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both kinds of broadcast update the shared counters and socket under this lock; the
			// nested block further down takes the same lock again, which Java allows for the same
			// thread.
			synchronized (TAG) {
				// Broadcasts sent without a flag, such as those from the handler's timeouts, match
				// neither branch and only run the completion check at the end.
				int flag = intent.getIntExtra("flag", -1);

				LogUtil.d(TAG, "onReceive()-接收到广播 flag = " + flag);
				if (flag == Constant.READTABLE) {
					// 本地操作
					int event = intent.getIntExtra("event", -1);
					String uid = intent.getStringExtra("uid");
					// Interned so that later removes and hasMessages calls find the messages
					// queued with this uid.
					uid = uid.intern();
					socket = new OutletDao(context).queryOutletByUid(uid);

					if (event == What.DO_NEXT_SOCKET_WHAT) {
						// 读表成功，发送修改插座时区的表管理指令
						rtsuccessflag++;
						LogUtil.d(TAG, "onReceive() - uid = " + uid
								+ " rtsuccessflag = " + rtsuccessflag);
						try {
							// The outlet gets the new DST code and the selected zone's integer
							// part; TableManager then builds the modify command from this updated
							// outlet.
							socket.setDST(DST);
							socket.setTimeZone(selectedTimeZone.getTimeZoneInt());
							LogUtil.d(TAG, "onReceive() - socket" + socket);
							byte[] buf = new TableManager()
									.getModifyTableCmd(1,
											socket,
											"outlet");
							// The resend is queued at RESEND_UDP_TIME and the timeout at
							// TIMEOUT_UDP_TIME; a tm reply in time cancels both.
							Message msgTemp = handler
									.obtainMessage();
							msgTemp.what = What.TM_RESEND_WHAT;
							msgTemp.obj = uid;
							Bundle data = new Bundle();
							data.putByteArray("buf", buf);
							msgTemp.setData(data);
							handler.sendMessageDelayed(msgTemp,
									DelayTime.RESEND_UDP_TIME);

							Message msgTemp1 = handler
									.obtainMessage();
							msgTemp1.what = What.TM_TIMEOUT_WHAT;
							msgTemp1.obj = uid;
							handler.sendMessageDelayed(msgTemp1,
									DelayTime.TIMEOUT_UDP_TIME);
							send(buf, uid);
						} catch (Exception e) {
							// No tm or cs count is added for this uid on this path, so the popup
							// is dismissed here directly.
							e.printStackTrace();
							PopupWindowUtil
									.disPopup(popupWindow);
							ToastUtil.showToast(context,
									R.string.failSet);
						}
					} else if (event == What.RT_TIMEOUT_WHAT) {
						// A failed read means no tm or cs step follows for this uid, so all three
						// failures are counted at once.
						handler.removeMessages(What.RT_RESEND_WHAT, uid);
						rtfailflag++;
						tmfailflag++;
						csfailflag++;
						reConnect(uid);
						LogUtil.d(TAG, "onReceive() - rtfailflag" + rtfailflag);
					}

				} else if (flag == 255) {
					synchronized (TAG) {
						// A raw reply: bytes 4 and 5 hold two command letters, the uid is built as
						// hex from the bytes starting at offset 6, and byte 22 holds the status.
						byte[] receData = intent.getByteArrayExtra("receData");
						if (receData != null) {
							char cmd1 = (char) (receData[4] & 0xFF);
							char cmd2 = (char) (receData[5] & 0xFF);

							if (cmd1 == 't' && cmd2 == 'm') {
								final String uid = StringUtil.bytesToHexString(
										receData, 6, 12).trim().intern();
								socket = new OutletDao(context)
										.queryOutletByUid(uid);

								socket.setDST(DST);
								if(selectedTimeZone == null) {
									LogUtil.e(TAG, "onReceive()　－　selectedTimeZone为空");
								}
								socket.setTimeZone(selectedTimeZone.getTimeZoneInt());

								LogUtil.d(TAG, "onReceive()　－　返回表管理结果,newUid = "
										+ uid + "socket" + socket);
								// A reply is only handled while its timeout is still queued; a
								// late reply after the timeout has already counted failures is
								// ignored.
								if (handler.hasMessages(What.TM_TIMEOUT_WHAT, uid)) {
									handler.removeMessages(What.TM_RESEND_WHAT, uid);
									handler.removeMessages(What.TM_TIMEOUT_WHAT, uid);

									int status = receData[22] & 0xFF;
									LogUtil.d(TAG, "onReceive() - status" + status);
									// Only status 0 is a tm success; 252 gets one more write, and
									// any other status counts tm and cs failures.
									if (status ==0) {
										tmsuccessflag++;
										LogUtil.d(TAG, "onReceive() - tmsuccessflag = "
												+ tmsuccessflag 
												+ " newUid = " + uid
												+ " socket" + socket);

										// 修改插座时区
										OutletDao outletDao = new OutletDao(
												context);
										// The local copy is updated only after the outlet has
										// accepted the change.
										int result = outletDao
												.updSocketTimeZone(socket);

										// A result of 0 is logged as success and leads to the
										// clock sync; any other result counts a cs failure.
										if (result == 0) {
											LogUtil.e(TAG, "onReceive() - 修改插座信息成功，"
													+ " uid = " + uid);
											// curSeconds counts seconds from 1900: subtracting
											// ADD_SYNC_CLOCK (1900 to 1970) and multiplying by
											// 1000 gives Unix milliseconds for the log.
											long curSeconds = DateUtil.getSecondsSince1900(context);
											LogUtil.i(TAG,
													"onReceive() - 转化后的时间：当前时间"
															+ "["
															+ DateUtil
																	.millisecondToDateStr(System
																			.currentTimeMillis())
															+ "],插座时间" + "["
															+ DateUtil
																	.millisecondToDateStr((curSeconds - Constant.ADD_SYNC_CLOCK) * 1000)
															+ "]");

											// The session id from the application and the seconds
											// since 1900 go into the cs command for this uid.
											byte[] cmd = CmdUtil
													.getClockSynchronizationCmd(
															uid,
															wa.getSessionId(),	
															curSeconds);
											// Any cs messages still queued for this uid are
											// dropped so only one resend and one timeout are
											// active.
											handler.removeMessages(What.CS_RESEND_WHAT, uid);
											handler.removeMessages(What.CS_TIMEOUT_WHAT,
													uid);
											Message msgTemp = handler
													.obtainMessage();
											msgTemp.what = What.CS_RESEND_WHAT;
											msgTemp.obj = uid;
											Bundle data = new Bundle();
											data.putByteArray("buf", cmd);
											msgTemp.setData(data);
											handler.sendMessageDelayed(msgTemp,
													DelayTime.RESEND_UDP_TIME);

											Message msgTemp1 = handler
													.obtainMessage();
											msgTemp1.what = What.CS_TIMEOUT_WHAT;
											msgTemp1.obj = uid;
											// The resend at 1.5 s leaves its reply a second
											// before this 2.5 s timeout.
											handler.sendMessageDelayed(msgTemp1,
													DelayTime.TIMEOUT_UDP_TIME);
											// The cs timeout is already queued, so a null command
											// still ends as a cs failure when that timeout fires.
											if (cmd == null) {
												LogUtil.d(TAG, "end sync()2");
											} else {
												send(cmd, uid);
												LogUtil.e(
														TAG,
														"onReceive()-发送时间同步请求，"
																+ "uid = " + uid);
											}
										} else {
											// No clock sync is sent for this socket.
											csfailflag++;
											LogUtil.e(context,
													R.string.modifyOutlet_fail);
										}
									} else {
										LogUtil.d(TAG, "onReceive() - tmfailflag"
												+ tmfailflag);
										// Status 252 triggers one more write with fresh retry and
										// timeout messages; nothing is counted for this reply.
										if (status == 252) {
											// 发送覆盖设备指令
											LogUtil.e(TAG,
													"onReceive()-"
															+ "写入失败，重新发送一次");

											// The rebuilt command comes from the same updated
											// outlet, with new resend and timeout messages, so a
											// second reply goes through the tm path again.
											try {
												byte[] buf = new TableManager()
														.getModifyTableCmd(1,
																socket,
																"outlet");
												Message msgTemp = handler
														.obtainMessage();
												msgTemp.what = What.TM_RESEND_WHAT;
												msgTemp.obj = uid;
												Bundle data = new Bundle();
												data.putByteArray("buf", buf);
												msgTemp.setData(data);
												handler.sendMessageDelayed(msgTemp,
														DelayTime.RESEND_UDP_TIME);

												Message msgTemp1 = handler
														.obtainMessage();
												msgTemp1.what = What.TM_TIMEOUT_WHAT;
												msgTemp1.obj = uid;
												handler.sendMessageDelayed(msgTemp1,
														DelayTime.TIMEOUT_UDP_TIME);
												send(buf, uid);
											} catch (Exception e) {
												e.printStackTrace();
												PopupWindowUtil
														.disPopup(popupWindow);
												ToastUtil.showToast(context,
														R.string.failSet);
											}
											// Leaving here skips the completion check for this
											// broadcast; the outcome of this uid is counted when
											// the second reply or its timeout arrives.
											return;
										} else {
											// The write failed, so no clock sync follows and the
											// cs step is also counted as failed.
											tmfailflag++;
											csfailflag++;
											// 管理表错误,提示系统错误
											LogUtil.e(TableError
													.getTableManageError(context,
															status));
											ToastUtil.showToast(context,
													R.string.sysCrash);
										}
									}
								} else {
									LogUtil.e(TAG,
											"onReceive() - 过了表管理超时时间");
								}
							} else if (cmd1 == 'c' && cmd2 == 's') {
								// 接收到cs命令执行结果
								final String cUid = StringUtil.bytesToHexString(
										receData, 6, 12).trim().intern();
								LogUtil.i(TAG, "[" + cUid + "]插座返回cs结果");
								// Same rule as for tm: only a reply that arrives while its cs
								// timeout is still queued is counted.
								if (handler.hasMessages(What.CS_TIMEOUT_WHAT, cUid)) {
									handler.removeMessages(What.CS_RESEND_WHAT, cUid);
									handler.removeMessages(What.CS_TIMEOUT_WHAT, cUid);
									int status = receData[22] & 0xFF;
									if (status == 0) {
										LogUtil.i(
												TAG,
												"onReceive() -"
														+ "时钟同步处理成功");
										cssuccessflag++;
									} else {

										LogUtil.e(
												TAG,
												"onReceive() -"
														+ "时钟同步处理失败");
										csfailflag++;
									}
								} else {
									LogUtil.e(TAG, "不在时钟同步超时时间内");
								}
							}
						}
					}

				}

				LogUtil.d(TAG, "onReceive() - rtsuccessflag = " + rtsuccessflag
						+ " rtfailflag=" + rtfailflag + " tmsuccessflag="
						+ tmsuccessflag + " tmfailflag = " + tmfailflag
						+ " cssuccessflag=" + cssuccessflag + " csfailflag = "
						+ csfailflag + " uids.size=" + uids.size());

				// Each uid must have ended every step, with success or failure: for 3 uids, a run
				// with 2 successful reads and 1 read timeout reaches rt 3, tm 3 and cs 3, and
				// closes the popup.
				if (rtfailflag + rtsuccessflag == uids.size()
						&& tmfailflag + tmsuccessflag == uids.size()
						&& csfailflag + cssuccessflag == uids.size()
						&& uids.size() != 0) {
					LogUtil.d(TAG, "onReceive() - disPopup");
					PopupWindowUtil.disPopup(popupWindow);
					// The R.string.en value also picks the final toast: "ru" gets the clock-sync
					// message and every other value gets the time-zone message.
					String language = getResources().getString(R.string.en);
					if (language.equals("ru")) {
						ToastUtil.show(context,
								R.string.clock_synchronization_success,
								Toast.LENGTH_LONG);
					} else {
						ToastUtil.show(context,
								R.string.timeZone_synchronization_completed,
								Toast.LENGTH_LONG);
					}

				}
			}
		}
	}
}
