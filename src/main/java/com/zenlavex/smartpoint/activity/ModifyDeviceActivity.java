/*
 * Edits one smart outlet received in the intent extra "outlet": its name, icon type and lock
 * (discover) mode, its remote password, or removal of its local records. Each change is built into
 * a byte command and sent through MinaService on a background thread. The main-thread Handler
 * queues a resend and a timeout message for each command. Device replies, reconnect results and
 * table-read results all arrive as broadcasts on Constant.modifydevice_action and go to the inner
 * receiver, which accepts a reply only while the matching timeout is still queued. A table-command
 * timeout starts one reconnect through ReconnectAction, and a successful reconnect replays the
 * pending command chosen by actionType.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.ReadTablesAction;
import com.zenlavex.smartpoint.core.ReconnectAction;
import com.zenlavex.smartpoint.core.TableError;
import com.zenlavex.smartpoint.core.TableManager;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.PowerDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.InputUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.SocketUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改设备
 * 
 */
public class ModifyDeviceActivity extends Activity {
	
	/**
	 * Bound in initModifyDeviceView; modifySocket reads and trims its text when it builds the
	 * table command.
	 */
	private EditText outletName_et;//插座名称
	
	/**
	 * Belongs to the password popup layout and is rebound each time modifyRemotePwd inflates a new
	 * one; confirmModifyRemotePwd reads it.
	 */
	private EditText secondInputPwd_et;
	
	/**
	 * The popup's dismiss listener sets this to null, and confirmModifyRemotePwd dereferences it,
	 * so confirming only works while the password popup is open.
	 */
	private View modifyPassword_view;// 修改远程密码布局
	
	/**
	 * Also copied into the static LogUtil.TAG in onCreate.
	 */
	private static String TAG = "MofidyDeviceActivity";
	
	/**
	 * Replaced by a fresh database copy in modifySocket; its uid selects the target IP in send()
	 * and is matched against the uid in every device reply.
	 */
	private Outlet socket;// 要修改的插座

	/**
	 * Filled by modifySocket; the receiver writes this value to the database when the device
	 * reports success.
	 */
	private String outletName;// 要修改后的名字

	private WifiOutletApplication wifiApp;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; it receives every result this screen
	 * waits for.
	 */
	private ModifyReceiver receiver;// 修改设备广播接收者
	
	/**
	 * Reads table 4 before a name edit; its outcome returns as a broadcast with flag
	 * Constant.READTABLE.
	 */
	private ReadTablesAction readTablesAction;// 单表属性查询
	
	/**
	 * Replaced on every reconnect, and finished when the reconnect deadline fires.
	 */
	private ReconnectAction reconnectAction;// 重连对象

	/**
	 * 0 when the lock box is checked and confirmed, 1 when it is unchecked; sent to the device
	 * only by modifySocket.
	 */
	private int discoverMode;// 设备发现模式

	/**
	 * Parsed from the tag of the tapped icon; modifySocket compares it with the stored type to
	 * decide whether anything changed.
	 */
	private int operateType = 0;// 操作类型
	
	private CheckBox lock_cb;// 设置锁定复选框
	
	/**
	 * One reference shared by the progress, lock and delete popups; each new popup overwrites it,
	 * so a later disPopup closes only the most recent one.
	 */
	private PopupWindow popupWindow;// 弹出修改插座设备信息的popupWindow

	/**
	 * Separate from popupWindow, so the progress popup can sit above the password form while the
	 * form stays open.
	 */
	private PopupWindow PwdPopup;// 弹出修改插座设备的密码popupWindow

	private LayoutInflater inflater;

	/**
	 * Also chooses which command the receiver rebuilds after a reconnect or a 252 status, and
	 * which failure text the reconnect deadline shows.
	 */
	private int actionType = 0;// 修改设备的动作，0：修改表操作，1：修改远程密码操作

	/** Set by the first table timeout of an edit, which reconnects; a second timeout gives up. */
	private boolean isReconnected = false;

	/**
	 * Kept in a static so the receiver can rebuild the password command for a replay without
	 * reading the form again.
	 */
	private static String oldRemotePassword;// 旧插座密码

