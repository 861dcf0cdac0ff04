/*
 * Runs the timer and countdown screens in one Activity that swaps four layouts, tracked by the
 * static currentView, while the static currentAction names the operation in progress. Edits become
 * command bytes sent through MinaService to the outlet's IP from outletUidToIpMap. Each send is
 * guarded by delayed Handler messages that resend and then time out. Replies arrive as broadcasts
 * in RuleReceiver, which reads the reply type, uses whichever timeout is still pending to tell
 * requests apart, and updates the DAOs and the screen. An add rejected with status 251 triggers a
 * table read on a helper Looper thread, after which the add is checked and retried.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.adapter.CountdownAdapter;
import com.zenlavex.smartpoint.adapter.TimingAdapter;
import com.zenlavex.smartpoint.adapter.TimingSelectDeviceAdapter;
import com.zenlavex.smartpoint.adapter.WeekAdapter;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.ReadTableManage;
import com.zenlavex.smartpoint.core.TableManager;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.DateUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.TableUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.Tools;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;
import com.zenlavex.smartpoint.view.wheelview.NumericWheelAdapter;
import com.zenlavex.smartpoint.view.wheelview.OnWheelChangedListener;
import com.zenlavex.smartpoint.view.wheelview.WheelView;
import com.zenlavex.smartpoint.view.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 定时
 *
 */
public class RuleActivity extends Activity {

	/**
	 * Set to this Activity in onCreate and used by every DAO, toast and broadcast call, including
	 * those in the inner classes and the Handler.
	 */
	private Context context;

	/**
	 * Registers a fresh RuleReceiver for Constant.timmingAction, unregistering any earlier one
	 * first, so each instance has one listener. Sets isNeedRefreshCountDown so the first countdown
	 * list built queries every outlet. currentView is static and may still hold a value from an
	 * earlier instance, so it is reset to 0 here; onResume then builds the timing list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rule);
		
		wa = WifiOutletApplication.getInstance();
		wa.setCurrentActivityFlag(Constant.TIMMINGACTIVITY);
		context = this;
		if (ruleReceiver != null) {
			BroadcastUtil.unregisterBroadcast(ruleReceiver, context);
			ruleReceiver = null;
		}
		ruleReceiver = new RuleReceiver();
		BroadcastUtil.recBroadcast(ruleReceiver, context, Constant.timmingAction);
		
		// Stored in epoch seconds, not milliseconds.
		Constant.REFRESH_COUNTDOWN_TIME = System.currentTimeMillis() / 1000;
		isNeedRefreshCountDown = true;
		
		timingDao = new TimingDao(context);

		// getScreenPixels gives width then height. Both are static and scale the layouts against a
		// 720-wide, 1136-high design: width for font sizes, height for row and panel heights.
		int[] temp = PhoneUtil.getScreenPixels(this);
		screenWidth = temp[0];
		screenHeigth = temp[1];
		
		currentView = 0;
	}

	/**
	 * Rebuilds queryCountdownUid_arr from every stored outlet, then picks the screen. On the two
	 * lists (views 0 and 1) it just rebuilds the list. In an editor, if no outlets are left it
	 * falls back to the timing list. If only the edited outlet was deleted, it returns to the
	 * matching list and, for a countdown, drops that outlet's row from countdowns_list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		LogUtil.d("onResume()");
		
		wa.setCurrentActivityFlag(Constant.TIMMINGACTIVITY);
		// Forces the next initCountdownList to query every outlet instead of reusing the cached
		// rows.
		isNeedRefreshCountDown = true;
		
		LogUtil.d("onResume() - " + timingDao.queryAllTimming2());

		List<Outlet> outlets = new OutletDao(context).queryAllOutlets();
		int size = outlets.size();
		if(queryCountdownUid_arr != null) {
			queryCountdownUid_arr = null;
		}
		queryCountdownUid_arr = new String[size];
		for (int i = 0; i < size; i++) {
			queryCountdownUid_arr[i] = outlets.get(i).getUid();
		}
		outlets.clear();

		if(currentView != 0 && currentView != 1) {
			if(size == 0) {
				setContentView(R.layout.rule);
				currentView = 0;
				initRules();
			} else {
				String uid = null;
				// Only the editor's own record is checked: currentTimming for view 2,
				// currentCountdown for view 3. If that record is null, uid stays null and the
				// screen is left as it is.
				if(currentView == 2 && currentTimming != null) {
					uid = currentTimming.getUid();
				} else if (currentView == 3 && currentCountdown != null) {
					uid = currentCountdown.getUid();
				}
				if(uid != null) {
					OutletDao outletDao = new OutletDao(context);
					if(outletDao.queryOutletByUid(uid) == null) {
						setContentView(R.layout.rule);
						RadioButton countdown_rb = (RadioButton) findViewById(R.id.countdown_rb);
						RadioButton time_rb = (RadioButton) findViewById(R.id.time_rb);
						if (currentView == 2) {
							currentView = 0;
							time_rb.setChecked(true);
							countdown_rb.setChecked(false);
						} else if (currentView == 3) {
							currentView = 1;
							time_rb.setChecked(false);
							countdown_rb.setChecked(true);
							if (countdownAdapter != null) {
								int count = countdowns_list.size();
								int pos = -1;
								for (int i = 0; i < count; i++) {
									Countdown countdown = countdowns_list.get(i);
									if (countdown.getUid().equals(uid)) {
										pos = i;
										break;
									}
								}
								if (pos != -1) {
									countdowns_list.remove(pos);
									countdownAdapter.setData(countdowns_list);
									countdownAdapter.notifyDataSetChanged();
								}
							}
						}
						// initRules reads the new currentView: 0 after a deleted timing's outlet,
						// 1 after a deleted countdown's outlet.
						initRules();
					} else {
						if(currentView == 2) {
							// The outlet still exists, so the device list is reloaded from the
							// database. selDevice toggles the list, so it opens if hidden and
							// closes if shown.
							selDevice(null);
						}
					}
				}
			}
		} else {
			LogUtil.d(TAG, "onResume() - currentView=" + currentView);
			initRules();
		}
	}

	/**
	 * Pairs with the registration made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterBroadcast(ruleReceiver, context);
	}

	/**
	 * 添加定时
	 */
	public void addTimming(View v) {
		
		// Only acts on the timing list (currentView 0). Network status -1 (no network) and status
		// 2 are refused with toasts. Switches to the timing layout with action 0 (add) and a blank
		// Timing whose number -1 marks it as new; initTimming and selTime use that -1 to leave the
		// labels empty and to seed the wheels from the clock.
		int netStatus = WifiUtil.checkNet(context);
		if (netStatus == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e("addTimming() - 无网络");
		} else if (netStatus == 2) {
			ToastUtil.showToast(context, R.string.modifyTimingTcp_error);
			LogUtil.e("addTimming() - 只能在本地创建定时");
		} else if (currentView == 0) {
			setContentView(R.layout.timing);
			currentView = 2;
			currentAction = 0;

			currentTimming = new Timing();
			currentTimming.setTimmingNo(-1);

			// Seeds the shared year..second fields from the device clock. Calendar months are
			// 0-based, so the +1 turns index 2 into month 3. Only the date is copied into the
			// timing now; hour, minute and second reach it through the wheel listeners.
			Calendar calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
			LogUtil.d(TAG, "addTimming() - 当前日期：year=" + year + ",month=" + month
					+ ",day=" + day);
			currentTimming.setYear(year);
			currentTimming.setMonth(month);
			currentTimming.setDay(day);

			// Drops references to the previous editor's views before initTimming looks them up
			// again in the newly set layout.
			releaseTimmingResource();

			// Week and device choices start empty, so save refuses the new timing until a repeat
			// mode and an outlet action are both picked.
			if (selectedWeek_map == null) {
				selectedWeek_map = new HashMap<Integer, Integer>();
			} else {
				selectedWeek_map.clear();
			}

			if (selectedDevice_map == null) {
				selectedDevice_map = new HashMap<Integer, Integer>();
			} else {
				selectedDevice_map.clear();
			}

			initTimming(currentTimming);
		}
	}

	/**
	 * 保存定时或倒计时
	 * 
	 * @param view
	 */
	public void save(View view) {
		
		// Sends the add, edit or countdown command for the open editor, chosen by the clicked
		// button: saveTimming_btn saves the timing, any other button saves the countdown. It
		// checks the network and the outlet model, shows a full-screen progress popup, then
		// validates inputs; each failed check dismisses the popup. A successful send leaves the
		// popup up and schedules a resend and a timeout; RuleReceiver or the timeout closes it
		// later.
		int netStatus = WifiUtil.checkNet(context);
		if (netStatus == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e(context, R.string.net_not_connect);
			return;
		} else if (netStatus == 2) {
			ToastUtil.showToast(context,
					(currentView == 0 || currentView == 2) ? R.string.modifyTimingTcp_error
							: R.string.modifyCountdownNotWifi);
			LogUtil.d(TAG, "save() - currentView = " + currentView + "netStatus = " + netStatus);
			LogUtil.e(TAG, context, R.string.not_wifi);
			return;
		}
				
		// A timing without an outlet uid has no target. The uid is set only by selectTimmingOrder
		// or by opening a saved timing.
		String cUid = null;
		if (currentView == 2) {
			cUid = currentTimming.getUid();
			if (cUid == null || cUid.length() == 0) {
				LogUtil.e(TAG, "save() - 没有选择插座");
				ToastUtil.showToast(context, R.string.selectDeviceOrderNull_error);
				return;
			}
		} else if (currentView == 3) {
			cUid = currentCountdown.getUid();
		}
		
		// Model 2 outlets are refused the same way as network status 2. cUid stays null outside
		// the two editors.
		int model = SocketModel.getModel(context, cUid);
		if (model == 2) {
			ToastUtil.showToast(context,
					(currentView == 0 || currentView == 2) ? R.string.modifyTimingTcp_error
							: R.string.modifyCountdownNotWifi);
			LogUtil.e(context, R.string.not_wifi);
			return;
		}

		// Cancels retries or timeouts still pending from an earlier operation so they cannot fire
		// against the new command.
		handler.removeMessages(operateTableMsg);
		handler.removeMessages(operateTableTimeoutMsg);
		handler.removeMessages(countdownMsg);
		handler.removeMessages(countdownTimeoutMsg);
		

		View progress_view = LayoutInflater.from(this).inflate(R.layout.progress_popup, null);
		progress_popup = new PopupWindow(progress_view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(progress_popup, this);
		progress_popup.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

		LogUtil.e("save() - MinaService.outletUidToIpMap="+ MinaService.outletUidToIpMap);

		if (view.getId() == R.id.saveTimming_btn) {
			// selectedWeek_map must hold key 0 for a one-time timing, or one or more day positions
			// for a repeating one.
			if (selectedWeek_map.size() <= 0) {
				ToastUtil.showToast(context, R.string.selectWeekNull_error);
				LogUtil.e("save() - 没有选择单次或周期");
				PopupWindowUtil.disPopup(progress_popup);
				return;
			}

			if (time_tv != null) {
				String time = time_tv.getText().toString().trim();
				if (time == null || time.length() == 0) {
					ToastUtil.showToast(context, R.string.notSelectTime);
					LogUtil.e("save() - 没有选择时间");
					PopupWindowUtil.disPopup(progress_popup);
					return;
				}
			}

			// A one-time timing keeps the week 0 set when position 0 was picked; only repeating
			// timings get their value from getWeekInt.
			if (selectedWeek_map.containsKey(0)) {
				String time = currentTimming.getYear() + "-" + currentTimming.getMonth() + "-" + currentTimming.getDay() 
						+ " " + currentTimming.getHour() + ":" + currentTimming.getMinute() + ":" + currentTimming.getSecond();
				long setMill = DateUtil.dateStrToMillisecond(time);
				long currentMill = System.currentTimeMillis();
				LogUtil.d("save() - time=" + time + ",setMill=" + setMill + ",currentMill=" + currentMill);
			} else {
				int week = getWeekInt();
				currentTimming.setWeek(week);
			}

			if (selectedDevice_map.size() <= 0) {
				ToastUtil.showToast(context, R.string.selectDeviceOrderNull_error);
				LogUtil.e("save() - 没有选择设备动作");
				PopupWindowUtil.disPopup(progress_popup);
				return;
			}

			// Every saved timing gets offFlag 1, and isEqualTimings compares this field too.
			currentTimming.setOffFlag(1);
			int timmingNo =  currentTimming.getTimmingNo();
			// Adding: refuse when the outlet already holds Constant.TIMING_MAX timings, then give
			// the timing the first free number among that outlet's stored numbers. isFirstRt
			// permits one table resync if the outlet answers with status 251.
			if (currentAction == 0) {
				if(isMaxTiming(currentTimming.getUid())){
					return;
				}
				timmingNo = Tools.getAvailableIndex(new TimingDao(context).queryAllTimmingNoByUid(currentTimming.getUid()));
				currentTimming.setTimmingNo(timmingNo);
				isFirstRt = true;
				isModifyTiming = false;
			} else {
				// Editing: wa's current uid is the outlet chosen in the editor, and oldTimingUid
				// is the outlet the timing was opened from. If they match, the stored record is
				// compared field by field and an unchanged timing is not sent.
				if(wa.getCurrentUid().equals(oldTimingUid)) {
					Log.d(TAG, "修改定时时没有切换到其它插座");
					currentAction = 1;
					isModifyTiming = false;
					TimingDao timingDao = new TimingDao(context);
					Timing oldTimming = timingDao.queryTimmingByUidAndTimmingNo(wa.getCurrentUid(), timmingNo);
					if(currentTimming.getValue() == oldTimming.getValue() 
							&& currentTimming.getYear() == oldTimming.getYear() 
							&& currentTimming.getMonth() == oldTimming.getMonth()
							&& currentTimming.getDay() == oldTimming.getDay()
							&& currentTimming.getHour() == oldTimming.getHour()
							&& currentTimming.getMinute() == oldTimming.getMinute()
							&& currentTimming.getSecond() == oldTimming.getSecond()
							&& currentTimming.getWeek() == oldTimming.getWeek()
							&& currentTimming.getValue() == oldTimming.getValue()) {
						ToastUtil.showToast(context, R.string.timingInfoNotChange_error);
						LogUtil.e("save() - 定时信息与原来一致.currentTimming:\n" + currentTimming);
						PopupWindowUtil.disPopup(progress_popup);
						return;
					}
				} else {
					// The outlet was changed. The timing is first deleted from the old outlet
					// (action 2 with isModifyTiming set), and RuleReceiver creates it on
					// newTimingUid once that delete succeeds. The new outlet's limit is checked
					// before anything is sent.
					Log.d(TAG, "修改定时时切换到其它插座[" + wa.getCurrentUid() + "]");
					newTimingUid = wa.getCurrentUid();
					if(isMaxTiming(newTimingUid)){
						return;
					}
					// 先删除原插座的定时，删除成功后再到新插座创建
					wa.setCurrentUid(oldTimingUid);
					currentTimming.setUid(oldTimingUid);
					currentAction = 2;
					isModifyTiming = true;
				}
				
			}
			handler.removeMessages(operateTableMsg);
			handler.removeMessages(operateTableTimeoutMsg);
			LogUtil.e(TAG, "save() - MinaService.outletUidToIpMap.get(wa.getCurrentUid())=" + MinaService.outletUidToIpMap.get(wa.getCurrentUid()));
			try {
				new VibratorUtil().setVirbrator(context);
				
				TableManager tableManager = new TableManager();
				// A delete command carries only the timing number; add and edit commands carry the
				// whole Timing. Every timing command here, and the read after status 251, uses
				// table number 3.
				if(isModifyTiming) {
					currentCmd = tableManager.getModifyTableCmd(currentAction, currentTimming.getTimmingNo(), 
							TableUtil.getTableNameByTableNo(3));
				} else {
					currentCmd = tableManager.getModifyTableCmd(currentAction, currentTimming, TableUtil.getTableNameByTableNo(3));
				}
				// Every caller here treats a return of 0 from MinaService.send as sent. On success
				// operateTableMsg repeats the command every TABLEOPERATIONTIME_UDP ms until a
				// reply arrives or operateTableTimeoutMsg fires.
				if (null != currentCmd
						&& MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0) {
					handler.sendEmptyMessageDelayed(operateTableMsg, Constant.TABLEOPERATIONTIME_UDP);
					handler.sendEmptyMessageDelayed(operateTableTimeoutMsg, Constant.TABLEOPERATIONTIMEOUT_UDP);
					LogUtil.i(context, R.string.send_success);
				}  else {
					PopupWindowUtil.disPopup(progress_popup);
					if (currentCmd == null) {
						ToastUtil.showToast(context, R.string.sysCrash);
						LogUtil.e("save() - 系统错误，获取表指令失败");
					} else {
						LogUtil.e(context, R.string.send_fail);
						ToastUtil.showToast(context, R.string.send_fail);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				PopupWindowUtil.disPopup(progress_popup);
				ToastUtil.showToast(context, R.string.operationFailed);
			}
		} else {
			// A countdown needs a non-zero duration unless a preset box (oldTime_cb) is ticked, in
			// which case its tag already set the seconds.
			if (oldTime_cb == null || !oldTime_cb.isChecked()) {
				if(currentCountdown.getSecond() == 0){
					ToastUtil.showToast(context, R.string.notSelectTime);
					PopupWindowUtil.disPopup(progress_popup);
					return;
				}
			} 
			// The start time is stored in epoch seconds. Operation 0 sets a countdown with the
			// chosen command (0 or 1 from selectCountdownAction) and duration.
			currentCountdown.setStartTime(System.currentTimeMillis() / 1000);
			currentCountdown.setOperation(0);
			LogUtil.d(TAG, "save() - currentCountdown=" + currentCountdown);

			currentCmd = CmdUtil.getCoutdownCmd(currentCountdown.getUid(), currentCountdown.getOperation(),
					currentCountdown.getCommand(), currentCountdown.getSecond(), wa.getSessionId());
			// Countdown sends use a fixed 1500 ms resend and 3000 ms timeout. countdownMsg resends
			// once and is not rescheduled.
			if (currentCmd != null && MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0) {
				handler.sendEmptyMessageDelayed(countdownMsg, countdownTime);
				handler.sendEmptyMessageDelayed(countdownTimeoutMsg, countdownTimeout);
				LogUtil.i(context, R.string.send_success);
			} else {
				PopupWindowUtil.disPopup(progress_popup);
				if (currentCmd == null) {
					ToastUtil.showToast(context, R.string.sysCrash);
					LogUtil.e("save() - 系统错误，获取表指令失败");
				} else {
					LogUtil.e(context, R.string.send_fail);
					ToastUtil.showToast(context, R.string.send_fail);
				}
			}
		}
	}

	/**
	 * 删除
	 * 
	 * @param view
	 */
	public void delete(View view) {
		LogUtil.d("delete() - 删除定时或倒计时");
		
		// Deletes the open timing or cancels the open countdown, chosen by the clicked button:
		// delTimming_btn deletes by timing number (action 2), any other button cancels the
		// countdown (action 4). Network and model checks match save. isModifyTiming is cleared so
		// a delete reply is not taken as the first half of an outlet move.
		int netStatus = WifiUtil.checkNet(context);
		if (netStatus == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e(context, R.string.net_not_connect);
			return;
		} else if (netStatus == 2) {
			ToastUtil.showToast(context,
					(currentView == 0 || currentView == 2) ? R.string.modifyTimingTcp_error
							: R.string.modifyCountdownNotWifi);
			LogUtil.e(context, R.string.not_wifi);
			return;
		} 
		String cUid = null;
		if (currentView == 2) {
			cUid = currentTimming.getUid();
		} else if (currentView == 3) {
			cUid = currentCountdown.getUid();
		}
		int model = SocketModel.getModel(context, cUid);
		if (model == 2) {
			ToastUtil.showToast(context,
					(currentView == 0 || currentView == 2) ? R.string.modifyTimingTcp_error
							: R.string.modifyCountdownNotWifi);
			LogUtil.e(context, R.string.not_wifi);
			return;
		}
		isModifyTiming = false;

		try {
			new VibratorUtil().setVirbrator(context);
			View progress_view = LayoutInflater.from(this).inflate(R.layout.progress_popup, null);
			progress_popup = null;
			progress_popup = new PopupWindow(progress_view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			PopupWindowUtil.initPopup(progress_popup, this);
			progress_popup.showAtLocation(progress_view, Gravity.CENTER, 0, 0);
			if (view.getId() == R.id.delTimming_btn) {
				handler.removeMessages(operateTableMsg);
				handler.removeMessages(operateTableTimeoutMsg);
				currentAction = 2;
				String uid = currentTimming.getUid();
				// Points wa back at the timing's own outlet, since the editor may have selected
				// another outlet before delete was pressed. The send and every resend look up the
				// IP by this uid.
				wa.setCurrentUid(uid);

				TableManager tableManager = new TableManager();
				currentCmd = tableManager.getModifyTableCmd(currentAction, currentTimming.getTimmingNo(), TableUtil
						.getTableNameByTableNo(3));
				if (null != currentCmd && MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0) {
					handler.sendEmptyMessageDelayed(operateTableMsg, Constant.TABLEOPERATIONTIME_UDP);
					handler.sendEmptyMessageDelayed(operateTableTimeoutMsg, Constant.TABLEOPERATIONTIMEOUT_UDP);
					LogUtil.i(context, R.string.send_success);
				} else {
					if (currentCmd == null) {
						ToastUtil.showToast(context, R.string.sysCrash);
						LogUtil.e("delete() - 系统错误，获取表指令失败");
					} else {
						LogUtil.e(context, R.string.send_fail);
						ToastUtil.showToast(context, R.string.send_fail);
					}
					PopupWindowUtil.disPopup(progress_popup);
				}
			} else {
				handler.removeMessages(operateTableMsg);
				handler.removeMessages(operateTableTimeoutMsg);
				handler.removeMessages(countdownMsg);
				handler.removeMessages(countdownTimeoutMsg);
				currentAction = 4;
				LogUtil.d(TAG, "delete() - currentCountdown=" + currentCountdown);
				// Command 255 or -1, or zero seconds, means no countdown is running to cancel, so
				// the popup is closed without sending.
				int cm = currentCountdown.getCommand();
				if (cm == 255 || cm == -1 ||
						currentCountdown.getSecond() == 0) {
					LogUtil.e(TAG, "delete() - 没有设置倒计时");
					PopupWindowUtil.disPopup(progress_popup);
				} else {
					// A cancel is a set (operation 0) with command 255 and 0 seconds. A failed
					// send is tried once more. The resend and timeout are scheduled whatever the
					// result, and countdownTimeoutMsg restores oldCommand if no reply comes.
					String uid = wa.getCurrentUid();
					String ip = MinaService.outletUidToIpMap.get(uid);
					currentCmd = CmdUtil.getCoutdownCmd(wa.getCurrentUid(), 0,
							255, 0, wa.getSessionId());
					int sendRet = MinaService.send(currentCmd, ip);
					if(sendRet != 0) {
						MinaService.send(currentCmd, ip);
					}

					handler.sendEmptyMessageDelayed(countdownMsg, countdownTime);
					handler.sendEmptyMessageDelayed(countdownTimeoutMsg,
							countdownTimeout);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PopupWindowUtil.disPopup(progress_popup);
		}
	}

	/**
	 * 选择时间
	 * 
	 * @param view
	 */
	public void selTime(View view) {
		// Toggles the time picker panel. Opening it hides the week and device panels and shrinks
		// the spacers. It sizes the panel to 265/1136 of the screen height (447 px on a 1920 px
		// screen) and builds the six wheels. Closing restores the spacers to 185 and 297 units.
		// Each listener writes both the shared field and currentTimming, then refreshes time_tv
		// through getTimeStr.
		week_ll.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
		selectDevice_ll.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
		
		if(selTime_rl.getVisibility() == View.GONE) {
			LogUtil.d("selTime() - 时间：不可见->可见");
			// 显示时，隐藏星期和设备列表
			if (selWeek_ll != null) {
				selWeek_ll.setVisibility(View.GONE);
			}
			if (timmingSelectDevice_lv != null) {
				timmingSelectDevice_lv.setVisibility(View.GONE);
			}

			single_ll.setBackgroundResource(R.drawable.timming_selected_n);
			int viewH = 72;
			int view2H = 144;
			resetViewHeight(viewH, view2H);
			LinearLayout.LayoutParams selTime_lp = (LinearLayout.LayoutParams) selTime_rl.getLayoutParams();
			selTime_lp.width = screenWidth;
			selTime_lp.height = screenHeigth * 265 / 1136;
			selTime_rl.setLayoutParams(selTime_lp);

			viewH = 72;
			view2H = 144;
			resetViewHeight(viewH, view2H);
			
			// 设置时间待选项的字体大小
			int baseSize = 45;
			baseSize = screenWidth * baseSize / 720;
			LogUtil.d("selTime() - 字体大小：" + baseSize);
			WheelView.TEXT_SIZE = baseSize;
			
			// 初始化轮子view
			WheelView hour_wv = (WheelView) findViewById(R.id.hour_wv);
			hour_wv.setVisibleItems(3);
			hour_wv.setCyclic(true);
			hour_wv.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
			hour_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - hour_wv:newValue=" + newValue);
					hour = newValue;
					currentTimming.setHour(hour);
					time_tv.setText(getTimeStr());
				}
			});

			WheelView minute_wv = (WheelView) findViewById(R.id.min_wv);
			minute_wv.setVisibleItems(3);
			minute_wv.setCyclic(true);
			minute_wv.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			minute_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - minute_wv:newValue=" + newValue);
					minute = newValue;
					currentTimming.setMinute(minute);
					time_tv.setText(getTimeStr());
				}
			});

			WheelView second_wv = (WheelView) findViewById(R.id.sec_wv);
			second_wv.setVisibleItems(3);
			second_wv.setCyclic(true);
			second_wv.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			second_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - second_wv:newValue=" + newValue);
					second = newValue;
					currentTimming.setSecond(second);
					time_tv.setText(getTimeStr());
				}
			});

			final WheelView day_wv = (WheelView) findViewById(R.id.day_wv);
			day_wv.setVisibleItems(3);
			day_wv.setCyclic(true);
			// Days run from 1 to the length of the current calendar month until a year or month
			// change rebuilds this adapter from DateUtil.getDay.
			day_wv.setAdapter(new NumericWheelAdapter(1, Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH),
					"%02d"));

			final WheelView month_wv = (WheelView) findViewById(R.id.mongth_wv);
			month_wv.setVisibleItems(3);
			month_wv.setCyclic(true);
			month_wv.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));

			final WheelView year_wv = (WheelView) findViewById(R.id.year_wv);
			year_wv.setVisibleItems(3);
			year_wv.setCyclic(false);
			// Years 2012 to 2112 without wrapping. Index n stands for year 2012 + n, the same
			// offset the listener and the initial selection use.
			year_wv.setAdapter(new NumericWheelAdapter(2012, 2112));
			year_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - year_wv:newValue=" + newValue);
					// A year change rebuilds the day wheel for the stored month and moves it to
					// day 1.
					year = newValue + 2012;
					currentTimming.setYear(year);

					LogUtil.d("selTime() - year=" + year + ",month=" + month);
					day_wv.setAdapter(new NumericWheelAdapter(1, DateUtil.getDay(newValue + 2012,
							month), "%02d"));
					day_wv.setCurrentItem(0);
					time_tv.setText(getTimeStr());
				}
			});

			month_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - month_wv:newValue=" + newValue);
					// Month index 0 is month 1. The year is re-read from the year wheel so the day
					// count uses the wheel's current year.
					month = newValue + 1;
					currentTimming.setMonth(newValue + 1);

					year = year_wv.getCurrentItem() + 2012;
					LogUtil.d("year=" + year + ",month=" + (newValue + 1));
					day_wv.setAdapter(new NumericWheelAdapter(1, DateUtil.getDay(year, newValue + 1), "%02d"));
					day_wv.setCurrentItem(0);
					time_tv.setText(getTimeStr());
				}
			});

			day_wv.addChangingListener(new OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					LogUtil.d(TAG, "selTime() - day_wv:newValue=" + newValue);
					day = newValue + 1;
					currentTimming.setDay(day);
					time_tv.setText(getTimeStr());
				}
			});

			if (selectedWeek_map == null) {
				selectedWeek_map = new HashMap<Integer, Integer>();
			}
			// A repeating timing (day positions but no key 0) needs only a time of day, so the
			// date wheels and the date label are hidden. A one-time or undecided timing shows
			// them.
			if (selectedWeek_map.size() > 0 && !selectedWeek_map.containsKey(0)) {
				if (selDate_ll != null) {
					selDate_ll.setVisibility(View.GONE);
				}
				if (dateTv_ll != null) {
					dateTv_ll.setVisibility(View.GONE);
				}
			} else {
				if (selDate_ll == null) {
					selDate_ll = (LinearLayout) findViewById(R.id.date_ll);
				}
				selDate_ll.setVisibility(View.VISIBLE);
				dateTv_ll.setVisibility(View.VISIBLE);
			}

			// A timing opened from the list (number not -1) starts the wheels at its stored
			// values. A new timing starts them at the clock values captured in addTimming. Indices
			// use the listeners' offsets: year minus 2012, month and day minus 1.
			if (currentTimming.getTimmingNo() != -1) {
				if (year_wv != null) {
					year_wv.setCurrentItem(currentTimming.getYear() - 2012);
				}
				if (month_wv != null) {
					month_wv.setCurrentItem(currentTimming.getMonth() - 1);
				}
				if (day_wv != null) {
					day_wv.setCurrentItem(currentTimming.getDay() - 1);
				}
				hour_wv.setCurrentItem(currentTimming.getHour());
				minute_wv.setCurrentItem(currentTimming.getMinute());
				second_wv.setCurrentItem(currentTimming.getSecond());
			} else {
				if (year_wv != null) {
					year_wv.setCurrentItem(year - 2012);
				}
				if (month_wv != null) {
					month_wv.setCurrentItem(month - 1);
				}
				if (day_wv != null) {
					day_wv.setCurrentItem(day - 1);
				}
				hour_wv.setCurrentItem(hour);
				minute_wv.setCurrentItem(minute);
				second_wv.setCurrentItem(second);
			}
			
			LogUtil.d("selTime() - 当前时间：year=" + year + ",month=" + month + ",day=" + day 
					+ ",hour=" + hour + ",minute=" + minute + ",second=" + second);
			selTime_rl.setVisibility(View.VISIBLE);
		} else {
			single_ll.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
			LogUtil.d("selTime() - 时间：可见->不可见");
			int viewH = 185;
			int view2H = 297;
			resetViewHeight(viewH, view2H);
			
			selTime_rl.setVisibility(View.GONE);
		}
	}

	/**
	 * 选择星期
	 * 
	 * @param view
	 * 
	 */
	public void selWeek(View view) {
		// Toggles the week list after hiding the time and device panels. A new WeekAdapter over
		// selectedWeek_map is made on every call, and SelectWeekListener edits that same map, so
		// notifyDataSetChanged shows its current contents. The open list takes 427/1136 of the
		// screen height.
		single_ll.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
		selectDevice_ll.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
		
		if (timmingSelectDevice_lv != null) {
			timmingSelectDevice_lv.setVisibility(View.GONE);
		}
		if (selTime_rl != null) {
			selTime_rl.setVisibility(View.GONE);
		}
		if (selectedWeek_map == null) {
			selectedWeek_map = new HashMap<Integer, Integer>();
		}

		weekAdapter = null;
		weekAdapter = new WeekAdapter(context, selectedWeek_map);
		weeks_lv = (ListView) findViewById(R.id.weeks_lv);
		
		if(selWeek_ll.getVisibility() == View.GONE) {
			week_ll.setBackgroundResource(R.drawable.timming_selected_n);
			weeks_lv.setOnItemClickListener(new SelectWeekListener());
			LinearLayout.LayoutParams weeks_lp = (LinearLayout.LayoutParams) selWeek_ll.getLayoutParams();
			weeks_lp.width = screenWidth;
			weeks_lp.height = screenHeigth * 427 / 1136;
			selWeek_ll.setLayoutParams(weeks_lp);
			weeks_lv.setAdapter(weekAdapter);
			
			int viewH = 15;
			int view2H = 30;
			resetViewHeight(viewH, view2H);
			selWeek_ll.setVisibility(View.VISIBLE);
			LogUtil.d("selTime() - 星期：不可见->可见");
		} else {
			LogUtil.d("selTime() - 星期：可见->不可见");
			week_ll.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
			int viewH = 185;
			int view2H = 297;
			resetViewHeight(viewH, view2H);
			selWeek_ll.setVisibility(View.GONE);
		}
	}

	/**
	 * 选择需要开关的设备
	 * 
	 * @param view
	 */
	public void selDevice(View view) {
		// Reloads outlets_list from the database on every call. Positions in this list are the
		// keys of selectedDevice_map, so a key keeps its meaning only while the outlet order is
		// unchanged. With no outlets it shows a toast and leaves the panels as they are.
		if(outlets_list != null) {
			outlets_list.clear();
		}
		outlets_list = new OutletDao(context).queryAllOutlets();
		int outletSize = outlets_list.size();
		if (outletSize <= 0) {
			ToastUtil.showToast(context, R.string.noOutlet);
			LogUtil.e("无插座");
			return;
		}
		
		single_ll.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
		week_ll.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
		
		if (selWeek_ll != null) {
			selWeek_ll.setVisibility(View.GONE);
		}
		if (selTime_rl != null) {
			selTime_rl.setVisibility(View.GONE);
		}

		if (selectedDevice_map == null) {
			selectedDevice_map = new HashMap<Integer, Integer>();
		}
		LogUtil.d(TAG, "selectedDevice_map=" + selectedDevice_map);
		timmingSelectDeviceAdapter = null;
		timmingSelectDeviceAdapter = new TimingSelectDeviceAdapter(context, outlets_list, selectedDevice_map, screenWidth,
				screenHeigth * 60 / 1136);
		timmingSelectDevice_lv = (ListView) findViewById(R.id.devices_lv);
		if (timmingSelectDevice_lv.getVisibility() == View.GONE) {
			selectDevice_ll.setBackgroundResource(R.drawable.timming_selected_n);
			LinearLayout.LayoutParams devices_lp = (LinearLayout.LayoutParams) timmingSelectDevice_lv.getLayoutParams();
			devices_lp.width = screenWidth;
			// Each outlet row gets 80 design units, capped at 400 units above 5 outlets. Five
			// outlets reach the cap exactly, so the height grows up to 5 outlets and then stays
			// fixed.
			int lpH = screenHeigth * (outletSize * 80) / 1136;
			if(outletSize > 5) {
				lpH = screenHeigth * 400 / 1136;
			}
			devices_lp.height = lpH;
			timmingSelectDevice_lv.setLayoutParams(devices_lp);
			timmingSelectDevice_lv.setAdapter(timmingSelectDeviceAdapter);

			// The spacer budget starts at 482 units and loses 60 per outlet, fixed at 182 above 5
			// outlets. It is split one third above and two thirds below: 3 outlets give h 302, so
			// 100 and 201.
			int h = 482 - outletSize * 60;
			if (outletSize > 5) {
				h = 182;
			}
			int viewH = h / 3;
			int view2H = h * 2 / 3;
			resetViewHeight(viewH, view2H);
			timmingSelectDevice_lv.setVisibility(View.VISIBLE);
			LogUtil.d("设备列表：不可见->可见");
		} else {
			LogUtil.d("设备列表：可见->不可见");
			selectDevice_ll.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
			int viewH = 185;
			int view2H = 297;
			resetViewHeight(viewH, view2H);
			timmingSelectDevice_lv.setVisibility(View.GONE);
		}
	}

	/**
	 * 选择定时设备
	 * 
	 * @param v
	 */
	public void selectTimmingOrder(View v) {
		// Handles a device checkbox whose tag is "position|value". "2|1" means outlet 2 of
		// outlets_list with value 1, shown as on; value 0 is shown as off. Ticking another outlet
		// clears the map first, and unticking the chosen one empties it, so at most one outlet is
		// chosen. The chosen outlet becomes currentTimming's uid and value and wa's current uid,
		// which save uses to find the IP.
		String tag = (String) v.getTag();
		int p = tag.indexOf("|");
		String posStr = tag.substring(0, p);
		String order = tag.substring(p + 1);
		int pos = Integer.valueOf(posStr);
		int value = Integer.valueOf(order);
		CheckBox cb = (CheckBox) v;
		if (selectedDevice_map.containsKey(pos)) {
			if (cb.isChecked()) {
				selectedDevice_map.put(pos, value);
			} else {
				// 取消同一个设备时
				selectedDevice_map.clear();
			}
		} else {
			// 同一时刻只能是一个设备开或关
			selectedDevice_map.clear();
			selectedDevice_map.put(pos, value);
		}
		if (selectedDevice_map.size() > 0) {
			String str;
			// 显示开或关
			if (value == 0) {
				str = "[" + context.getString(R.string.off) + "]";
			} else {
				str = "[" + context.getString(R.string.on) + "]";
			}
			Outlet outlet1 = outlets_list.get(pos);
			// An outlet already at Constant.TIMING_MAX timings cannot be chosen. The box is
			// unticked and currentTimming's uid is cleared, so save stops with the no-device
			// message.
			int count = timingDao.queryTimingNum(outlet1.getUid());
			if(count >= Constant.TIMING_MAX) {
				LogUtil.e(TAG, "[" + outlet1.getUid() + "]插座已经创建了10个定时，不能再创建了");
				ToastUtil.showToast(context, R.string.timingMax);
				((CheckBox)v).setChecked(false);
				currentTimming.setUid(null);
				return;
			}
			String name = outlet1.getName();
			if (name == null || name.length() <= 0) {
				name = context.getString(R.string.newOutlet);
			}
			deviceName_tv.setText(name + str);

			currentTimming.setValue(value);
			currentTimming.setUid(outlet1.getUid());

			// Case-insensitive lexicographic compare of the trimmed model text: models sorting at
			// or before SOC002 show the timing_tip view, later ones hide it. The same test runs
			// when a saved timing is opened.
			if(outlet1.getModel().trim().compareToIgnoreCase("SOC002") <= 0) {
				findViewById(R.id.timing_tip).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.timing_tip).setVisibility(View.GONE);
			}
			
			Outlet outlet = new OutletDao(context).queryOutletByUid(outlet1.getUid());
			wa.setCurrentUid(outlet.getUid());
			LogUtil.e("定时uid=" + outlet.getUid() + ",MinaService.outletUidToIpMap="+ MinaService.outletUidToIpMap);
		} else {
			deviceName_tv.setText("");
		}

		LogUtil.d("选择的order:" + selectedDevice_map);
		timmingSelectDeviceAdapter.notifyDataSetChanged();

	}

	/**
	 * Handles the preset duration boxes. The three wheels are moved to 0, and the boxes act as a
	 * radio group: ticking a new box unticks the previous one. A ticked box's tag holds the
	 * seconds as text, which become currentCountdown's seconds. Unticking does not change the
	 * seconds here.
	 */
	public void selectCountdownTime(View v) {
		WheelView hour_wv = (WheelView) findViewById(R.id.hour_wv);
		hour_wv.setCurrentItem(0);
		WheelView minute_wv = (WheelView) findViewById(R.id.minute_wv);
		minute_wv.setCurrentItem(0);
		WheelView second_wv = (WheelView) findViewById(R.id.second_wv);
		second_wv.setCurrentItem(0);

		CheckBox cb = (CheckBox) v;
		if (cb != oldTime_cb) {
			if(oldTime_cb != null) {
				oldTime_cb.setChecked(false);
			}
		}
		oldTime_cb = cb;
		if (oldTime_cb.isChecked()) {
			String time = (String) oldTime_cb.getTag();
			currentCountdown.setSecond(Integer.valueOf(time));
		}
	}

	/**
	 * Checked maps to command 1 and unchecked to command 0; initCountdownWheelView sets the box
	 * from the same values.
	 */
	public void selectCountdownAction(View v) {
		CheckBox cb = (CheckBox) v;
		if (cb.isChecked()) {
			currentCountdown.setCommand(1);
		} else {
			currentCountdown.setCommand(0);
		}
	}

	/**
	 * Returns from an editor to a list. The timing back button lands on the timing list (view 0),
	 * the countdown back button on the countdown list (view 1). The radio buttons are set before
	 * initRules so the tab matches the list it builds; any other button keeps the current view.
	 */
	public void back(View v) {
		int viewId = v.getId();
		setContentView(R.layout.rule);
		RadioButton countdown_rb = (RadioButton) findViewById(R.id.countdown_rb);
		RadioButton time_rb = (RadioButton) findViewById(R.id.time_rb);
		if (viewId == R.id.timmingBackToRules_btn) {
			Log.d(TAG, "从定时返回到定时列表");
			currentView = 0;
			time_rb.setChecked(true);
			countdown_rb.setChecked(false);

		} else if (viewId == R.id.countdowngBackToRules_btn) {
			Log.d(TAG, "从倒计时返回到倒计时列表");
			currentView = 1;
			time_rb.setChecked(false);
			countdown_rb.setChecked(true);
		}
		initRules();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Back on the timing editor (view 2) returns to the timing list on key-up. Its key-down is
		// consumed too, so onKeyDown's exit check does not also fire.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && currentView == 2) {
			if(event.getAction() != KeyEvent.ACTION_UP) {
				return true;
			}
			setContentView(R.layout.rule);
			currentView = 0;
			initRules();
			RadioButton time_rb = (RadioButton) findViewById(R.id.time_rb);
			time_rb.setChecked(true);
			RadioButton countdown_rb = (RadioButton) findViewById(R.id.countdown_rb);
			countdown_rb.setChecked(false);
		} else {
			// Other keys, and Back outside the timing editor, take the default dispatch and so
			// reach onKeyDown.
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * 显示定时或倒计时
	 */
	private void initRules() {
		
		// Builds the list for currentView 0 or 1 and attaches the tab listener. The add button is
		// visible only on the timing tab. Any other currentView leaves both lists as they are but
		// still attaches the listener.
		Button addTiming_btn = (Button) findViewById(R.id.addTiming_btn);
		// When the string resource en reads "ru", the add button text is reduced to size 10.
		if(this.getResources().getString(R.string.en).equals("ru")){
			addTiming_btn.setTextSize(10);
		}

		if (currentView == 0) {
			LogUtil.d("定时列表");
			currentView = 0;
			if (countdown_lv == null) {
				countdown_lv = (XListView) findViewById(R.id.countdown_lv);
			}
			countdown_lv.setVisibility(View.GONE);
			addTiming_btn.setVisibility(View.VISIBLE);
			//查询本地定时并显示
			initTimmingList();
		} else if (currentView == 1) {
			LogUtil.d("倒计时列表");
			currentView = 1;
			isNeedRefreshCountDown = true;
			if (timing_lv == null) {
				timing_lv = (ListView) findViewById(R.id.timing_lv);
			}
			timing_lv.setVisibility(View.GONE);
			addTiming_btn.setVisibility(View.INVISIBLE);
			initCountdownList();
		}

		RadioGroup switch_rg = (RadioGroup) findViewById(R.id.switch_rg);
		// The tab listener only switches currentView between 0 and 1 and rebuilds that list; it
		// leaves the editors alone.
		switch_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				Log.d(TAG, "onCheckedChanged()");
				if (checkedId == R.id.time_rb) {
					LogUtil.d("定时列表");
					currentView = 0;
					if(countdown_lv != null) {
						countdown_lv.setVisibility(View.GONE);
					}
					addTiming_btn.setVisibility(View.VISIBLE);
					//查询本地定时并显示
					initTimmingList();
					
				} else {
					LogUtil.d("倒计时列表");
					currentView = 1;
					if(timing_lv != null) {
						timing_lv.setVisibility(View.GONE);
					}
					addTiming_btn.setVisibility(View.INVISIBLE);
					initCountdownList();
				}
			}
		});
	}
	
	
	/**
	 * 显示定时列表
	 */
	private void initTimmingList() {
		// Reloads every stored timing and binds a new TimingAdapter to a freshly looked-up
		// timing_lv each time. Rows whose timing number is -1 are section titles, and
		// RulesItemListener ignores taps on them.
		if(timingDao == null) {
			timingDao = new TimingDao(context);
		}
		if (timmings_list != null) {
			timmings_list.clear();
		}
		timmings_list = timingDao.queryAllTimming();
		LogUtil.d(TAG, "currentView() - timmings_list:\n" + timmings_list);
		TimingAdapter timmingAdapter = new TimingAdapter(this, timmings_list);
		if(timing_lv != null) {
			timing_lv.destroyDrawingCache();
			timing_lv = null;
		}
		timing_lv = (ListView) findViewById(R.id.timing_lv);
		timing_lv.setVisibility(View.VISIBLE);
		timing_lv.setAdapter(timmingAdapter);
		timing_lv.setOnItemClickListener(new RulesItemListener());
	}

	/**
	 * Looks up every editor view in the timing layout, sizes the rows to design heights out of
	 * 1136 (top 166, rows 89, delete row 106), and fills the three summary labels. It must run
	 * after setContentView(R.layout.timing). The fields it sets are the ones
	 * releaseTimmingResource clears.
	 */
	private void initTimming(Timing currentTimming) {
		View top_view = findViewById(R.id.top_view);
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		selTime_rl = (RelativeLayout) findViewById(R.id.time_layout);
		selDate_ll = (LinearLayout) findViewById(R.id.date_ll);
		dateTv_ll = (LinearLayout) findViewById(R.id.dateTv_ll);
		selWeek_ll = (LinearLayout) findViewById(R.id.selWeek_ll);
		single_ll = (LinearLayout) findViewById(R.id.single_ll);
		week_ll = (LinearLayout) findViewById(R.id.week_ll);
		selectDevice_ll = (LinearLayout) findViewById(R.id.selectDevice_ll);
		delete_ll = (LinearLayout) findViewById(R.id.delete_ll);
		time_tv = (TextView) findViewById(R.id.time_tv);
		week_tv = (TextView) findViewById(R.id.week_tv);
		deviceName_tv = (TextView) findViewById(R.id.deviceName_tv);

		int[] temp = PhoneUtil.getScreenPixels(this);
		screenWidth = temp[0];
		screenHeigth = temp[1];

		LinearLayout.LayoutParams top_lp = (LinearLayout.LayoutParams) top_view.getLayoutParams();
		top_lp.width = screenWidth;
		top_lp.height = screenHeigth * 166 / 1136;
		top_view.setLayoutParams(top_lp);
		LinearLayout.LayoutParams single_lp = (LinearLayout.LayoutParams) single_ll.getLayoutParams();
		single_lp.width = screenWidth;
		single_lp.height = screenHeigth * 89 / 1136;
		single_ll.setLayoutParams(single_lp);
		LinearLayout.LayoutParams week_lp = (LinearLayout.LayoutParams) week_ll.getLayoutParams();
		week_lp.width = screenWidth;
		week_lp.height = screenHeigth * 89 / 1136;
		week_ll.setLayoutParams(week_lp);
		LinearLayout.LayoutParams device_lp = (LinearLayout.LayoutParams) selectDevice_ll.getLayoutParams();
		device_lp.width = screenWidth;
		device_lp.height = screenHeigth * 89 / 1136;
		selectDevice_ll.setLayoutParams(device_lp);

		LinearLayout.LayoutParams delete_lp = (LinearLayout.LayoutParams) delete_ll.getLayoutParams();
		delete_lp.width = screenWidth;
		delete_lp.height = screenHeigth * 106 / 1136;
		delete_ll.setLayoutParams(delete_lp);

		Button delTimming_btn = (Button) findViewById(R.id.delTimming_btn);
		// The delete button is hidden while adding (action 0) and shown when editing a saved
		// timing.
		if (currentAction == 0) {
			delTimming_btn.setVisibility(View.INVISIBLE);
		} else {
			delTimming_btn.setVisibility(View.VISIBLE);
		}

		int viewH = 185;
		int view2H = 297;
		resetViewHeight(viewH, view2H);
		if (currentTimming.getTimmingNo() == -1) {
			time_tv.setText("");
			week_tv.setText("");
			deviceName_tv.setText("");
		} else {
			// getTextViewContent also copies the timing's date and time into year..second, which
			// selTime and getTimeStr read afterwards.
			String[] arr = getTextViewContent(currentTimming);
			time_tv.setText(arr[0]);
			week_tv.setText(arr[1]);
			deviceName_tv.setText(arr[2]);
		}
	}
	

	/**
	 * 显示倒计时列表
	 */
	private void initCountdownList() {
		// Builds the countdown list. When the stored countdown and outlet counts differ, only
		// countdowns with a matching outlet are kept, in outlet order. A forced refresh sets each
		// row to command 255 and marks each uid as unanswered (0) before querying all outlets.
		// Otherwise the cached rows are reused unless the count changed. isNeedRefreshCountDown is
		// cleared at the end.
		LogUtil.d("start initCountdownList()");
		List<Countdown> countdownsList = new CountdownDao(context).queryAllCountdown();
		List<Outlet> outlets = new OutletDao(context).queryAllOutlets();
		List<Countdown> cds = new ArrayList<Countdown>();
		int outletSize = outlets.size();
		int cdSize = countdownsList.size();
		if(outletSize != cdSize) {
			LogUtil.e(TAG, "initCountdownList()-插座数量与倒计时数量不一致");
			for (int i = 0; i < outletSize; i++) {
				String uid = outlets.get(i).getUid();
				for(int j = 0; j < cdSize; j++) {
					Countdown countdown = countdownsList.get(j);
					if(uid.equals(countdown.getUid())) {
						cds.add(countdownsList.get(j));
						break;
					}
				}
			}
			countdownsList = cds;
			outlets.clear();
		}
		if(isNeedRefreshCountDown) {
			if (countdownUidToStatusMap == null) {
				countdownUidToStatusMap = new HashMap<String, Integer>();
			} else {
				countdownUidToStatusMap.clear();
			}
			if (countdowns_list == null) {
				countdowns_list = new ArrayList<Countdown>();
			} else {
				countdowns_list.clear();
			}

			if (uidToCountDownTvs_map == null) {
				uidToCountDownTvs_map = new HashMap<String, TextView>();
			} else {
				uidToCountDownTvs_map.clear();
			}
			List<Countdown> countdowns = new ArrayList<Countdown>();
			for (Countdown countdown : countdownsList) {
				// 255 marks the row as unknown until its outlet replies.
				countdown.setCommand(255);
				countdowns.add(countdown);
				countdownUidToStatusMap.put(countdown.getUid(), 0);
			}
			countdowns_list = countdowns;
		} else {
			int size = countdownsList.size();
			// Without a forced refresh, a stored list of a different size replaces the cache and
			// turns the refresh on, so the query below runs.
			if(size != countdowns_list.size()) {
				isNeedRefreshCountDown = true;
				countdowns_list = countdownsList;
			}
		}
		LogUtil.e(TAG, "initCountdownList()-countdowns_list=\n" + countdowns_list);
		countdownAdapter = new CountdownAdapter(this, countdowns_list, uidToCountDownTvs_map);
		
		if(countdown_lv != null) {
			countdown_lv.destroyDrawingCache();
			countdown_lv = null;
		}
		countdown_lv = (XListView) findViewById(R.id.countdown_lv);
        countdown_lv.setVisibility(View.VISIBLE);
        countdown_lv.setAdapter(countdownAdapter);
        countdown_lv.setOnItemClickListener(new RulesItemListener());
        countdown_lv.setXListViewListener(new CountDownListner());
        countdown_lv.setPullRefreshEnable(true);
		// A query also runs when more than 10 s have passed since the saved refresh time, per
		// isNeedRefreshCountdown.
		if (isNeedRefreshCountDown || isNeedRefreshCountdown()) {
			countdown_lv.setRefreshTime(getMyRefreshTime());
			queryCountdowns(true);
		} 
		isNeedRefreshCountDown = false;
		LogUtil.d("end initCountdownList()" + countdown_lv.getVisibility() + ",-"
				+ timing_lv.getVisibility());
		
	}

	/**
	 * Sets up the countdown editor for currentCountdown: three wheels, the on/off box, and a query
	 * for the outlet's remaining time. Wheel text scales from 40 at width 720. Any wheel move
	 * unticks the preset box and sets the duration to h*3600 + m*60 + s, so 1 h 30 min 15 s gives
	 * 5415 s.
	 */
	private void initCountdownWheelView() {
		int baseSize = 40;
		baseSize = screenWidth * baseSize / 720;
		LogUtil.d("字体大小：" + baseSize);
		WheelView.TEXT_SIZE = baseSize;

		final WheelView hour_wv = (WheelView) findViewById(R.id.hour_wv);
		hour_wv.setVisibleItems(3);
		hour_wv.setCyclic(true);
		// The hour wheel runs from 0 to 17.
		int hour = 17;
		hour_wv.setAdapter(new NumericWheelAdapter(0, hour, "%02d"));

		final WheelView minute_wv = (WheelView) findViewById(R.id.minute_wv);
		minute_wv.setVisibleItems(3);
		minute_wv.setCyclic(true);
		minute_wv.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		final WheelView second_wv = (WheelView) findViewById(R.id.second_wv);
		second_wv.setVisibleItems(3);
		second_wv.setCyclic(true);
		second_wv.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		cd_tv = (TextView) findViewById(R.id.cd_tv);
		final CheckBox selectCountdownAction = (CheckBox) findViewById(R.id.selectCountdownAction_cb);
		if (currentCountdown.getCommand() == 0) {
			selectCountdownAction.setChecked(false);
		} else {
			selectCountdownAction.setChecked(true);
		}
		
		hour_wv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				if(oldTime_cb != null){
					oldTime_cb.setChecked(false);
				}
				
				int h = newValue;
				int m = minute_wv.getCurrentItem();
				int s = second_wv.getCurrentItem();
				int second = h * 60 * 60 + m * 60 + s;
				currentCountdown.setSecond(second);
				LogUtil.d("hour=" + h + ",minute=" + m + ",second=" + s + ",seconds=" + second);
			}
		});
		
		minute_wv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				if(oldTime_cb != null){
					oldTime_cb.setChecked(false);
				}
				
				int h = hour_wv.getCurrentItem();
				int m = newValue;
				int s = second_wv.getCurrentItem();
				int second = h * 60 * 60 + m * 60 + s;
				currentCountdown.setSecond(second);
				LogUtil.d("hour=" + h + ",minute=" + m + ",second=" + s + ",seconds=" + second);
			}
		});
		
		second_wv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				if(oldTime_cb != null){
					oldTime_cb.setChecked(false);
				}
				
				int h = hour_wv.getCurrentItem();
				int m = minute_wv.getCurrentItem();
				int s = newValue;
				int second = h * 60 * 60 + m * 60 + s;
				currentCountdown.setSecond(second);
				LogUtil.d("hour=" + h + ",minute=" + m + ",second=" + s + ",seconds=" + second);
			}
		});

		// 查询剩余的倒计时
		String uid = wa.getCurrentUid();
		String ip = MinaService.outletUidToIpMap.get(uid);
		// 查询
		currentCmd = CmdUtil.getCoutdownCmd(uid, 1,
				-1, 0, wa.getSessionId());
		int sendRet = MinaService.send(currentCmd, ip);
		if(sendRet != 0) {
			MinaService.send(currentCmd, ip);
		}

		handler.removeMessages(What.QUERY_COUNTDOWN_REQUERY_WHAT);
		handler.removeMessages(What.QUERY_COUNTDOWN_TIMEOUT_WHAT);
		// The requery resends this single-outlet query after 1 s. The timeout ends it at 1.9 s and
		// shows zero seconds if no reply has come.
		handler.sendEmptyMessageDelayed(What.QUERY_COUNTDOWN_REQUERY_WHAT, REQUERY_COUNTDOWNS_TIME);
		handler.sendEmptyMessageDelayed(What.QUERY_COUNTDOWN_TIMEOUT_WHAT, QUERY_COUNTDOWNS_TIMEOUT);
		// When the row holds command 255, the wheels, the preset box and the action box are
		// cleared and the command is set to 0. Saving without touching the action box then sends
		// command 0.
		if(currentCountdown.getCommand() == 255){
			hour_wv.setCurrentItem(0);
			minute_wv.setCurrentItem(0);
			second_wv.setCurrentItem(0);
			if(oldTime_cb != null) {
				oldTime_cb.setChecked(false);
			}
			if (selectCountdownAction != null) {
				selectCountdownAction.setChecked(false);
				currentCountdown.setCommand(0);
			}
		}
	}

	/**
	 * Sends a remaining-time query to each outlet in countdowns_list not yet marked answered
	 * (status 1). With true it also restarts the resend and timeout messages. The resend handler
	 * passes false, so only silent outlets are asked again. An empty list cancels both messages
	 * and sends nothing.
	 */
	private void queryCountdowns(boolean isSendTimeoutMsg) {
		if(countdowns_list == null || countdowns_list.size() == 0) {
			handler.removeMessages(What.CD_RESEND_WHAT);
			handler.removeMessages(What.CD_TIMEOUT_WHAT);
			return;
		}
		
		if(isSendTimeoutMsg) {
			Log.e(TAG, "开始查询所有插座的倒计时");
			handler.removeMessages(What.CD_RESEND_WHAT);
			handler.removeMessages(What.CD_TIMEOUT_WHAT);
			// The query is resent to silent outlets after 1 s, and collection stops after 1.9 s.
			// The cd timeout must still be pending for replies to be accepted as list-query results.
			handler.sendEmptyMessageDelayed(What.CD_RESEND_WHAT, REQUERY_COUNTDOWNS_TIME);
			handler.sendEmptyMessageDelayed(What.CD_TIMEOUT_WHAT, QUERY_COUNTDOWNS_TIMEOUT);
		}
		
		// 查询剩余的倒计时
		Map<String, String> outletIps = MinaService.outletUidToIpMap;
		for(Countdown countdown : countdowns_list) {
			String uid = countdown.getUid();
			if (countdownUidToStatusMap.containsKey(uid) && countdownUidToStatusMap.get(uid) == 1) {
				continue;
			}

			// 普通查询
			String ip = outletIps.get(uid);
			// Model 2 outlets are queried through MinaService.tcpHost instead of their own IP.
			if(SocketModel.getModel(context, uid) == 2) {
				ip = MinaService.tcpHost;
			}
			byte[] cmd = CmdUtil.getCoutdownCmd(uid, 1, -1,
					0, wa.getSessionId());
			int sendRet = MinaService.send(cmd, ip);
			if(sendRet != 0) {
				MinaService.send(cmd, ip);
			}
		}
	}

	/**
	 * Formats the shared fields with two-digit padding: hour 8, minute 5, second 0 gives 08:05:00.
	 * With no repeat chosen, or a one-time timing (key 0), the year and the padded month and day
	 * are put in front, joined by dashes. A repeating timing shows only the time.
	 */
	private String getTimeStr() {
		String h = hour + "";
		String m = minute + "";
		String s = second + "";
		if (hour < 10) {
			h = "0" + hour;
		}
		if (minute < 10) {
			m = "0" + minute;
		}
		if (second < 10) {
			s = "0" + second;
		}
		String ret;
		if (selectedWeek_map.size() <= 0 || selectedWeek_map.containsKey(0)) {
			String mon = month + "";
			String d = day + "";
			if (month < 10) {
				mon = "0" + month;
			}
			if (day < 10) {
				d = "0" + day;
			}
			ret = year + "-" + mon + "-" + d + " " + h + ":" + m + ":" + s;
		} else {
			ret = h + ":" + m + ":" + s;
		}
		return ret;
	}

	/**
	 * Joins the abbreviations of the selected list positions, each followed by a space; position p
	 * reads entry p-1 of R.array.week_abbreviation. Key 0 must not be in the map, as it would read
	 * entry -1; SelectWeekListener removes it before calling this.
	 */
	private String getWeekStr() {
		String ret = "";
		if (selectedWeek_map != null && selectedWeek_map.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			String[] weeks = context.getResources().getStringArray(R.array.week_abbreviation);
			for (Integer week : selectedWeek_map.keySet()) {
				stringBuilder.append(weeks[week - 1] + " ");
			}
			ret = stringBuilder.toString();
		}
		return ret;
	}

	/**
	 * 获取对应position的week值
	 * 
	 * @param position
	 * @return
	 */
	private int getWeekByPosition(int position) {
		// List position 1 maps to week number 7 and positions 2..7 to 1..6, so position 3 gives 2.
		// These numbers are the map values getWeekInt reads.
		int week;
		if (position == 1) {
			week = 7;
		} else {
			week = position - 1;
		}
		return week;
	}

	/**
	 * 根据星期map获取周期对应的数值，单次时返回0
	 * 
	 * @return
	 */
	private int getWeekInt() {
		// Builds an 8-character 0/1 string whose first character is always 1. Week number i sets
		// character 8-i, so number 7 sets character 1 and number 1 sets character 7; numbers 1 and
		// 7 give 11000001. StringUtil.binaryToDecimal turns the string into the stored value. A
		// one-time map (key 0) returns 0.
		int ret = 0;
		if (!selectedWeek_map.containsKey(0)) {
			String[] tempArr = { "1", "0", "0", "0", "0", "0", "0", "0" };
			LogUtil.d(TAG, "selectedWeek_map=" + selectedWeek_map);
			for (int i = 1; i < 8; i++) {
				if (selectedWeek_map.containsValue(i)) {
					tempArr[7 - i + 1] = "1";
				}
			}
			StringBuffer weekStr = new StringBuffer();
			for (int i = 0; i < tempArr.length; i++) {
				weekStr.append(tempArr[i]);
			}
			ret = StringUtil.binaryToDecimal(weekStr.toString());
		}
		return ret;
	}

	/**
	 * Returns the time text, the repeat text and "name:[on/off]" for a saved timing. Its date and
	 * time are copied into the shared fields first so getTimeStr formats them. An outlet that is
	 * not found, or has an empty name, shows the newOutlet string.
	 */
	private String[] getTextViewContent(Timing timming) {
		String[] arr = new String[3];
		year = timming.getYear();
		month = timming.getMonth();
		day = timming.getDay();
		hour = timming.getHour();
		minute = timming.getMinute();
		second = timming.getSecond();
		int week = timming.getWeek();
		arr[0] = getTimeStr();
		arr[1] = getWeeks(week);
		
		String deviceName = "";
		String uid = timming.getUid();
		Outlet outlet = new OutletDao(context).queryOutletByUid(uid);
		if (outlet != null) {
			deviceName = outlet.getName();
		}
		if (deviceName.length() <= 0) {
			deviceName = context.getString(R.string.newOutlet);
		}
		String s;
		int value = timming.getValue();
		if (value == 0) {
			s = "[" + context.getString(R.string.off) + "]";
		} else {
			s = "[" + context.getString(R.string.on) + "]";
		}
		arr[2] = deviceName + ":" + s;
		return arr;
	}

	/**
	 * 根据周期数值获取周期内容的具体描述
	 * 
	 * @param week
	 * @return
	 */
	private String getWeeks(int week) {

		// A zero value shows the single string. For any other value the text comes from the keys
		// already in selectedWeek_map, not from the value's bits, so weekIntToMap must fill the
		// map first.
		if (week != 0) {
			StringBuilder stringBuilder = new StringBuilder();
			String[] weeks = context.getResources().getStringArray(R.array.week_abbreviation);
			for (Integer w : selectedWeek_map.keySet()) {
				stringBuilder.append(weeks[w - 1] + " ");
			}
			return stringBuilder.toString();
		} else {
			return context.getString(R.string.single);
		}
	}

	/**
	 * 将周期数值转为map集合
	 * 
	 * @param week
	 */
	private void weekIntToMap(int week) {
		// Turns a stored week value back into selectedWeek_map, skipping character 0 of the string
		// from StringUtil.byte2BinaryString. A 1 at character i adds key 9-i with value 8-i,
		// except character 1, which adds key 1 with value 7. A 1 at character 7 thus gives
		// position 2 and week 1, matching getWeekByPosition and getWeekInt.
		if (week != 0) {
			String weekStr = StringUtil.byte2BinaryString((byte) week);
			byte[] weekByts = weekStr.getBytes();
			int len = weekStr.length();
			for (int i = 1; i < len; i++) {
				if ((char) weekByts[i] == '1') {
					if (i == 1) {
						selectedWeek_map.put(1, 7);
					} else {
						selectedWeek_map.put(8 - i + 1, 8 - i);
					}
				}
			}
		}
	}

	/**
	 * 判断两个定时是否相同
	 * 
	 * @param oldTiming
	 * @param newTiming
	 */
	private boolean isEqualTimings(Timing oldTiming, Timing newTiming) {
		// Compares value, date, time, week and offFlag; uid and timing number are not compared. A
		// null newTiming counts as different, and oldTiming must not be null.
		LogUtil.d("oldTiming=" + oldTiming + ",newTiming=" + newTiming);
		boolean isEquals = false;
		if(null != newTiming && oldTiming.getValue() == newTiming.getValue()
				&& oldTiming.getYear() == newTiming.getYear()
				&& oldTiming.getMonth() == newTiming.getMonth()
				&& oldTiming.getDay() == newTiming.getDay()
				&& oldTiming.getHour() == newTiming.getHour()
				&& oldTiming.getMinute() == newTiming.getMinute()
				&& oldTiming.getSecond() == newTiming.getSecond()
				&& oldTiming.getWeek() == newTiming.getWeek()
				&& oldTiming.getOffFlag() == newTiming.getOffFlag()) {
			isEquals = true;
			LogUtil.i("两个定时相同");
		} else {
			LogUtil.e("两个定时不相同");
		}
		return isEquals;
	}

	/**
	 * 判断是否需要刷新倒计时
	 * @return
	 */
	private boolean isNeedRefreshCountdown() {
		// Reads the last refresh time, saved as text in the wiwo preferences after a countdown
		// query, falling back to the firstRefresh string. Returns true when more than 10 seconds
		// have passed: 11 s gives true, exactly 10 s gives false.
		boolean ret = false;
		SharedPreferences sp = context.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
		String time = sp.getString("countdownRefreshTime", context.getResources().getString(R.string.firstRefresh));
		long t = DateUtil.dateStrToMillisecond(time) / 1000;
		long c = System.currentTimeMillis() / 1000;
		Log.e("countdown", "t=" + t + ",c=" + c);
		if((c - t) > 10) {
			LogUtil.d("超过10s则刷新倒计时");
			ret = true;
		}
		return ret;
	}
	
	/**
	 * True when the outlet already has Constant.TIMING_MAX or more stored timings. It also shows
	 * the limit toast and closes the progress popup, so callers only need to return.
	 */
	private boolean isMaxTiming(String uid) {
		boolean ret = false;
		
		int count = timingDao.queryTimingNum(uid);
		if(count >= Constant.TIMING_MAX) {
			LogUtil.e(TAG, "isMaxTiming()-[" + uid + "]插座已经创建了10个定时，不能再创建了");
			ToastUtil.showToast(context, R.string.timingMax);
			PopupWindowUtil.disPopup(progress_popup);
			return true;
		} 
		
		return ret;
	}

	/**
	 * Turns the age of the saved refresh time into text. Under 60 s it gives the secondAgo string,
	 * under an hour whole minutes (150 s gives 2 plus minuteAgo), and under a day whole hours.
	 * Under two days it gives 1 plus dayAgo; anything older shows the saved time text itself.
	 */
	private String getMyRefreshTime() {
		String retTime = "";
		SharedPreferences sp = context.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
		String time = sp.getString("countdownRefreshTime", context.getResources().getString(R.string.firstRefresh));
		long t = DateUtil.dateStrToMillisecond(time) / 1000;
		long c = System.currentTimeMillis() / 1000;
		long temp = c - t;
		
		Resources res = context.getResources();
		
		if(temp < 60) {					// 秒
			retTime = res.getString(R.string.secondAgo);
		} else if (temp < 3600){				// 分钟
			retTime = (temp / 60) +  res.getString(R.string.minuteAgo);
		} else if (temp < 86400){				// 小时
			retTime = (temp / 3600) + res.getString(R.string.hourAgo);
		} else if (temp < 172800){			// 天
			retTime = (temp / 86400) + res.getString(R.string.dayAgo);
		} else {
			retTime = time;
		}

		Log.d(TAG, "getMyRefreshTime()-retTime=" + retTime);
		return retTime;
	}

	/**
	 * Sets the two spacer heights from design units out of 1136, so 185 on a 1920 px screen gives
	 * 312 px. initTimming must have looked up view1 and view2 first.
	 */
	private void resetViewHeight(int view1H, int view2H) {
		LinearLayout.LayoutParams view1_lp = (LinearLayout.LayoutParams) view1.getLayoutParams();
		view1_lp.width = screenWidth;
		view1_lp.height = screenHeigth * view1H / 1136;
		view1.setLayoutParams(view1_lp);
		LinearLayout.LayoutParams view2_lp = (LinearLayout.LayoutParams) view2.getLayoutParams();
		view2_lp.width = screenWidth;
		view2_lp.height = screenHeigth * view2H / 1136;
		view2.setLayoutParams(view2_lp);
	}

	/**
	 * Clears the cached editor views so none point into a replaced layout; initTimming looks them
	 * all up again. System.gc only asks the runtime for a collection.
	 */
	private void releaseTimmingResource() {
		if(view1 != null) {
			view1.destroyDrawingCache();
			view1 = null;
		}
		if(view2 != null) {
			view2.destroyDrawingCache();
			view2 = null;
		}
		if(selTime_rl != null) {
			selTime_rl.destroyDrawingCache();
			selTime_rl = null;
		}
		if(selDate_ll != null) {
			selDate_ll.destroyDrawingCache();
			selDate_ll = null;
		}
		if(dateTv_ll != null) {
			dateTv_ll.destroyDrawingCache();
			dateTv_ll = null;
		}
		if(selWeek_ll != null) {
			selWeek_ll.destroyDrawingCache();
			selWeek_ll = null;
		}
		if(single_ll != null) {
			single_ll.destroyDrawingCache();
			single_ll = null;
		}
		if(week_ll != null) {
			week_ll.destroyDrawingCache();
			week_ll = null;
		}
		if(selectDevice_ll != null) {
			selectDevice_ll.destroyDrawingCache();
			selectDevice_ll = null;
		}
		if(delete_ll != null) {
			delete_ll.destroyDrawingCache();
			delete_ll = null;
		}
		
		System.gc();
	}
	
	
	/**
	 * Back needs two presses within 2000 ms to close the screen. The first press shows exitToast
	 * and stores the time in the static exitTime; a second press inside the window calls finish.
	 * Repeat events go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				ToastUtil.showToast(this, R.string.exitToast);
				exitTime = System.currentTimeMillis();
			} else {
				LogUtil.d(TAG, "onKeyDown()");
				finish();
				ret = false;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Opens the editor for a tapped row. Network status 2 is refused, while other statuses pass
	 * through here. Pending table retries are cancelled so they cannot resend an old command after
	 * the editor changes currentCmd.
	 */
	private final class RulesItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.d("onItemCLick()-arg2=" + position);
			
			int netStatus = WifiUtil.checkNet(context);
			if (netStatus == 2) {
				ToastUtil.showToast(context, (currentView == 0 || currentView == 2) ? R.string.modifyTimingTcp_error
								: R.string.modifyCountdownNotWifi);
				LogUtil.e(context, R.string.not_wifi);
				return;
			}
		
			handler.removeMessages(operateTableMsg);
			handler.removeMessages(operateTableTimeoutMsg);
			
			if (currentView == 0) {
				// In the timing list, rows with number -1 are titles and do nothing. A real timing
				// opens the editor with action 1, and oldTimingUid keeps its outlet so save can
				// detect an outlet change.
				currentTimming = timmings_list.get(position);
				if (currentTimming.getTimmingNo() != -1) {
					LogUtil.d("定时详细界面");
					setContentView(R.layout.timing);
					currentView = 2;
					currentAction = 1;

					oldTimingUid = currentTimming.getUid();
					
					if (selectedDevice_map == null) {
						selectedDevice_map = new HashMap<Integer, Integer>();
					} else {
						selectedDevice_map.clear();
					}
					int value = currentTimming.getValue();
					// pos counts outlets up to the timing's own outlet, so selectedDevice_map gets
					// that outlet's index in outlets_list with the timing's value. These are the
					// same keys selectTimmingOrder uses.
					int pos = 0;
					outlets_list = new OutletDao(context).queryAllOutlets();
					for (Outlet outlet : outlets_list) {
						if (outlet.getUid().equals(currentTimming.getUid())) {
							if(outlet.getModel().trim().compareToIgnoreCase("SOC002") <= 0) {
								findViewById(R.id.timing_tip).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.timing_tip).setVisibility(View.GONE);
							}
							break;
						}
						pos++;
					}
					selectedDevice_map.put(pos, value);
					if (selectedWeek_map == null) {
						selectedWeek_map = new HashMap<Integer, Integer>();
					} else {
						selectedWeek_map.clear();
					}
					// Week 0 becomes the one-time key 0; any other value is expanded into day
					// positions.
					if(currentTimming.getWeek() == 0){
						selectedWeek_map.put(0, 0);
					} else {
						weekIntToMap(currentTimming.getWeek());
					}

					LogUtil.d("要编辑的定时：" + currentTimming);
					Outlet outlet = new OutletDao(context).queryOutletByUid(currentTimming.getUid());
					// MinaService.udpHost is set to this outlet's UDP IP, and wa's current uid to
					// the outlet.
					MinaService.udpHost = outlet.getUdpIp();
					wa.setCurrentUid(outlet.getUid());
					releaseTimmingResource();
					if (currentTimming == null) {
						LogUtil.d(TAG, "onItemClick() - currentTimming == null");
					} else {
						initTimming(currentTimming);
					}
				} else {
					LogUtil.d("position=" + position + "为标题");
				}
			} else {
				LogUtil.d("倒计时详细界面");
				currentView = 3;
				currentAction = 3;

				handler.removeMessages(SHOW_COUNTDOWN);
				// The countdown is read at position - 1, one below the row position. SECOND and
				// oldCommand come from this row; oldCommand lets a timed-out cancel restore the
				// command.
				currentCountdown = countdowns_list.get(position - 1);
				SECOND = currentCountdown.getSecond();
				oldCommand = currentCountdown.getCommand();
				wa.setCurrentUid(currentCountdown.getUid());
				// Opens the countdown view for the tapped outlet. currentView 3 and action 3 route
				// later replies.
				setContentView(R.layout.countdown);
				initCountdownWheelView();
			}
		}
	}

	/**
	 * 选择周期的监听
	 * 
	 */
	private final class SelectWeekListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// 0代表单次，其余代表星期
			if (position == 0) {
				// Tapping the one-time row again clears every choice. Otherwise it replaces all
				// day choices with key 0 and sets week 0. time_tv is rewritten only when it
				// already shows a time, so the date part appears or disappears with the mode.
				if (selectedWeek_map.containsKey(position)) {
					selectedWeek_map.clear();
					String temp = time_tv.getText().toString().trim();
					if(null != temp && temp.length() > 0) {
						time_tv.setText(getTimeStr());
					}
					week_tv.setText("");
				} else {
					currentTimming.setWeek(0);
					selectedWeek_map.clear();
					selectedWeek_map.put(position, position);
					String temp = time_tv.getText().toString().trim();
					if(null != temp && temp.length() > 0) {
						time_tv.setText(getTimeStr());
					}
					week_tv.setText(context.getString(R.string.single));
				}
			} else {
				// A day position drops the one-time key and toggles itself, storing the week
				// number from getWeekByPosition.
				if (selectedWeek_map.containsKey(0)) {
					selectedWeek_map.remove(0);
				}
				if (selectedWeek_map.containsKey(position)) {
					selectedWeek_map.remove(position);
				} else {
					selectedWeek_map.put(position, getWeekByPosition(position));
				}
				String temp = time_tv.getText().toString().trim();
				if (null != temp && temp.length() > 0) {
					time_tv.setText(getTimeStr());
				}

				week_tv.setText(getWeekStr());
			}

			weekAdapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Pull-to-refresh. With no countdowns it stops the spinner at once. Otherwise it marks every
	 * row unknown (command 255, status 0) and starts a full query with resend and timeout.
	 * onLoadMore does nothing.
	 */
	private final class CountDownListner implements XListView.IXListViewListener {
		@Override
		public void onRefresh() {
			Log.d(TAG, "下拉刷新，查询所有插座倒计时");
			if(countdowns_list == null || countdowns_list.size() == 0) {
				countdown_lv.stopRefresh();
				return;
			}
			
			if (countdownUidToStatusMap == null) {
				countdownUidToStatusMap = new HashMap<String, Integer>();
			} else {
				countdownUidToStatusMap.clear();
			}
			
			List<Countdown> countdowns = new ArrayList<Countdown>();
			for(Countdown countdown : countdowns_list) {
				countdown.setCommand(255);
				countdowns.add(countdown);
				countdownUidToStatusMap.put(countdown.getUid(), 0);
			}
			countdowns_list = countdowns;
			
			queryCountdowns(true);
		}

		@Override
		public void onLoadMore() {
		}
	}
	
	/**
	 * Handles broadcasts for Constant.timmingAction. Flag 255 carries a raw reply in receData:
	 * bytes 4 and 5 are read as two characters naming the reply (tm, cd or rt), and the outlet uid
	 * is read as hex from byte 6. Byte 22 holds the status, and each branch treats 0 as success.
	 * Flag BASEACTIVITY reloads the timing list.
	 */
	private class RuleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			byte[] receData = intent.getByteArrayExtra("receData");
			if (flag == 255 && receData != null) {
				char first, second;
				first = (char) (receData[4] & 0xFF);
				second = (char) (receData[5] & 0xFF);

				if (first == 't' && second == 'm') {
					LogUtil.d(TAG, "返回tm结果");
					handler.removeMessages(operateTableMsg);
					handler.removeMessages(operateTableTimeoutMsg);

					String retUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
					int retStatus = receData[22] & 0xFF;

					// Actions 0 to 2 are timing add, edit and delete. A reply is used only when
					// its uid matches currentTimming's; replies from other outlets are logged and
					// ignored.
					if (currentAction <= 2) {
						if(currentTimming == null) {
							LogUtil.e(TAG, "之前出现过修改时区会发送到该Activity，原因是一登录进来就切换到定时界面，此时还在时钟同步处理中。");
							return;
						}
						String uid = currentTimming.getUid();
						if(retUid.equals(uid)){
							if (retStatus == 0) {
								// On status 0 the database follows the outlet: an insert for add,
								// an update for edit, a delete by uid and number for delete.
								int toastId = R.string.addTimingSuccess;
								if (currentAction == 0) {
									LogUtil.i("创建定时成功");
									timingDao.insTimming(currentTimming);
									toastId = R.string.addTimingSuccess;
								} else if (currentAction == 1) {
									LogUtil.i("编辑定时成功");
									timingDao.updTimming(currentTimming.getTimmingNo(), currentTimming.getName(),
											currentTimming.getValue(), currentTimming.getYear(), 
											currentTimming.getMonth(), currentTimming.getDay(),
											currentTimming.getHour(), currentTimming.getMinute(), 
											currentTimming.getSecond(), currentTimming.getWeek(), 
											currentTimming.getUid(), currentTimming.getOffFlag());
									toastId = R.string.modifyTimingSuccess;
								} else if (currentAction == 2) {
									LogUtil.i("删除定时成功uid=" + uid);
									LogUtil.i("currentTimming=" + currentTimming);
									timingDao.delTimmingByUid(uid, currentTimming.getTimmingNo());
									toastId = R.string.deleteTimingSuccess;
									// Second half of an outlet move: the old outlet's copy is
									// gone. The timing gets a free number from
									// Tools.getAvailableIndex, is retargeted to newTimingUid and
									// sent as an add with action 0 and fresh retry messages. The
									// popup stays up, and the return skips the list refresh until
									// the add reply arrives.
									if(isModifyTiming) {
										int timmingNo = Tools.getAvailableIndex(new TimingDao(context).queryAllTimmingNoByUid(currentTimming.getUid()));
										currentTimming.setTimmingNo(timmingNo);
										currentTimming.setUid(newTimingUid);
										wa.setCurrentUid(newTimingUid);
										currentAction = 0;
										TableManager tableManager = new TableManager();
										try {
											currentCmd = tableManager.getModifyTableCmd(currentAction, currentTimming, TableUtil
													.getTableNameByTableNo(3));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
										if (null != currentCmd
												&& MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0) {
											handler.sendEmptyMessageDelayed(operateTableMsg, 
													Constant.TABLEOPERATIONTIME_UDP);
											handler.sendEmptyMessageDelayed(operateTableTimeoutMsg, 
													Constant.TABLEOPERATIONTIMEOUT_UDP);
											LogUtil.i(context, R.string.send_success);
										}  else {
											PopupWindowUtil.disPopup(progress_popup);
											if (currentCmd == null) {
												ToastUtil.showToast(context, R.string.sysCrash);
												LogUtil.e("系统错误，获取表指令失败");
											} else {
												LogUtil.e(context, R.string.send_fail);
												ToastUtil.showToast(context, R.string.send_fail);
											}
										}
										return;
									}
								}
								PopupWindowUtil.disPopup(progress_popup);
								setContentView(R.layout.rule);
								currentView = 0;
								initRules();
								ToastUtil.showToast(context, toastId);
							} else {
								LogUtil.e("定时操作失败-" + retStatus);
								// Status 250: the local record is deleted and the timing list is
								// shown. tId starts as deleteTimingSuccess, and only action 1
								// changes it, to editTimingNull_error.
								if (retStatus == 250) {
									timingDao.delTimmingByUid(uid, currentTimming.getTimmingNo());
									PopupWindowUtil.disPopup(progress_popup);
									setContentView(R.layout.rule);
									currentView = 0;
									initRules();
									int tId = R.string.deleteTimingSuccess;
									if (currentAction == 2) {
										LogUtil.w("删除定时时返回说不存在该index，客户端则认为该定时已经不存在");
									} else if (currentAction == 1) {
										LogUtil.w("编辑定时时返回说不存在该index，将删除定时并提示");
										tId = R.string.editTimingNull_error;
									}
									ToastUtil.showToast(context, tId);
								} else if (retStatus == 251) {// 该插座已经存在该定时
									LogUtil.e("[" + uid + "]插座已经存在定时：\n" + currentTimming);
									handler.removeMessages(operateTableMsg);
									handler.removeMessages(operateTableTimeoutMsg);
									// Only the first 251 in a save starts a resync; a second one,
									// with isFirstRt already false, ends with a failure toast. The
									// resync restarts the reader thread and seeds readTable_map
									// with the locally stored version of table 3 at packet 0. It
									// sets outletsFlagMap to 13 for this uid, then requests the
									// table, trying the send twice if the first fails.
									if(isFirstRt) {
										isFirstRt = false;
										//开启一个线程处理数据
										if(progressReadDataHandler != null) {
											progressReadDataHandler.getLooper().quit();
											progressReadDataHandler = null;
										}
										new ProgressReadDataThread().start();
										
										if (readTable_map == null) {
											readTable_map = new HashMap<String, HashMap<Integer, HashMap<Integer, Integer>>>();
										} else {
											readTable_map.clear();
										}
										if (outletsFlagMap == null) {
											outletsFlagMap = new HashMap<String, Integer>();
										} else {
											outletsFlagMap.clear();
										}
										
										HashMap<Integer, HashMap<Integer, Integer>> tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
										HashMap<Integer, Integer> packetsMap = new HashMap<Integer, Integer>();
										OutletVersionDao outletVersionDao = new OutletVersionDao(context);
										OutletVersion version = outletVersionDao.queryOutletVerionByUidAndTableNo(uid, 3);
										packetsMap.put(0, version.getTableVersion());
										tablesMap.put(3, packetsMap);
										outletsFlagMap.put(uid, 13);
										readTable_map.put(uid, tablesMap);
										
										rtCmd = CmdUtil.getReadTableCmd(uid, wa.getSessionId(), 3, 0, 0, wa.getSessionId());
										String ip = MinaService.outletUidToIpMap.get(uid);
										int sendRet = MinaService.send(rtCmd, ip);
										if(sendRet != 0) {
											sendRet = MinaService.send(rtCmd, ip);
										}
										// 发送读表指令后再判断发送状态
										if (0 == sendRet) {
											//等待读表超时
											handler.sendEmptyMessageDelayed(Constant.REREAD_TABLE_MSG,
													2000L);
											handler.sendEmptyMessageDelayed(Constant.READ_TABLES_TIMEOUT_MSG,
													3000L);
											// The reread at 2 s and the read timeout at 3 s bound
											// the read, and the outlet's local timings are removed
											// once the request is out.
											LogUtil.i("发送读取计时表请求成功，删除对应插座的定时记录");
											wa.setCurrentUid(uid);
											timingDao.delAllTimmingsByUid(uid);
										} else {
											PopupWindowUtil.disPopup(progress_popup);
											LogUtil.e(TAG, "发送读取计时表请求失败");
											ToastUtil.showToast(context, R.string.operationFailed);
										}
									} else {
										PopupWindowUtil.disPopup(progress_popup);
										LogUtil.e("发送读取计时表请求失败");
										ToastUtil.showToast(context, R.string.operationFailed);
									}
								} else {
									PopupWindowUtil.disPopup(progress_popup);
									ToastUtil.showToast(context, R.string.operationFailed);
								}
							}
						} else {
							LogUtil.e("uid不一样，不处理返回的TM结果uid=" + uid + ",retUid=" + retUid);
						}
					} else if (currentAction == 3) {
						if(retUid.equals(currentCountdown.getUid())) {
							if (retStatus == 0) {
								CountdownDao countdownDao = new CountdownDao(context);
								countdownDao.updCountdown(currentCountdown);
							}
						}
					}
					
					// The popup is closed after every tm reply unless an earlier branch returned.
					PopupWindowUtil.disPopup(progress_popup);
				} else if (first == 'c' && second == 'd') {

					// The pending timeout tells which request a cd reply answers.
					// countdownTimeoutMsg means a set or cancel from save or delete,
					// CD_TIMEOUT_WHAT the list query, and QUERY_COUNTDOWN_TIMEOUT_WHAT the
					// editor's single query. Replies outside all three windows are dropped.
					LogUtil.d("倒计时返回");
					// 判断是设置倒计时返回还是查询倒计时返回
					if (handler.hasMessages(countdownTimeoutMsg)) {
						String retUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
						if (currentCountdown.getUid().equals(retUid)) {
							handler.removeMessages(countdownMsg);
							handler.removeMessages(countdownTimeoutMsg);
							int status = receData[22] & 0xFF;

							if (status == 0) {
								// On success, byte 23 is the command and the remaining seconds are
								// read from byte 24, then stored one lower: 600 is stored as 599.
								// startTime is reset to now.
								int command = receData[23] & 0xFF;
								int retSecond = StringUtil.byte2Int2(receData, 24);
								currentCountdown.setCommand(command);
								currentCountdown.setSecond(retSecond - 1);		
								currentCountdown.setStartTime(System.currentTimeMillis() / 1000);
								CountdownDao countdownDao = new CountdownDao(context);
								countdownDao.updCountdown(currentCountdown);
								LogUtil.i("编辑后的倒计时：" + currentCountdown);

								if (currentAction == 4) {
									ToastUtil.showToast(context, R.string.cancleCountdownSuccess);
								} else {
									ToastUtil.showToast(context, R.string.successfullySet);
								}
								
								// 修改并保存倒计时信息
								int pos = -1;
								int size = countdowns_list.size();
								for(int i = 0; i < size; i++){
									if(countdowns_list.get(i).getUid().equals(currentCountdown.getUid())){
										pos = i;
										break;
									}
								}
								countdowns_list.remove(pos);
								countdowns_list.add(pos, currentCountdown);
							} else {
								if (currentAction == 4) {
									ToastUtil.showToast(context, R.string.cancleCountdownFail);
								} else {
									ToastUtil.showToast(context, R.string.failSet);
								}
							}
							PopupWindowUtil.disPopup(progress_popup);
							// Either result returns to the countdown list with the countdown tab
							// selected.
							setContentView(R.layout.rule);
							currentView = 1;
							initRules();
							RadioButton time_rb = (RadioButton) findViewById(R.id.time_rb);
							time_rb.setChecked(false);
							RadioButton countdown_rb = (RadioButton) findViewById(R.id.countdown_rb);
							countdown_rb.setChecked(true);
						} else {
							LogUtil.w("其它插座的倒计时返回结果");
						}
					} else if(handler.hasMessages(What.CD_TIMEOUT_WHAT)) {
						String retUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
						Log.d("countdown", "返回查询[" + retUid + "]插座倒计时结果");
						// Marks this uid as answered even when its status is not 0, so the resend
						// does not ask a failing outlet again.
						countdownUidToStatusMap.put(retUid, 1);
						int retStatus = receData[22] & 0xFF;
						if (retStatus == 0) {
							Log.d("countdown1", "countdowns_list=" + countdowns_list);
							int command = receData[23] & 0xFF;
							Countdown countdown = new Countdown();
							countdown.setUid(retUid);
							// A reported command of 255 is kept as 255 with 0 seconds.
							if (command == 255) {
								countdown.setCommand(255);
								countdown.setSecond(0);
							} else {
								int retSecond = StringUtil.byte2Int2(receData, 24);
								countdown.setCommand(command);
								countdown.setSecond(retSecond - 1);
							}
							Log.i("countdown", "countdown=" + countdown);
							int pos = -1;
							int size = countdowns_list.size();
							for (int i = 0; i < size; i++) {
								if (retUid.equals(countdowns_list.get(i).getUid())) {
									pos = i;
									break;
								}
							}
							if (pos != -1) {
								countdowns_list.remove(pos);
								countdowns_list.add(pos, countdown);
							}
							Log.d("countdown2", "countdowns_list=" + countdowns_list);
						}
						
						// 返回数量
						int retCount = 0;
						// Counts answered uids. With 3 of 3 the query ends now; with 2 of 3 it
						// waits for the resend or the timeout.
						for(int status : countdownUidToStatusMap.values()) {
							if(status == 1) {
								retCount++;
							}
						}
						// Refreshes only when every outlet has answered. A partial set is handled
						// by the cd timeout, which still shows whatever arrived.
						if(retCount == countdownUidToStatusMap.size()) {
							handler.removeMessages(What.CD_RESEND_WHAT);
							handler.removeMessages(What.CD_TIMEOUT_WHAT);
							Log.e("countdown", "所有插座已返回查询倒计时结果，刷新列表\n" + countdowns_list);
							countdownAdapter.setData(countdowns_list);
							countdownAdapter.notifyDataSetChanged();
							
							countdown_lv.computeScroll();
							countdownUidToStatusMap.clear();
							countdown_lv.stopRefresh();
							
							// The refresh time is saved as text for isNeedRefreshCountdown and
							// getMyRefreshTime.
							SharedPreferences sp = context.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("countdownRefreshTime", DateUtil.timeToStr(new Date()));
							editor.commit();
							countdown_lv.setRefreshTime(getMyRefreshTime());
							ToastUtil.showToast(context, R.string.refreshFinish);
						}
					} else if (handler.hasMessages(What.QUERY_COUNTDOWN_TIMEOUT_WHAT)) {
						// Single query from the countdown editor. The reply sets SECOND, shows it
						// in cd_tv and starts the one-second SHOW_COUNTDOWN ticker. The list row
						// and the stored countdown are replaced as well. The status byte is not
						// checked in this branch.
						handler.removeMessages(What.QUERY_COUNTDOWN_REQUERY_WHAT);
						handler.removeMessages(What.QUERY_COUNTDOWN_TIMEOUT_WHAT);
						String retUid = StringUtil.bytesToHexString(receData, 6, 12).trim();
						Log.d("countdown", "返回查询[" + retUid + "]插座倒计时结果");
						countdownUidToStatusMap.put(retUid, 1);
						
						int command = receData[23] & 0xFF;
						Countdown countdown = new Countdown();
						countdown.setUid(retUid);
						if (command == 255) {
							countdown.setCommand(255);
							countdown.setSecond(0);
							SECOND = 0;
						} else {
							int retSecond = StringUtil.byte2Int2(receData, 24) - 1;
							countdown.setCommand(command);
							countdown.setSecond(retSecond);
							SECOND = retSecond;
						}
						cd_tv.setText(DateUtil.getTimeStr(context, SECOND));
						
						handler.sendEmptyMessage(SHOW_COUNTDOWN);
						
						int pos = -1;
						int size = countdowns_list.size();
						for(int i = 0; i < size; i++){
							if(retUid.equals(countdowns_list.get(i).getUid())){
								pos = i;
								break;
							}
						}
						if(pos != -1) {
							countdowns_list.remove(pos);
							countdowns_list.add(pos, countdown);
						}
						
						countdownAdapter.setData(countdowns_list);
						countdownAdapter.notifyDataSetChanged();
						
						// 保存倒计时
						CountdownDao countdownDao = new CountdownDao(context);
						countdownDao.updCountdown(countdown);
					} else {
						LogUtil.w("倒计时超时时间外，不处理");
					}
				} else if (first == 'r' && second == 't') {// 读表数据

					LogUtil.d(TAG, "接收到读表数据");
					// Read-table data is accepted only while the read timeout is pending, and is passed
					// to the reader thread's handler.
					if (handler.hasMessages(Constant.READ_TABLES_TIMEOUT_MSG)) {
						handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
						
						byte[] bs = new byte[receData.length];
						byte[] buf = receData;
						// progressReadDataHandler is assigned on the reader thread after that
						// thread starts, so it may still be null when early data arrives.
						// handleMessage is called directly rather than sent, so the data is
						// processed on the thread running this receiver.
						if(progressReadDataHandler != null) {
							Message msg = progressReadDataHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putByteArray("receData", buf);
							msg.setData(bundle);
							progressReadDataHandler.handleMessage(msg);
						} else {
							LogUtil.e(TAG, "没有启动处理读表数据线程");
							if(currentAction == 0) {
								handler.removeMessages(operateTableMsg);
								handler.removeMessages(operateTableTimeoutMsg);
								PopupWindowUtil.disPopup(progress_popup);
								ToastUtil.showToast(context, R.string.operationFailed);
							}
						}
					} else {
						LogUtil.e(TAG, "过了读表超时时间");
					}

				}
			} else if (flag == Constant.LOGIN) {
				intent.getIntExtra("event", -1);
			} else if(flag == Constant.BASEACTIVITY){
				// The BASEACTIVITY flag reloads the timing list only while it is the visible screen.
				if(currentView == 0) {
					initTimmingList();
				}
			}
		}
		
	}
	
	/**
	 * Runs a Looper on its own thread and creates progressReadDataHandler there. Each message
	 * cancels the pending reread and hands the reply bytes, readTable_map and outletsFlagMap to
	 * ReadTableManage.progressReadTableData with the UI handler. The loop runs until the receiver
	 * quits it before starting a new thread.
	 */
	private class ProgressReadDataThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			progressReadDataHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					LogUtil.d(TAG, "接收到要处理的读表的数据");
					handler.removeMessages(Constant.REREAD_TABLE_MSG);
					Bundle bundle = msg.getData();
					ReadTableManage.progressReadTableData(context, handler, bundle.getByteArray("receData"),
							readTable_map, outletsFlagMap);
				};
			};
			Looper.loop();
		}
	}

	/**
	 * 主要操作表的InsTable和modifyTable主要依赖此Handler更新处理
	 */
	private final Handler handler = new Handler() {

		// Handles the timer messages on the main thread. Each operation pairs a resend with a
		// timeout that removes both and closes the popup. RuleReceiver removes them when a
		// matching reply arrives, and it also checks which timeout is pending to route replies.
		public void handleMessage(Message msg) {

			int msgWhat = msg.what;
			if (msgWhat == operateTableMsg) {
				// Resends currentCmd and reschedules itself every TABLEOPERATIONTIME_UDP ms. A
				// null command or a failed send cancels the timeout and ends with a failure toast.
				handler.removeMessages(operateTableMsg);
				LogUtil.d("Handler() - 指定时间内没有收到表操作结果，将重新发送指令");
				int reSendRet = -1;
				if(currentCmd != null) {
					reSendRet = MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid()));
				}
				if (currentCmd != null && reSendRet == 0) {
					handler.sendEmptyMessageDelayed(operateTableMsg,
							Constant.TABLEOPERATIONTIME_UDP);
					LogUtil.i(context, R.string.send_success);
				} else {
					handler.removeMessages(operateTableTimeoutMsg);
					LogUtil.e("Handler() - 重新发送指令失败");
					PopupWindowUtil.disPopup(progress_popup);
					ToastUtil.showToast(context, R.string.operationFailed);
				}

			} else if (msgWhat == operateTableTimeoutMsg) {
				handler.removeMessages(operateTableMsg);
				handler.removeMessages(operateTableTimeoutMsg);
				PopupWindowUtil.disPopup(progress_popup);
				ToastUtil.showToast(context, R.string.operationFailed);
				LogUtil.e("Handler() - 超时时间内没有收到结果，提示用户");

			} else if (msgWhat == countdownMsg) {
				LogUtil.d("Handler() - 指定时间内倒计时操作没有返回，将重新发送指令");

				// Unlike the table resend, this one fires once; countdownTimeoutMsg ends the wait.
				handler.removeMessages(countdownMsg);

				if (currentCmd != null && MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0) {
					LogUtil.i(context, R.string.send_success);
				} else {
					handler.removeMessages(countdownTimeoutMsg);
					if (currentCmd == null) {
						ToastUtil.showToast(context, R.string.sysCrash);
						LogUtil.e("Handler() - 系统错误，获取表指令失败");
					} else {
						LogUtil.e(context, R.string.send_fail);
						ToastUtil.showToast(context, R.string.send_fail);
					}
					PopupWindowUtil.disPopup(progress_popup);
				}

			} else if (msgWhat == countdownTimeoutMsg) {
				handler.removeMessages(countdownMsg);
				handler.removeMessages(countdownTimeoutMsg);
				PopupWindowUtil.disPopup(progress_popup);
				// A timed-out cancel puts back the command saved when the countdown was opened.
				if (currentAction == 4) {
					currentCountdown.setCommand(oldCommand);
				}
				ToastUtil.showToast(context, R.string.operationFailed);
				LogUtil.e("Handler() - 指定时间内倒计时操作没有返回结果，提示超时");
			} else if (msgWhat == What.CD_RESEND_WHAT) {
				Log.w(TAG, "有插座没有查询到倒计时结果");
				// Asks again only the outlets still marked 0.
				queryCountdowns(false);
			} else if (msgWhat == What.CD_TIMEOUT_WHAT) {
				Log.e(TAG, "查询倒计时超时");

				handler.removeMessages(What.CD_RESEND_WHAT);
				handler.removeMessages(What.CD_TIMEOUT_WHAT);
				
				// If any outlet answered, the list shows the collected rows and the refresh time
				// is saved; if none did, refreshFail is shown. The status map is cleared either
				// way.
				boolean isRet = false;
				for (Integer integer : countdownUidToStatusMap.values()) {
					if (integer != 1) {
						continue;
					}
					Log.e(TAG, "有插座返回倒计时结果，刷新列表\n" + countdowns_list);
					countdownAdapter.setData(countdowns_list);
					countdownAdapter.notifyDataSetChanged();
					isRet = true;
					break;
				}
				
				countdownUidToStatusMap.clear();
				countdown_lv.stopRefresh();
				// 判断是否都是失败
				if(!isRet) {
					ToastUtil.showToast(context, R.string.refreshFail);
				} else {
					SharedPreferences sp = context.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("countdownRefreshTime", DateUtil.timeToStr(new Date()));
					editor.commit();
					countdown_lv.setRefreshTime(getMyRefreshTime());
				}
				
			} else if (msgWhat == What.QUERY_COUNTDOWN_REQUERY_WHAT) {
				// 重发查询剩余倒计时的指令
				String ip = MinaService.outletUidToIpMap.get(wa.getCurrentUid());
				// currentCmd here is the query built in initCountdownWheelView. One requery is
				// sent, tried twice if the first send fails.
				int sendRet = MinaService.send(currentCmd, ip);
				if(sendRet != 0) {
					MinaService.send(currentCmd, ip);
				}

			} else if (msgWhat == What.QUERY_COUNTDOWN_TIMEOUT_WHAT) {
				handler.removeMessages(What.QUERY_COUNTDOWN_REQUERY_WHAT);
				handler.removeMessages(What.QUERY_COUNTDOWN_TIMEOUT_WHAT);
				cd_tv.setText("0" + context.getString(R.string.sec));
			} else if (msgWhat == SHOW_COUNTDOWN) {
				// Shows SECOND, then decrements it and re-posts itself every 1000 ms until it
				// reaches 0, so SECOND 3 shows 3, 2, 1, 0 over three seconds. Opening a countdown
				// removes any ticker still running.
				if (cd_tv != null) {
					cd_tv.setText(DateUtil.getTimeStr(context, SECOND));
					if (SECOND < 1) {
						handler.removeMessages(SHOW_COUNTDOWN);
					} else {
						SECOND--;
						handler.sendEmptyMessageDelayed(SHOW_COUNTDOWN,
								1000L);
					}
				}
			} else if (msgWhat == Constant.REREAD_TABLE_MSG) {

				// Rebuilds and resends the table-3 read for wa's current uid. On success the
				// outlet's local timings are deleted again; on failure the popup closes with a
				// failure toast.
				rtCmd = CmdUtil.getReadTableCmd(wa.getCurrentUid(), wa.getSessionId(), 3, 0, 0, 0);
				
				int reqSendRet = MinaService.send(rtCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid()));
				if(0 == reqSendRet) {
					LogUtil.i("Handler() - 发送读取计时表请求成功，删除对应插座的定时记录");
					timingDao.delAllTimmingsByUid(wa.getCurrentUid());
				} else {
					handler.removeMessages(Constant.READ_VERSION_TABLE_TIMEOUT_MSG);
					LogUtil.e("Handler() - 发送读取计时表请求失败");
					PopupWindowUtil.disPopup(progress_popup);
					ToastUtil.showToast(context, R.string.operationFailed);
				}
			} else if (msgWhat == Constant.CHECK_PACKETS_LOSE_MSG) {
				LogUtil.e("Handler() - 检查包丢失");
				// Checks for lost packets only while What.RT_TIMEOUT_WHAT is pending. An empty
				// readTable_map ends the read with RT_FINISH_WHAT; otherwise
				// ReadTableManage.checkLosePackets gets this outlet's entry.
				if(handler.hasMessages(What.RT_TIMEOUT_WHAT)) {
					LogUtil.i("读表超时时间内");
					if (readTable_map.size() > 0) {
						handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
						
						// 遍历readTable_map，将读表数据进行处理
						String uid = wa.getCurrentUid();
						ReadTableManage.checkLosePackets(
								readTable_map.get(uid), 
								null, handler, uid);
					} else {
						handler.sendEmptyMessage(RT_FINISH_WHAT);
					}
				} else {
					LogUtil.e("Handler() - 过了读表超时时间，不再检查包丢失");
				}
			} else if (msgWhat == Constant.READ_VERSION_TABLE_TIMEOUT_MSG) {
				LogUtil.e("Handler() - 读版本表超时");
				// This timeout ends only an add (action 0).
				if(currentAction == 0) {
					handler.removeMessages(Constant.READ_VERSION_TABLE_TIMEOUT_MSG);
					handler.removeMessages(Constant.REREAD_TABLE_MSG);
					PopupWindowUtil.disPopup(progress_popup);
					ToastUtil.showToast(context, R.string.operationFailed);
				}
			} else if (msgWhat == RT_FINISH_WHAT) {
				LogUtil.e(TAG, "Handler() - 所有插座数据已经同步完");
				handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
				handler.removeMessages(Constant.REREAD_TABLE_MSG);
				handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
				// After the resync, an add counts as done if the database now holds a timing equal
				// to currentTimming at the same number for this outlet; the list is then shown
				// with the add-success toast. Otherwise the timing gets a free number and the add
				// is resent, with a 2000 ms resend and a 3000 ms timeout.
				if(currentAction == 0) {
					LogUtil.d(TAG, "Handler() - 当前是创建定时动作，查数据库是否存在已经创建好的定时");
					if (currentTimming != null) {
						Timing timing = timingDao.queryTimmingByUidAndTimmingNo(wa.getCurrentUid(),
								currentTimming.getTimmingNo());
						if(isEqualTimings(currentTimming, timing)) {
							PopupWindowUtil.disPopup(progress_popup);
							setContentView(R.layout.rule);
							currentView = 0;
							initRules();
							ToastUtil.showToast(context, R.string.addTimingSuccess);
						} else {
							LogUtil.d("Handler() - 重新发送创建定时请求");
							List<Integer> nos = timingDao.queryAllTimmingNoByUid(currentTimming.getUid());
							LogUtil.d(TAG, "Handler() - [" + currentTimming.getUid() + "]插座所有定时编号：" + nos);
							int timmingNo = Tools.getAvailableIndex(nos);
							currentTimming.setTimmingNo(timmingNo);
							LogUtil.d(TAG, "Handler() - 新定时：" + currentTimming);
							currentAction = 0;
							
							try {
								TableManager tableManager = new TableManager();
								currentCmd = tableManager.getModifyTableCmd(currentAction, currentTimming, TableUtil
										.getTableNameByTableNo(3));
								
								handler.removeMessages(operateTableMsg);
								handler.removeMessages(operateTableTimeoutMsg);
								
								if (currentCmd != null && MinaService.send(currentCmd, MinaService.outletUidToIpMap.get(wa.getCurrentUid())) == 0)  {
									handler.sendEmptyMessageDelayed(operateTableMsg,
											2000L);
									handler.sendEmptyMessageDelayed(operateTableTimeoutMsg,
											3000L);
									LogUtil.i(context, R.string.send_success);
								} else {
									PopupWindowUtil.disPopup(progress_popup);
									if (currentCmd == null) {
										ToastUtil.showToast(context, R.string.sysCrash);
										LogUtil.e("Handler() - 系统错误，获取表指令失败");
									} else {
										LogUtil.e(context, R.string.send_fail);
										ToastUtil.showToast(context, R.string.operationFailed);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								PopupWindowUtil.disPopup(progress_popup);
								ToastUtil.showToast(context, R.string.operationFailed);
							}
						}
					}
				} 
			}
		} // end handleMessage()

	}; // end handler

	/**
	 * Time of the last first Back press in milliseconds. It is static, so it carries across
	 * instances.
	 */
	private static long exitTime = 0;
	private static String TAG = "RuleActivity";
	/**
	 * Public static flag that makes initCountdownList query every outlet. It is set in onCreate,
	 * in onResume and on the countdown tab, and cleared after each list build.
	 */
	public static boolean isNeedRefreshCountDown = false;

	/**
	 * Countdown command saved when the editor opens and restored if a cancel times out; 255 until
	 * then.
	 */
	private int oldCommand = 255;

	/**
	 * Message code for the end of a table read, handled at the end of the Handler.
	 */
	private static final int RT_FINISH_WHAT = 0xff;
	/**
	 * Last read-table command bytes, rebuilt for each request.
	 */
	private static byte[] rtCmd;

	/**
	 * Last command sent. It is static and shared by every resend message, so a new operation
	 * changes what pending retries send.
	 */
	private static byte[] currentCmd;

	// 查询所有插座倒计时的重发时间和超时时间
	private static final int QUERY_COUNTDOWNS_TIMEOUT = 1900;
	private static final int REQUERY_COUNTDOWNS_TIME = 1000;

	// 表操作和倒计时操作的消息及时间
	private final int operateTableMsg = 1;
	private final int operateTableTimeoutMsg = 2;
	private final int countdownMsg = 3;
	private final int countdownTimeoutMsg = 4;
	private final int SHOW_COUNTDOWN = 51;
	/**
	 * Countdown set and cancel resend after 1500 ms and time out after 3000 ms.
	 */
	private final int countdownTime = 1500;
	private final int countdownTimeout = 3000;

	/**
	 * Remaining seconds shown by the SHOW_COUNTDOWN ticker.
	 */
	private static int SECOND = 0x0;
	private static int screenWidth;
	private static int screenHeigth;
	/**
	 * Allows one table resync per add. save sets it to true, and the first 251 reply clears it.
	 */
	private static boolean isFirstRt = true;
	/**
	 * 0 timing list, 1 countdown list, 2 timing editor, 3 countdown editor; static, and reset in
	 * onCreate.
	 */
	private static int currentView = 0;
	/**
	 * 0 add, 1 edit, 2 delete timing, 3 countdown editor, 4 cancel countdown; RuleReceiver and the
	 * Handler branch on it.
	 */
	private static byte currentAction = 0;
	// 定时操作
	private TimingDao timingDao;
	private List<Timing> timmings_list;
	/**
	 * Timing being added or edited. The wheel listeners, selectTimmingOrder and SelectWeekListener
	 * all write into it.
	 */
	private Timing currentTimming;

	/**
	 * Countdown rows in list order; rows are replaced in place as query replies arrive.
	 */
	private List<Countdown> countdowns_list;
	private Countdown currentCountdown;

	private XListView countdown_lv;
	private ListView timing_lv;
	private ListView timmingSelectDevice_lv;
	private ListView weeks_lv;

	private LinearLayout selWeek_ll;
	private LinearLayout selDate_ll;//隐藏
	private LinearLayout dateTv_ll;//隐藏

	private RelativeLayout selTime_rl;

	private LinearLayout single_ll;
	private LinearLayout week_ll;
	private LinearLayout selectDevice_ll;
	private LinearLayout delete_ll;

	private View view1;
	private View view2;

	private TextView time_tv;
	private TextView week_tv;
	private TextView deviceName_tv;

	// 选择周期
	private WeekAdapter weekAdapter;
	/**
	 * Key is the week list position, with 0 for one-time; value is the week number from
	 * getWeekByPosition.
	 */
	private Map<Integer, Integer> selectedWeek_map;

	// 选择设备
	private List<Outlet> outlets_list;
	/**
	 * Holds at most one entry, from an index in outlets_list to the chosen value, 0 off or any
	 * other value on.
	 */
	private Map<Integer, Integer> selectedDevice_map;
	private TimingSelectDeviceAdapter timmingSelectDeviceAdapter;

	/**
	 * Working date and time for the timing editor, shared by the wheels, getTimeStr and
	 * getTextViewContent. Month and day are 1-based.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;

	private WifiOutletApplication wa;

	/**
	 * Full-screen progress popup shown during a send; every ending path dismisses it.
	 */
	private PopupWindow progress_popup;

	private RuleReceiver ruleReceiver;

	/**
	 * Uids of all stored outlets, rebuilt in onResume.
	 */
	private String[] queryCountdownUid_arr;
	private Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTable_map;// 存放所有插座的要读取计时表的uid为关键字
	private Handler progressReadDataHandler;

	// 倒计时界面
	private CountdownAdapter countdownAdapter;
	/**
	 * The preset duration box currently ticked, or null.
	 */
	private CheckBox oldTime_cb;
	private TextView cd_tv;

	// 修改定时或删除时，修改插座后的处理
	private boolean isModifyTiming;

	// 查询每个插座的倒计时，状态0：没有返回，1：已返回
	private Map<String, Integer> countdownUidToStatusMap;
	/**
	 * Passed to CountdownAdapter and cleared on each forced refresh.
	 */
	private Map<String, TextView> uidToCountDownTvs_map;


	/**
	 * Per-uid values passed to ReadTableManage together with readTable_map; set to 13 for the
	 * outlet being resynced.
	 */
	private Map<String, Integer> outletsFlagMap;
	/**
	 * The outlet the edited timing was opened from, and the outlet it moves to when save detects a
	 * change.
	 */
	private String oldTimingUid;
	private String newTimingUid;
	
}