	/**
	 * Written to the database by the receiver only when the password reply reports status 0.
	 */
	private static String newRemotePassword;// 新插座密码

	
	/**
	 * The tm and mp resends go out once after 1500 ms and their timeouts fire after 2500 ms, so the
	 * resend always fires before the timeout. The receiver treats a reply as current only while
	 * the matching timeout is still queued.
	 */
	private Handler handler = new Handler() {

		// The Handler was created during field initialisation on the main thread, so every case
		// here runs on the main looper.
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			// onDestroy sets handler to null, so a message delivered after destruction does
			// nothing.
			if (handler != null) {
				// msg.obj holds the same bytes as the first send; removing other copies leaves
				// this single retry.
				if (msgWhat == What.TM_RESEND_WHAT) {// 将添加和编辑插座信息的指令再重发一次
					handler.removeMessages(What.TM_RESEND_WHAT);
					LogUtil.e("handleMessage()-再次发送表操作指令");
					byte[] cmd = (byte[]) msg.obj;
					send(cmd);
				} else if (msgWhat == What.TM_TIMEOUT_WHAT) {// 表操作指令超时未返回，则重连
					handler.removeMessages(What.TM_RESEND_WHAT);
					handler.removeMessages(What.TM_TIMEOUT_WHAT);
					if (!isReconnected) {
						isReconnected = true;
						LogUtil.e("handleMessage()-表操作超时，重连...");
						reConnect();
					} else {
						ToastUtil.showToast(context, R.string.modifyOutlet_fail);
						PopupWindowUtil.disPopup(popupWindow);
					}
				} else if (msgWhat == What.MP_RESEND_WHAT) {// 将修改插座密码的指令重发一次
					handler.removeMessages(What.MP_RESEND_WHAT);
					LogUtil.w(TAG, "handleMessage()-重新发送修改密码指令");
					byte[] cmd = (byte[]) msg.obj;
					send(cmd);
				} else if (msgWhat == What.MP_TIMEOUT_WHAT) {
					LogUtil.e(TAG, "handleMessage()-修改密码超时");
					handler.removeMessages(What.MP_RESEND_WHAT);
					handler.removeMessages(What.MP_TIMEOUT_WHAT);
					ToastUtil.showToast(context, R.string.modifyRemotePwd_fail);
					PopupWindowUtil.disPopup(popupWindow);
				} else if (msgWhat == What.RECONNECT) {
					LogUtil.e(TAG, "handleMessage()-重连超时");
					handler.removeMessages(What.RECONNECT);
					if (reconnectAction != null) {
						reconnectAction.finish(true);
					}
					int textId = R.string.failSet;
					if (actionType == 1) {
						textId = R.string.modifyRemotePwd_fail;
					}
					ToastUtil.showToast(context, textId);
					PopupWindowUtil.disPopup(popupWindow);
				}
			}
		}
	};
	
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.modify_device);
		
		context = this;
		wifiApp = WifiOutletApplication.getInstance();
		
		if(receiver != null){
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		
		// Registered before any command can be sent, so no reply for this screen is missed.
		receiver = new ModifyReceiver();
		BroadcastUtil.recBroadcast(receiver, context,
				Constant.modifydevice_action);
		
		// LogUtil.TAG is static, so later log lines from anywhere carry this screen's tag.
		LogUtil.TAG = TAG;
		inflater = LayoutInflater.from(context);
		
		readTablesAction = new ReadTablesAction(context);

		// initModifyDeviceView dereferences this object, so the starting intent must carry the
		// "outlet" extra.
		socket = (Outlet) getIntent().getSerializableExtra("outlet");
		initModifyDeviceView(socket);
		
	}
	
	protected void onResume() {
		super.onResume();
		// Records this screen as the current one in the application object each time it returns to
		// the foreground.
		wifiApp.setCurrentActivityFlag(Constant.MODIFYDEVICEACTIVITY);
	}

	/**
	 * 修改插座
	 * 
	 * @param v
	 */
	public void modifyOutlet(View v) {
		
		// Starts the name, type and lock edit; a popup left open by an earlier step is closed
		// first.
		InputUtil.hideInput(this);
		
		// 关闭正在显示的弹窗
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Switches to table mode and clears isReconnected, so each new edit gets exactly one
		// reconnect attempt.
		actionType = 0;
		isReconnected = false;
		// A result of -1 stops with the no-network message and 2 with the not-Wi-Fi message.
		int wifiFlag = WifiUtil.checkNet(context);
		if (wifiFlag == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e(context, R.string.net_not_connect);
			return;
		}
		if (wifiFlag == 2) {
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		}
		
		// When the model is 2 the network result must be exactly 1; for example a result of 0 is
		// rejected here but passes for any other model.
		int model = SocketModel.getModel(context, wifiApp.getCurrentUid());
		if (model == 2) {
			if (wifiFlag != 1) {
				ToastUtil.showToast(context, R.string.settingNotWifi);
				LogUtil.e(context, R.string.settingNotWifi);
				return;
			}
		}
		// This progress popup stays up until a reply, a timeout or a validation failure dismisses
		// it.
		View progress_view = LayoutInflater.from(this).inflate(
				R.layout.progress_popup, null);
		popupWindow = new PopupWindow(progress_view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		
		PopupWindowUtil.initPopup(popupWindow, context);
		
		popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

		// The model string's suffix after its first four characters gives ve. Example: "ABCD3"
		// gives 3 and takes the table path; a null model, one shorter than four characters or a
		// non-numeric suffix leaves ve at 0 and takes the direct path.
		int ve = 0;
		boolean hasTable;
		try {
			String mo = socket.getModel();
			try {
				ve = Integer.valueOf(mo.substring(4));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On the table path the method returns early, and modifySocket runs later from the
			// receiver once the read reports event READ_FINISH_WHAT.
			hasTable = ve > 0;
			if (hasTable) {
				// Only table 4 is read, for this outlet's uid, and the result is routed back to
				// this screen's action.
				int[] tableNos = { 4 };
				readTablesAction.read(tableNos, socket.getUid(),
						Constant.modifydevice_action);
				return;
			}
		} catch (NumberFormatException e) {
			PopupWindowUtil.disPopup(popupWindow);
		}
		modifySocket();

	}

	/**
	 * 设置禁锁设备选项
	 */
	public void lock(View v) {
		
		// When the box becomes checked, a confirmation popup is shown, or an open popup is closed
		// instead and discoverMode is left as it was; confirmLock handles the yes and cancel
		// button ids.
		View view = inflater.inflate(R.layout.lock_device_popup, null);
		if (lock_cb.isChecked()) {
		
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow = null;
				popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				
				PopupWindowUtil.initPopup(popupWindow, context.getResources()
						.getDrawable(R.drawable.black_bg));
				
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

				int vId = view.getId();
			
				if (vId == R.id.lock_yes_btn) {
					LogUtil.d(TAG, "vId == R.id.lock_yes_btn");
					discoverMode = 0;
					PopupWindowUtil.disPopup(popupWindow);
				} else if (vId == R.id.lock_cancle_btn) {
					lock_cb.setChecked(false);
					PopupWindowUtil.disPopup(popupWindow);
				}
				
			}
				
		} else {
			// Unchecking unlocks at once, without confirmation.
			discoverMode = 1;
		}
	}

	/**
	 * 确认锁定设备
	 * 
	 * @param v
	 */
	public void confirmLock(View v) {
		
		// Yes sets discoverMode to 0, the value initModifyDeviceView shows as checked; cancel
		// unticks the box, leaving discoverMode unchanged.
		int vId = v.getId();
		if (vId == R.id.lock_yes_btn) {
			LogUtil.d(TAG, "vId == R.id.lock_yes_btn");
			discoverMode = 0;
			PopupWindowUtil.disPopup(popupWindow);
		} else if (vId == R.id.lock_cancle_btn) {
			lock_cb.setChecked(false);
			PopupWindowUtil.disPopup(popupWindow);
		}
		
	}

	/**
	 * 添加设备选择插座的类型
	 * 
	 * @param v
	 */
	public void selectDevicePic(View v) {
		
		// 获取图片对应的插座操作类型
		operateType = Integer.valueOf((String) v.getTag());
		// The tag must parse as a decimal number. The new type only changes local state until
		// modifyOutlet sends it; the preview is redrawn with the matching picture.
		ImageView selectedIv = (ImageView) findViewById(R.id.selectedPic_iv);
		if(selectedIv != null){
			
			selectedIv.setImageDrawable(context.getResources().getDrawable(
					SocketUtil.getPicIdByOperatetype(operateType,
							1, true)));
			selectedIv.destroyDrawingCache();
		
		}
	}

	/**
	 * 修改远程密码
	 * 
	 * @param v
	 */
	public void modifyRemotePwd(View v) {
		
		// Password mode is set as soon as the form opens, before anything is sent.
		actionType = 1;
		modifyPassword_view = inflater.inflate(
				R.layout.modify_remote_password_popup, null);// 修改远程密码布局
		
		secondInputPwd_et = (EditText) modifyPassword_view
				.findViewById(R.id.secondInputPassword_et);
		// The Done key only hides the keyboard; returning true consumes the action so nothing else
		// handles it.
		secondInputPwd_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		secondInputPwd_et.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputUtil.hideInput(v);
				return true;
			}
			
		});
		
		// Leaves at most one password popup showing.
		if (PwdPopup != null && PwdPopup.isShowing()) {
			PwdPopup.dismiss();
		}
		
		PwdPopup = null;
		PwdPopup = new PopupWindow(modifyPassword_view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		PopupWindowUtil.initPopup(PwdPopup, context.getResources().getDrawable(R.drawable.black_bg));
		
		PwdPopup.showAtLocation(modifyPassword_view, Gravity.CENTER, 0, 0);
		
		// Closing the password popup clears the tm resend and timeout (table-operation retries).
		// The mp resend and timeout stay queued, so a password request already sent resends and
		// times out.
		PwdPopup.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss() {
				
				handler.removeMessages(What.TM_RESEND_WHAT);
				handler.removeMessages(What.TM_TIMEOUT_WHAT);
				modifyPassword_view.destroyDrawingCache();
				modifyPassword_view = null;
				System.gc();
				
			}
			
		});

	}

	/**
	 * 确定修改远程密码
	 * 
	 * @param v
	 */
	public void confirmModifyRemotePwd(View v) {
		
		InputUtil.hideInput(this);
		
		// Unlike modifyOutlet, model 2 is rejected here whatever the network result.
		int netStatus = WifiUtil.checkNet(context);
		// 手机无网络
		if (netStatus == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e("无网络");
			return;
		}
		
		if (netStatus == 2) {
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		}
		int model = SocketModel.getModel(context, wifiApp.getCurrentUid());
		if (model == 2) {
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		}

		// Both fields are looked up inside the popup layout, not the activity layout.
		EditText oldPwd_et = (EditText) modifyPassword_view
				.findViewById(R.id.oldPassword_et);
				
		EditText firstInputPwd_et = (EditText) modifyPassword_view
				.findViewById(R.id.firstInputPassword_et);
		
		String oldPwd = oldPwd_et.getText().toString().trim();

		String firstPwd = firstInputPwd_et.getText().toString().trim();

		String secondPwd = secondInputPwd_et.getText().toString().trim();

		// The record is looked up by the application's current uid; the command carries this
		// record's uid, while send() and the reply check use socket's uid.
		OutletDao outletDao = new OutletDao(context);
		Outlet outlet = outletDao.queryOutletByUid(wifiApp.getCurrentUid());
		if (outlet == null) {
			LogUtil.e("插座为null");
			return;
		}

		if (oldPwd == null || oldPwd.length() == 0) {
			ToastUtil.showToast(context, R.string.oldPwdNull);
			return;
		}

		// Length is counted in GBK bytes, falling back to the default charset if GBK is
		// unavailable. Example: "abc123" is 6 bytes and passes; 13 ASCII characters give 13 and
		// are rejected.
		int len;
		try {
			len = firstPwd.getBytes("GBK").length;
		} catch (Exception e) {
			len = firstPwd.getBytes().length;
		}
		if (len == 0) {
			LogUtil.e("新密码没有输入");
			ToastUtil.showToast(context, R.string.firstPwdNull);
			return;
		}
		if (len > 12) {
			LogUtil.e("新密码长度超过12个字节");
			ToastUtil.showToast(context, R.string.firstPwdTooLong);
			return;
		}
		// Only a result of 1 is rejected here, whereas modifySocket rejects any nonzero result.
		if (StringUtil.checkInvalidChars(firstPwd) == 1) {
			LogUtil.e("新密码包含非法字符");
			ToastUtil.showToast(context, R.string.firstPwdhasInvalidChar);
			return;
		}
		if (StringUtil.containsChinese(firstPwd)) {
			ToastUtil.showToast(context, R.string.firstPwdhasHanZi);
			LogUtil.e("新密码包含汉字");
			return;
		}

		// The second entry is checked only for emptiness and equality; once it equals the first it
		// meets the same limits.
		try {
			len = secondPwd.getBytes("GBK").length;
		} catch (Exception e) {
			len = secondPwd.getBytes().length;
		}
		if (len == 0) {
			LogUtil.e("第二次输入的新密码为null");
			ToastUtil.showToast(context, R.string.secondPwdNull);
			return;
		}

		if (!firstPwd.equals(secondPwd)) {
			LogUtil.e("两次输入的密码不一致");
			ToastUtil.showToast(context, R.string.secondPwdWrong);
			return;
		}

		newRemotePassword = firstPwd;
		// This changes only the in-memory record; the database changes only when the reply reports
		// status 0.
		outlet.setRemotePassword(firstPwd);
		// Clears timers left by an earlier request so they cannot fire during this one.
		handler.removeMessages(What.MP_RESEND_WHAT);
		handler.removeMessages(What.MP_TIMEOUT_WHAT);

		VibratorUtil vibratorUtil = new VibratorUtil();
		vibratorUtil.setVirbrator(context);
		
		// The progress popup replaces the popupWindow reference while PwdPopup stays open beneath
		// it.
		View progress_view = LayoutInflater.from(this).inflate(										
				R.layout.progress_popup, null);
		
		popupWindow = null;
		popupWindow = new PopupWindow(progress_view, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		
		PopupWindowUtil.initPopup(popupWindow, context);
		
		popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

		// 可以修改远程密码，显示进度圈
		oldRemotePassword = oldPwd;

		newRemotePassword = firstPwd;
		// A null command means it could not be built; the progress popup closes and the generic
		// failure message is shown.
		byte[] cmd = CmdUtil.getModifyRemotePasswordCmd(outlet.getUid(),
				oldPwd, firstPwd, wifiApp.getSessionId());
		if (cmd == null) {
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.sysCrash);
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = What.MP_RESEND_WHAT;
		msg.obj = cmd;
		// The resend and timeout are queued before the first send. A fast reply then finds message
		// MP_TIMEOUT_WHAT present and is accepted.
		handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
		handler.sendEmptyMessageDelayed(What.MP_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);

		// Runs after both timers are queued.
		send(cmd);
		
	}

	/**
	 * 删除插座设备
	 * 
	 * @param v
	 */
	public void deleteDevice(View v) {
		
		// One handler serves three ids: the delete button opens the confirmation popup or closes
		// an open one, yes wipes the records and cancel closes the popup.
		View view = null;
		int vId = v.getId();
		
		// 删除插座设备
		if (vId == R.id.delete_btn) {
			view = inflater.inflate(R.layout.delete_device_popup, null);
			if (popupWindow != null && popupWindow.isShowing()) {// 如果弹窗正在显示，则关闭
				popupWindow.dismiss();
			} else {
				popupWindow = null;
				popupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				
				PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
				
			}
			
		} else if (vId == R.id.del_yes_btn) {// 确定删除设备
			
			VibratorUtil vibrator = new VibratorUtil();
			vibrator.setVirbrator(context);
			// The uid comes from the application, not from socket.
			String uid = wifiApp.getCurrentUid();
			LogUtil.d("要删除["+uid+"]插座所有数据");
			
			/****************************删除设备相关表信息*****************************/
			OutletVersionDao outletVersionDao = new OutletVersionDao(context);
			// Five tables are cleared locally for this uid; nothing is sent to the device.
			outletVersionDao.delTableVerionByUid(uid);
			
			PowerDao powerDao = new PowerDao(context);
			powerDao.delPowerByUid(uid);
			
			TimingDao timmingDao = new TimingDao(context);
			timmingDao.delAllTimmingsByUid(uid);
			
			OutletDao outletDao = new OutletDao(context);
			outletDao.delOutletByUid(uid);
			
			CountdownDao countdownDao = new CountdownDao(context);
			countdownDao.delCountdownByUid(uid);
			
			// DeviceActivity.cUid is static, so it is cleared when it names the outlet just
			// removed.
			if(uid.equals(DeviceActivity.cUid)){
				DeviceActivity.cUid = null;
			}
			
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.deleteOutlet_success);
			LogUtil.i(context, R.string.deleteOutlet_success);
			// Closes the screen after deleting.
			finish();

		} else if (vId == R.id.del_cancle_btn) {// 取消删除
			
			PopupWindowUtil.disPopup(popupWindow);

		}
		
	}


	/**
	 * Dismissing PwdPopup also runs its dismiss listener.
	 */
	public void closePopup(View v) {
		PopupWindowUtil.disPopup(PwdPopup);

	}
	
	public void back(View v) {
		// The first back press closes popupWindow if it is showing; PwdPopup is not checked here.
		if (popupWindow != null && popupWindow.isShowing()) {
			PopupWindowUtil.disPopup(popupWindow);
		} else {
			finish();
		}
	}
	
	private void initModifyDeviceView(Outlet outlet){
		
		// The stored type seeds operateType so an unchanged icon compares equal in modifySocket.
		operateType = outlet.getOperateType();
		
		ImageView selectedPic_iv = (ImageView) findViewById(R.id.selectedPic_iv);
		// If the layout lacks the preview view, setup stops here and lock_cb and outletName_et
		// stay unbound.
		if(selectedPic_iv == null){
			LogUtil.e("修改插座异常");
			return;
		}
		selectedPic_iv.setImageDrawable(context.getResources().getDrawable(
				SocketUtil.getPicIdByOperatetype(operateType, 1, true)));
		
		selectedPic_iv.destroyDrawingCache();
		
		discoverMode = outlet.getDiscoverMode();
		lock_cb = (CheckBox) findViewById(R.id.lock_cb);
		// Stored mode 0 shows as a checked box, any other value as unchecked.
		if (discoverMode == 0) {
			lock_cb.setChecked(true);
		} else {
			lock_cb.setChecked(false);
		}
		
		outletName = outlet.getName();
		
		if (outletName_et != null) {
			outletName_et.destroyDrawingCache();
			outletName_et = null;
		}
		
		outletName_et = (EditText) findViewById(R.id.deviceName_et);
		
		outletName_et.setText(outletName);
		// Places the cursor after the name; a null name gives position 0.
		outletName_et.setSelection(outletName != null ? outletName.length() : 0);
		outletName_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		outletName_et.setSingleLine();
		outletName_et.setOnEditorActionListener(new OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputUtil.hideInput(v);
				return true;
			}
			
		});
		
		// Shows socket's uid, the same object passed in as outlet from onCreate.
		TextView uid_tv = (TextView) findViewById(R.id.uid_tv);
		uid_tv.setText("UID:" + socket.getUid());
		
	}

	// 修改插座信息
	private void modifySocket() {
		// Runs either straight from modifyOutlet or from the receiver after the table read
		// finishes.
		outletName = outletName_et.getText().toString().trim();

		// Limit is 16 GBK bytes; a Chinese character counts 2, so 8 fit and 9 (18 bytes) are
		// rejected, as are 17 ASCII characters.
		int len;
		try {
			len = outletName.getBytes("GBK").length;
		} catch (Exception e) {
			len = outletName.getBytes().length;
		}
		// 新修改的插座名字不可为空
		if (outletName == null || outletName.equals("")) {
			PopupWindowUtil.dismiss(handler, popupWindow);
			ToastUtil.showToast(context, R.string.outletName_null);
			LogUtil.e(context, R.string.outletName_null);
			return;
		}
		// 名字的总长度过长，无法修改
		if (len > 16) {
			PopupWindowUtil.dismiss(handler, popupWindow);
			ToastUtil.showToast(context, R.string.outletNameLen_tooLong_error);
			LogUtil.e(context, R.string.outletNameLen_tooLong_error);
			return;
		}

		// 如果插座名字包含非法字符
		if (StringUtil.checkInvalidChars(outletName) != 0) {
			PopupWindowUtil.dismiss(handler, popupWindow);
			ToastUtil.showToast(context, R.string.outletNameillegal_error);
			LogUtil.e(context, R.string.outletNameillegal_error);
			return;
		}

		OutletDao outletDao = new OutletDao(context);
		// Reloaded so the no-change check compares against stored values, not the intent copy;
		// null means the row is gone and nothing is sent.
		socket = outletDao.queryOutletByUid(socket.getUid());
		LogUtil.d(TAG, "要修改的插座：" + socket);
		
		if(socket == null){
			PopupWindowUtil.dismiss(handler, popupWindow);
			LogUtil.e(context, R.string.sysCrash);
			return;
		}
		
		// If name, type and mode all equal the stored values, no command is sent.
		if (outletName.equals(socket.getName())
				&& operateType == socket.getOperateType()
				&& discoverMode == socket.getDiscoverMode()) {
			PopupWindowUtil.dismiss(handler, popupWindow);
			ToastUtil.showToast(context, R.string.outletInfoNotChange_error);
			LogUtil.e(context, R.string.outletInfoNotChange_error);
			return;
		}

		// 保存要修改的插座信息
		socket.setName(outletName);
		// The in-memory record carries the new values into the command; the database is updated
		// only on a status 0 reply.
		socket.setOperateType(operateType);
		socket.setDiscoverMode(discoverMode);

		// 手机震动
		VibratorUtil vibrator = new VibratorUtil();
		vibrator.setVirbrator(context);

		// The progress popup opened by modifyOutlet may already be showing; a new one is made only
		// when none is.
		if (popupWindow == null || !popupWindow.isShowing()) {
			View progress_view = LayoutInflater.from(this).inflate(												
					R.layout.progress_popup, null);
			popupWindow = new PopupWindow(progress_view,											
					   LayoutParams.FILL_PARENT,
					   LayoutParams.FILL_PARENT);
			
			PopupWindowUtil.initPopup(popupWindow, context);
			
			popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);
		}

		try {
			TableManager tm = new TableManager();
			byte[] buf = tm.getModifyTableCmd(1,
					socket, "outlet");
			wifiApp.setCurrentAciton(3);
			Message msg = handler.obtainMessage();
			msg.what = What.TM_RESEND_WHAT;
			msg.obj = buf;
			// Same pattern as the password command: one queued resend, one queued timeout, then
			// the first send.
			handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
			handler.sendEmptyMessageDelayed(
					What.TM_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
			send(buf);
		} catch (Exception e) {
			e.printStackTrace();
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.failSet);
		}

	}
	
	/**
	 * Network I/O runs off the main thread, as Android requires; a nonzero send result leads to
	 * one more attempt after 50 ms, whose result is not checked.
	 */
	private void send(final byte[] cmd) {
		new Thread() {
			public void run() {
				String ip = MinaService.outletUidToIpMap.get(socket.getUid());
				int sendRet = MinaService.send(cmd, ip);
				if (sendRet != 0) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
					sendRet = MinaService.send(cmd, ip);
				}
			};
		}.start();
	}
	
	/**
	 * The reconnect is posted to the handler so it runs on the main thread. Any earlier
	 * ReconnectAction is finished first, so only one is active. What.RECONNECT gives the reconnect a
	 * 10-second deadline.
	 */
	private void reConnect() {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (reconnectAction != null) {
						reconnectAction.finish(true);
						reconnectAction = null;
					}
					reconnectAction = new ReconnectAction(ModifyDeviceActivity.this);
					List<Outlet> sockets = new ArrayList<Outlet>();
					sockets.add(socket);
					// The deadline is reset before the attempt starts, so it counts from this
					// reconnect.
					handler.removeMessages(What.RECONNECT);
					handler.sendEmptyMessageDelayed(
							What.RECONNECT, DelayTime.RECONNECT_TIME);
					reconnectAction.reconnect(sockets,
							Constant.modifydevice_action,
							3);
				}
			});
		}
	}

	/**
	 * Dispatches on the "flag" extra: 255 is a raw device reply, Constant.RECONNECT a reconnect
	 * result and Constant.READTABLE a table-read result.
	 */
	private final class ModifyReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			
			LogUtil.d("接收到广播");
			int flag = intent.getIntExtra("flag", -1);
			byte[] receData = intent.getByteArrayExtra("receData");
			
			if (flag == 255 && receData != null) {
				// Bytes 4 and 5 hold the reply's two-letter tag, "tm" for table management and
				// "mp" for the password change; byte 22 holds the status.
				char first = (char) (receData[4] & 0xff);
				char second = (char) (receData[5] & 0xff);
				if (first == 't' && second == 'm') {// 返回表管理结果
					
					LogUtil.d("返回表管理结果");
					// A reply counts only if its uid matches socket and the timeout is still
					// queued, so late or foreign replies are dropped.
					String newUid = StringUtil.bytesToHexString(receData, 6, 12)
							.trim();
					// 最近一次接收到插座的UID和要修改的插座UID一致，则保存修改后的插座信息
					if (socket.getUid().equals(newUid)
							&& handler.hasMessages(What.TM_TIMEOUT_WHAT)) {
						handler.removeMessages(What.TM_RESEND_WHAT);
						handler.removeMessages(What.TM_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);
						// Status 0 saves and closes, 252 sends again, and any other code is logged
						// with its table error text.
						int status = receData[22] & 0xff;
						if (status == 0) {// 表管理成功
							OutletDao outletDao = new OutletDao(context);
							// The update targets the application's current uid; only a return of 0
							// counts as saved and closes the screen.
							if (outletDao.updOutlet(wifiApp.getCurrentUid(),
									outletName, discoverMode, operateType) == 0) {
								LogUtil.e(context, R.string.modifyOutlet_success);
								ToastUtil.showToast(context,
										R.string.modifyOutlet_success);
								finish();
							} else {
								LogUtil.e(context, R.string.modifyOutlet_fail);
								ToastUtil.showToast(context,
										R.string.modifyOutlet_fail);
							}
						} else if (status == 252) {// 写入失败，重新发送一次
							
							// Each accepted 252 reply rebuilds the command from current state and
							// restarts its resend and timeout pair.
							LogUtil.e(TAG, "onReceive()-写入失败，重新发送一次");
							
							if (actionType == 0) {
								try {
									TableManager tm = new TableManager();
									byte[] buf = tm.getModifyTableCmd(
											1, socket,
											"outlet");
									wifiApp.setCurrentAciton(3);
									Message msg = handler.obtainMessage();
									msg.what = What.TM_RESEND_WHAT;
									msg.obj = buf;
									handler.sendMessageDelayed(msg,
											DelayTime.RESEND_UDP_TIME);
									handler.sendEmptyMessageDelayed(
											What.TM_TIMEOUT_WHAT,
											DelayTime.TIMEOUT_UDP_TIME);
									send(buf);
								} catch (Exception e) {
									e.printStackTrace();
									PopupWindowUtil.disPopup(popupWindow);
									ToastUtil.showToast(context,
											R.string.failSet);
								}
							} else if (actionType == 1) {
								byte[] cmd = CmdUtil.
									getModifyRemotePasswordCmd(socket.getUid(),
											oldRemotePassword, newRemotePassword, wifiApp.getSessionId());
								if (cmd == null) {
									PopupWindowUtil.disPopup(popupWindow);
									ToastUtil.showToast(context, R.string.sysCrash);
									return;
								}
								
								Message msg = handler.obtainMessage();
								msg.what = What.MP_RESEND_WHAT;
								msg.obj = cmd;
								handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
								handler.sendEmptyMessageDelayed(What.MP_TIMEOUT_WHAT,
										DelayTime.TIMEOUT_UDP_TIME);

								send(cmd);
							}
							
						} else {
							LogUtil.e(TableError.getTableManageError(context, status));
							ToastUtil.showToast(context, R.string.sysCrash);
						}
					}
				} else if (first == 'm' && second == 'p') {

					// Handles the password change reply.
					LogUtil.d(TAG, "修改远程密码返回结果");
					String newUid = StringUtil.bytesToHexString(receData, 6, 12)
							.trim();
					// The timeout check comes first, so a password reply that arrives after
					// the mp timeout has already shown the failure toast is discarded.
					if (handler.hasMessages(What.MP_TIMEOUT_WHAT)
							&& newUid.equals(socket.getUid())) {
						handler.removeMessages(What.MP_RESEND_WHAT);
						handler.removeMessages(What.MP_TIMEOUT_WHAT);
						PopupWindowUtil.disPopup(popupWindow);
						PopupWindowUtil.disPopup(PwdPopup);
						// Both popups close. Status 0 saves the new password for the replied uid,
						// 6 means the old password was wrong, and any other value is a general
						// failure.
						if (receData[22] == 0) {
							ToastUtil.showToast(context, R.string.modifyRemotePwd_success);
							LogUtil.i(TAG, "修改远程密码成功");
							OutletDao outletDao = new OutletDao(context);
							outletDao.updOutletPassword(newUid,newRemotePassword);
							LogUtil.e(TAG, "newUid="+newUid);
							
						} else if (receData[22] == 6) {
							ToastUtil.showToast(context, R.string.oldPwdWrong);
							LogUtil.e(TAG, "旧密码错误");
						} else {
							ToastUtil.showToast(context, R.string.modifyRemotePwd_fail);
							LogUtil.e(TAG, "修改远程密码失败");
						}
					}
				}
			} else if (flag == Constant.RECONNECT) {
				
				LogUtil.d(TAG, "onReceive()-重连结束");
				// Only a reconnect this activity is still waiting on (RECONNECT queued) is acted upon.
				// removeAllMsg also clears every pending resend and timeout before the command is
				// sent again.
				if (handler.hasMessages(What.RECONNECT)) {
					removeAllMsg();
					int event = intent.getIntExtra("event", -1);
					LogUtil.d(TAG, "onReceive()-重连结果event=" + event);
					// RECONNECT_SUCCESS means the pending operation is replayed according to
					// actionType. RECONNECT_FAIL is failed, RECONNECT_OFFLINE offline, and any other value gets
					// a generic failure message.
					if (event == Constant.RECONNECT_SUCCESS) {
						LogUtil.d(TAG, "onReceive()-重连成功，重新发送指令");
						// The replayed command starts a fresh timer pair; isReconnected stays
						// true, so if this replay times out the failure is shown instead of a
						// second reconnect.
						if (actionType == 0) {
							try {
								TableManager tm = new TableManager();
								byte[] buf = tm.getModifyTableCmd(
										1, socket,
										"outlet");
								wifiApp.setCurrentAciton(3);
								Message msg = handler.obtainMessage();
								msg.what = What.TM_RESEND_WHAT;
								msg.obj = buf;
								handler.sendMessageDelayed(msg,
										DelayTime.RESEND_UDP_TIME);
								handler.sendEmptyMessageDelayed(
										What.TM_TIMEOUT_WHAT,
										DelayTime.TIMEOUT_UDP_TIME);
								send(buf);
							} catch (Exception e) {
								e.printStackTrace();
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context, R.string.failSet);
							}
						} else if (actionType == 1) {
							// The password replay reuses the passwords kept in the static fields.
							byte[] cmd = CmdUtil.getModifyRemotePasswordCmd(
									socket.getUid(), oldRemotePassword,
									newRemotePassword, wifiApp.getSessionId());
							
							if (cmd == null) {
								PopupWindowUtil.disPopup(popupWindow);
								ToastUtil.showToast(context, R.string.sysCrash);
								return;
							}
							Message msg = handler.obtainMessage();
							msg.what = What.MP_RESEND_WHAT;
							msg.obj = cmd;
							handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
							handler.sendEmptyMessageDelayed(What.MP_TIMEOUT_WHAT,
									DelayTime.TIMEOUT_UDP_TIME);

							send(cmd);
						}
						
					} else if (event == Constant.RECONNECT_FAIL) {
						LogUtil.d(TAG, "onReceive()-重连失败");
						PopupWindowUtil.disPopup(popupWindow);
						int textId = R.string.modifyOutlet_fail;
						if (actionType == 1) {
							textId = R.string.modifyRemotePwd_fail;
						}
						ToastUtil.showToast(context, textId);
					} else if (event == Constant.RECONNECT_OFFLINE) {
						LogUtil.d(TAG, "onReceive()-重连返回插座离线状态.");
						PopupWindowUtil.disPopup(popupWindow);
						ToastUtil.showToast(context, R.string.offline);
					} else {
						PopupWindowUtil.disPopup(popupWindow);
						ToastUtil.showToast(context, R.string.failSet);
					}
					
				} else {
					// The deadline handler has already shown the failure, so a late result is only
					// logged.
					LogUtil.e(TAG, "onReceive()-过了重连超时时间");
				}
				
			} else {
				// 单表属性查询结果
				if (flag == Constant.READTABLE) {
					// READ_FINISH_WHAT continues with modifySocket, which validates and sends the
					// edit; a read timeout ends the edit as failed.
					int event = intent.getIntExtra("event",
							-1);
					
					switch (event) {
					case What.READ_FINISH_WHAT:
						modifySocket();
						break;
					case What.RT_TIMEOUT_WHAT:
						ToastUtil.showToast(context, R.string.modifyOutlet_fail);
						PopupWindowUtil.disPopup(popupWindow);
						break;
					default:
						ToastUtil.showToast(context, R.string.sysCrash);
						PopupWindowUtil.disPopup(popupWindow);
						break;
					}
				}
			}
	   }
	}
	
	/**
	 * Clears all five message kinds; called on a reconnect result and in onDestroy.
	 */
	private void removeAllMsg(){
		if(handler != null){
			handler.removeMessages(What.TM_RESEND_WHAT);
			handler.removeMessages(What.TM_TIMEOUT_WHAT);
			handler.removeMessages(What.MP_RESEND_WHAT);
			handler.removeMessages(What.MP_TIMEOUT_WHAT);
			handler.removeMessages(What.RECONNECT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending timers are removed before handler is set to null, so none fires on a destroyed
		// screen.
		removeAllMsg();
		BaseActivity.currentTag = 1;
		// After this no broadcast reaches this instance, whose fields are cleared below.
		BroadcastUtil.unregisterBroadcast(receiver, context);
		
		if(modifyPassword_view != null){
			modifyPassword_view.destroyDrawingCache();
			modifyPassword_view = null;
		}
		
		if(outletName_et != null){
			outletName_et.destroyDrawingCache();
			outletName_et = null;
		}
		
		popupWindow = null;
		inflater = null;
		receiver = null;
		// A null handler makes handleMessage and reConnect do nothing.
		handler = null;
		context = null;
		socket = null;
		outletName = null;
		newRemotePassword = null;
	}

}
