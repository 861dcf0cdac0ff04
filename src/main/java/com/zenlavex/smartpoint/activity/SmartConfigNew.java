/*
 * Runs the phone side of putting outlets on a WiFi network and then finding them.
 * onShowConfigDialog opens a full-screen popup with a 60-second ring countdown, and when the
 * countdown runs out, a config success arrives or a timeout comes from the base class, a Search is
 * started to look for the outlets. searchSockets opens a second popup that starts a Search for all
 * outlets directly. Results reach this screen by two routes: base-class and CC3000 listener
 * callbacks, which are funnelled into one main-thread handler, and broadcasts on
 * Constant.config_action, which carry Search results and prompts to refresh the shown SSID. The
 * static actionFlag (1 config flow, 2 search all) decides whether a failed search closes the popup
 * or offers a retry, and each new Search stops and unregisters the one before it.
 */
package com.zenlavex.smartpoint.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.lsd.smartconfig.lib.ConfigStatus;
import com.lsd.smartconfig.lib.SmartConfigActivity;
import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.ap.WifiActivity;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.Search;
import com.zenlavex.smartpoint.core.SyncClockAction;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;
import com.zenlavex.smartpoint.view.RoundProgressBar;

public class SmartConfigNew extends SmartConfigActivity implements
		FirstTimeConfigListener {
	private static final String TAG = "SmartConfigNew";
	/**
	 * Alias for this, used inside the anonymous handler and listeners.
	 */
	private SmartConfigNew me = this;
	private boolean twoConfig = true;
	private WifiOutletApplication wa;
	/**
	 * Static, so the value outlives this activity instance; every Search is built with its current
	 * value.
	 */
	private static int actionFlag = 1;// 1:启动配置流程 2:搜索所有插座
	/**
	 * Private handler codes, kept apart from the Constant.CONNECTION_ codes the handler also
	 * reads.
	 */
	private static final int NET_NOT_CONNECTED = 250;
	private static final int PROGRESS_MSG = 251;
	/**
	 * Length of the countdown in seconds and also the ring's maximum.
	 */
	private static final int maxProgress = 60;
	private PopupWindow popupWindow;
	private RoundProgressBar configProgress;

	/** 使用APP内置配置参数计时展示的控件 **/
	private TextView persent_tv, aboutConfig_tv;
	/**
	 * Seconds left in the countdown; showConfigPopup resets it to maxProgress for each popup.
	 */
	private int progressCurrentValue = maxProgress;

	/** 搜索所有插座时，等待返回的提示文字 **/
	private Button del_yes_btn;
	private TextView aboutFind;
	private ImageView find_iv;
	/**
	 * At most one Search is kept; each start site stops and unregisters the old one before
	 * replacing it.
	 */
	private Search search;

	/**
	 * Stays set after stopTransmitting, so later stop calls still reach the last instance.
	 */
	private FirstTimeConfig firstConfig = null;
	private Context context;
	private String wifi_ssid, wifi_pwd;
	private LayoutInflater inflater;
	private MoreReceiver moreReceiver;

	/**
	 * Registered in onCreate and unregistered in onDestroy; its handlers touch popup views that
	 * may already be gone, hence the null checks.
	 */
	private class MoreReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG,"接收到广播");
			// A missing flag reads as -1 and matches no branch, so the broadcast is ignored.
			int flag = intent.getIntExtra("flag", -1);
			// MINA asks the config screen to show the SSID currently connected. The field is left
			// unchanged when no SSID can be read.
			if (flag == Constant.MINA) {// 处于配置界面，需要实时显示当前连接的WIFI信息
				LogUtil.e("接收到MINA广播");
				LogUtil.e("处于配置界面，需要实时显示当前连接的WIFI信息");
				if (ssidEt != null) {
					LogUtil.e("ssid_et不为null");
					if (getWiFiManagerInstance().getCurrentSSID() != null
							&& getWiFiManagerInstance().getCurrentSSID()
									.length() > 0) {
						LogUtil.e("获取到SSID:"
								+ getWiFiManagerInstance().getCurrentSSID());
						ssidEt.setText(getWiFiManagerInstance()
								.getCurrentSSID());
					} else {
						LogUtil.e("获取不到SSID");
					}
				} else {
					LogUtil.e("ssid_et为null");
				}
			} else if (flag == Constant.SEARCH) {// 来自Search的广播
				LogUtil.d(TAG,"onReceive()-来自Search的广播");
				// Event 1 is a failed search and 2 a finished one; a missing event (-1) or any
				// other value does nothing.
				int event = intent.getIntExtra("event", -1);
				if (event == 1) {// 搜索失败
					LogUtil.e(TAG,"onReceive()-搜索不到新插座");
					ToastUtil.show(SmartConfigNew.this,
							R.string.queryAllOutlet_fail, Toast.LENGTH_LONG);

					// In search-all mode the popup switches to a retry state; the findAgain text
					// set here is what findConfirm checks to decide between searching again and
					// closing.
					if (actionFlag == 2 && aboutFind != null) {
						aboutFind.setText(getResources().getString(
								R.string.findAgain));
						find_iv.clearAnimation();
						find_iv.setAnimation(null);
						del_yes_btn.setVisibility(Button.VISIBLE);
						del_yes_btn.setText(getResources().getString(
								R.string.tryAgain));
					} else {
						// In the config flow the popup is closed, and its dismiss listener then
						// stops transmission and the search.
						if (actionFlag == 1) {// 关闭配置等待界面，不再轮询搜索所有插座。
							PopupWindowUtil.disPopup(popupWindow);
						}
					}
				}else if(event==2){//搜索成功后，开始校验时间
					LogUtil.i(TAG,"onReceive()-搜索插座完成，检查时钟同步");
					// Built only for its effect; the object is not kept.
					new SyncClockAction(SmartConfigNew.this,Constant.SMARTCONFIGACTIVITY);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wa = WifiOutletApplication.getInstance();
		wa.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);
		context = this;
		if (moreReceiver != null) {
			BroadcastUtil.unregisterBroadcast(moreReceiver, context);
			moreReceiver = null;
		}
		moreReceiver = new MoreReceiver();
		// Both the SSID refresh and Search results arrive on this one action.
		BroadcastUtil.recBroadcast(moreReceiver, context, Constant.config_action);
		inflater = LayoutInflater.from(this);
		
		
		LogUtil.d(TAG,"onCreate()");
		
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG,"onResume()");
		// Marks this screen as the current one each time it returns to the front.
		wa.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		try{
			// Stops any CC3000 transmission when the screen leaves the front; exceptions are
			// swallowed so pausing always finishes.
			sendSmartConfigCmd(false);
		}catch(Exception e){
			
		}
		LogUtil.d(TAG, "onPause()");
	}
	@Override
	protected void onDestroy() {
		LogUtil.d(TAG, "onDestroy()");
		
		super.onDestroy();
		
		BroadcastUtil.unregisterBroadcast(moreReceiver, context);
		PopupWindowUtil.disPopup(popupWindow);
		// Drops pending countdown ticks and delayed success messages so none run against the views
		// released below.
		handler.removeCallbacksAndMessages(null);
		if (persent_tv != null) {
			persent_tv.destroyDrawingCache();
			persent_tv = null;
		}
		if (aboutConfig_tv != null) {
			aboutConfig_tv.destroyDrawingCache();
			aboutConfig_tv = null;
		}
		if (aboutFind != null) {
			aboutFind.destroyDrawingCache();
			aboutFind = null;
		}
		if (del_yes_btn != null) {
			del_yes_btn.destroyDrawingCache();
			del_yes_btn = null;
		}
		if (find_iv != null) {
			find_iv.destroyDrawingCache();
			find_iv = null;
		}
		// The search is stopped and unregistered but the field keeps its reference.
		if (search != null) {
			search.stop();
			search.unReceiver();
		}
		System.gc();
	}

	/***
	 * 显示搜索弹出窗口，同时开始搜索所有插座
	 */
	public void searchSockets(View v) {
		// Only checkNet result 1 (WiFi) goes on; any other result shows a toast and returns.
		if (WifiUtil.checkNet(context) != 1) {
			LogUtil.e(TAG, "无网络或不是WIFI连接");
			ToastUtil.showToast(context, R.string.not_wifi);
			return;
		}
		// Mode 2 makes a failed search put this popup into its retry state instead of closing it.
		actionFlag = 2;
		// 设置应用内存储动作值，以便按键监听用
		wa.setCurrentAciton(2);// 2：查询所有插座 1：配置插座

		// A popup that is still showing is dismissed first, which runs its own dismiss listener.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		VibratorUtil vibratorUtil = new VibratorUtil();
		vibratorUtil.setVirbrator(context);

		View view = inflater.inflate(R.layout.find_popup, null);
		if (aboutFind != null) {
			aboutFind.destroyDrawingCache();
		}
		aboutFind = (TextView) view.findViewById(R.id.aboutFind);
		aboutFind.setText(R.string.lookingForAllSockets);

		del_yes_btn = (Button) view.findViewById(R.id.del_yes_btn);
		del_yes_btn.setText(R.string.confirm);
		del_yes_btn.setVisibility(Button.INVISIBLE);

		find_iv = (ImageView) view.findViewById(R.id.find_iv);
		Animation rotateAnimation = AnimationUtils.loadAnimation(context,
				R.anim.find_rotate);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		find_iv.setAnimation(rotateAnimation);

		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow, 
				context.getResources().getDrawable(R.drawable.black_bg));
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

		// Closing the search popup clears pending What timeout and resend messages on this
		// handler, stops the rotation and stops the search.
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				handler.removeMessages(What.QA_TIMEOUT_WHAT);
				handler.removeMessages(What.QA_TIMEOUT_WHAT);
				handler.removeMessages(What.CL_RESEND_WHAT);
				handler.removeMessages(What.CL_TIMEOUT_WHAT);
				handler.removeMessages(What.RT_TIMEOUT_WHAT);
				// 停止旋转动画
				find_iv.clearAnimation();
				find_iv.setAnimation(null);
				if (search != null) {
					search.stop();
				}
			}
		});
		if (search != null) {
			search.stop();
			search.unReceiver();
			search = null;
		}
		// The Search gets the popup and the mode; its results come back through MoreReceiver.
		search = new Search(this, popupWindow, actionFlag);
		search.start();
	}

	/***
	 * 收起窗口
	 */
	public void closePopup(View v) {
		PopupWindowUtil.disPopup(popupWindow);
	}

	/**
	 * 结果查询对话框确定按钮、或“再次发送查询所有插座指令”
	 */
	public void findConfirm(View v) {
		// Retry is chosen by text: the receiver sets findAgain only after a failed search-all, so
		// a first tap on a finished popup closes it and a tap after a failure searches again.
		if (aboutFind != null
				&& aboutFind.getText().toString().trim()
						.equals(context.getResources().getString(R.string.findAgain))) {
			if (WifiUtil.checkNet(context) != 1) {
				LogUtil.e(TAG, "findConfirm()-无网络或不是WIFI连接");
				ToastUtil.showToast(context, R.string.not_wifi);
				return;
			}
			LogUtil.d("再次发送查询所有插座指令");
			VibratorUtil vibratorUtil = new VibratorUtil();
			vibratorUtil.setVirbrator(context);
			Animation rotateAnimation = AnimationUtils.loadAnimation(context,
					R.anim.find_rotate);
			rotateAnimation.setInterpolator(new LinearInterpolator());
			find_iv.setAnimation(rotateAnimation);

			aboutFind.setText(R.string.lookingForAllSockets);
			del_yes_btn.setVisibility(Button.INVISIBLE);
			actionFlag = 2;
			if (search != null) {
				search.stop();
				search.unReceiver();
				search = null;
			}
			search = new Search(this, popupWindow, actionFlag);
			search.start();
		} else {// 点确定，关闭页面
			LogUtil.d("aboutFind=" + aboutFind + ",text=" + aboutFind.getText().toString());
			PopupWindowUtil.disPopup(popupWindow);
		}
	}

	public void showGuide(View v) {
		View view;
		// The clicked view chooses the guide: q_setup_ib shows the setup guide and any other view
		// shows the search guide.
		if (v.getId() == R.id.q_setup_ib) {
			view = inflater.inflate(R.layout.q_setup_popup, null);
		} else {
			view = inflater.inflate(R.layout.q_search_popup, null);
		}
		// The field is simply replaced; an earlier popup is not dismissed here.
		popupWindow = null;
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow, 
				context.getResources().getDrawable(R.drawable.black_bg));

		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Sets the config mode, refuses to start when checkNet gives -1 (no network) or 2 (not WiFi),
	 * and otherwise starts a CC3000 transmission; if that throws, the countdown stops, the popup
	 * closes and a failure toast shows.
	 */
	private void cc3000Config() {
		actionFlag = 1;

		wa.setCurrentAciton(1);// 2：查询所有插座 1：配置插座
		/***
		// 需要检查手机当前网络信息，如果是WIFI，发送配置指令，否则显示提示信息
		 ***/
		int netFlag = WifiUtil.checkNet(this);
		if (netFlag == -1) {
			// 需要联网
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e(TAG,context.getResources().getString(R.string.net_not_connect));
			return;
		} else if (netFlag == 2) {
			// 需要切换到WIFI，再显示配置的步骤
			ToastUtil.showToast(context, R.string.not_wifi);
			LogUtil.e(TAG,context.getResources().getString(R.string.not_wifi));
			return;
		}
		try {// 发送配置指令
			sendSmartConfigCmd(true);
		} catch (Exception e) {
			e.printStackTrace();
			handler.removeMessages(PROGRESS_MSG);
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.connect_fail);
		}

	}	
	/***
	 * 发送配置指令
	 * @param isStartConfigCmd 如果为true，表示开始配置；否则停止配置
	 * @throws Exception
	 */
	private void sendSmartConfigCmd(boolean isStartConfigCmd) throws Exception {
		// 开始配置或关闭配置
		if (isStartConfigCmd) {
			LogUtil.d(TAG,"sendSmartConfigCmd()-开始配置");
			try {
				// A new FirstTimeConfig is built on each start from what the screen shows at that
				// moment.
				firstConfig = getFirstTimeConfigInstance(me);
			}catch (Exception e) {
				e.printStackTrace();
				firstConfig = null;
			}
			
			// If building the instance failed, firstConfig is null and this throws to the
			// caller.
			firstConfig.transmitSettings();
		} else {
			LogUtil.d(TAG,"停止发送指令");
			// Stopping when nothing has started does nothing.
			if (firstConfig != null) {
				firstConfig.stopTransmitting();
			}
		}
	}

	/**
	 * Runs on the main thread and drives the whole config popup: the CONNECTION_ codes are success,
	 * failure and timeout, PROGRESS_MSG is the one-second countdown tick, and NET_NOT_CONNECTED
	 * closes the popup.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (handler != null) {

				switch (msg.what) {
				case Constant.CONNECTION_SUCCESS:// 配置成功
					if (aboutConfig_tv != null) {
						// The tag is 0 from showConfigPopup and becomes 1 here, so only the first
						// success per popup is handled; for example, a 1 s CC3000 success and a 2
						// s single-mode success both arrive, and the second returns early.
						int success = (Integer) aboutConfig_tv.getTag();
						if (success == 1) {
							LogUtil.e(TAG,"已经有插座配置成功，正在数据同步");
							return;
						}
						aboutConfig_tv
								.setText(R.string.connect_success);
						aboutConfig_tv.setTag(1);
					} else {
						LogUtil.e(TAG,"handleMessage()-配置成功，但aboutConfig_tv为空");
						ToastUtil.showToast(context, R.string.sysCrash);
					}
					//停止进度计时
					try {
						handler.removeMessages(PROGRESS_MSG);
					} catch (Exception e) {

					}
					LogUtil.i("智能配置插座成功");
					// Back to mode 1, so if the following search fails the receiver closes the
					// popup instead of offering a retry.
					actionFlag=1;
					if(search!=null){
						search.stop();
						search.unReceiver();
						search=null;
					}
					search=new Search(SmartConfigNew.this,popupWindow,actionFlag);
					search.start();

					break;
				// Failure and timeout stop the countdown but leave the popup open with the
				// message, so no search starts from the ring.
				case Constant.CONNECTION_FAILURE:// 配置失败
					if (aboutConfig_tv != null) {
						aboutConfig_tv.setText(R.string.connect_fail);
					}
					// 停止进度条，
					try {
						handler.removeMessages(PROGRESS_MSG);
					} catch (Exception e) {

					}
					ToastUtil.showToast(context, R.string.connect_fail);
					LogUtil.e(context, R.string.connect_fail);
					break;
				case Constant.CONNECTION_TIMEOUT:// 配置超时
					if (aboutConfig_tv != null) {
						aboutConfig_tv
								.setText(R.string.connect_timeout);
					}
					// 停止进度条
					try {
						handler.removeMessages(PROGRESS_MSG);
					} catch (Exception e) {

					}
					ToastUtil.showToast(context, R.string.connect_timeout);
					LogUtil.e(TAG,StringUtil.getStringByStringId(me, R.string.connect_timeout));
					break;
				case PROGRESS_MSG:
					if (popupWindow != null && popupWindow.isShowing()) {
						// Trace: the first tick moves 60 to 59, and each tick a second later takes
						// one more; the tick that finds the ring at 0 comes about 60 s after the
						// popup opened and starts the search.
						if (configProgress.getProgress() > 0) {
							progressCurrentValue--;
							configProgress.setProgress(progressCurrentValue);
							persent_tv.setText(String
									.valueOf(progressCurrentValue) + "s");
							// Removing before sending keeps exactly one tick pending.
							handler.removeMessages(PROGRESS_MSG);
							handler.sendEmptyMessageDelayed(PROGRESS_MSG, 1000);
						} else {
							// 停止配置，进入搜索指令
							LogUtil.d(TAG,"配置时间到，停止发送数据并搜索插座");
							searchAfterConfig();// 配置时间到，开始搜索插座

						}
					} else {
						// With the popup gone, every pending message is dropped, including a
						// delayed success.
						if (handler != null) {
							handler.removeCallbacksAndMessages(null);
						}
					}
					break;
				case NET_NOT_CONNECTED:
					PopupWindowUtil.disPopup(popupWindow);
					ToastUtil.showToast(context, R.string.net_not_connect);
					break;
				default:
					break;
				}
			}
		}
	};

	/***
	 * 配置产品结束后，开始搜索插座。
	 */
	private void searchAfterConfig() {
		// Ends the countdown, shows 0s, stops transmission and starts a Search; it can be reached
		// from the last tick, a base-class timeout or a multi-device result with no successes.
		handler.removeMessages(PROGRESS_MSG);
		configProgress.setProgress(0);
		persent_tv.setText("0" + "s");
		try {
			sendSmartConfigCmd(false);
		} catch (Exception e) {

		}
		// 开始搜索所有插座
		aboutConfig_tv
				.setText(R.string.lookingForAllSockets);
		if (search != null) {
			search.stop();
			search.unReceiver();
			search = null;
		}
		// Uses whatever actionFlag holds at this moment; this method does not set it.
		search = new Search(this, popupWindow, actionFlag);
		search.start();
	}

	/**
	 * Guard for base-class callbacks, so results that arrive after the popup closed are ignored.
	 */
	private boolean popupIsShowing() {
		return (popupWindow != null && popupWindow.isShowing());
	}

	@Override
	protected void onDismissConfigDialog() {
		// Only logs; nothing else happens either way.
		if(!popupIsShowing()){
			LogUtil.e(TAG, "onSuccess()-popup已消失");
		}
	}

	@Override
	protected void onShowWifiNotConnectedMsg() {
		ToastUtil.show(context,
				R.string.not_wifi, Toast.LENGTH_LONG);
	}

	@Override
	protected void onShowConfigDialog() {
		
		// The popup and countdown start only on WiFi (checkNet result 1).
		if(WifiUtil.checkNet(this) == 1){
			new VibratorUtil().setVirbrator(context);
			showConfigPopup();
			handler.removeMessages(PROGRESS_MSG);
			// A delay of 0 makes the first tick run at once, so the ring drops from 60 to 59
			// straight after showing.
			handler.sendEmptyMessageDelayed(PROGRESS_MSG, 0);
		}else{
			 ToastUtil.show(context,
					R.string.not_wifi, Toast.LENGTH_LONG);
		}
	}
	/***
	 * 配置进度条提示UI
	 */
	private void showConfigPopup() {
		// An open popup is dismissed first, which runs its listener and stops any transmission and
		// search.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		View view = inflater.inflate(R.layout.config_progress_popup, null);
		// 配置进度容器的宽高设定（按屏幕高度比例）
		ImageView progressBg_iv = (ImageView) view
				.findViewById(R.id.progressBg_iv);
		LayoutParams bgParams = (LayoutParams) progressBg_iv.getLayoutParams();
		int[] temp = PhoneUtil.getScreenPixels(this);
		// 1136*640
		int r = temp[1] * 274 / 1136;
		bgParams.width = r;
		bgParams.height = r;
		progressBg_iv.setLayoutParams(bgParams);

		// A static RoundProgressBar field, so this affects every ring, not just this one.
		RoundProgressBar.secondColor = 255;
		configProgress = null;
		configProgress = (RoundProgressBar) view
				.findViewById(R.id.configProgress);

		LayoutParams progressParams = (LayoutParams) configProgress
				.getLayoutParams();
		// 两侧各留25（按1136高度比例换算）
		int dx = temp[1] * 25 * 2 / 1136;
		progressParams.width = r - dx;
		progressParams.height = r - dx;
		
		//通过计时修改progressCurrentValue
		progressCurrentValue = maxProgress;
		configProgress.setMax(progressCurrentValue);
		// 设置圆环宽度
		configProgress.setmPaintWidth(temp[1] * 31 / 1136);
		configProgress.setLayoutParams(progressParams);
		configProgress.setProgress(progressCurrentValue);
		configProgress.setSecondaryProgress(0);

		persent_tv = null;
		persent_tv = (TextView) view.findViewById(R.id.persent_tv);
		persent_tv.setText("" + progressCurrentValue + "s");
		aboutConfig_tv = (TextView) view.findViewById(R.id.aboutConfig_tv);
		aboutConfig_tv.setText(R.string.configAbout);
		// 0 means no success has been handled yet for this popup (see the success message).
		aboutConfig_tv.setTag(0);

		// The field is replaced even if a previous popup object existed; it was dismissed above
		// when showing.
		popupWindow = null;
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow, 
				context.getResources().getDrawable(R.drawable.black_bg));
		PopupWindowUtil.initPopup(popupWindow, 
				context.getResources().getDrawable(R.drawable.black_bg));

		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		/***
		 * popup消失时的操作：1：关闭配置线程、2：退出搜索操作。
		 */
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissing the config popup stops the countdown, the transmission and the
				// search; exceptions are swallowed so the dismiss always completes.
				try {
					handler.removeMessages(PROGRESS_MSG);
					sendSmartConfigCmd(false);
					if(search!=null){
						search.stop();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private WifiUtil getWiFiManagerInstance() {

		// A new WifiUtil is made on every call, so each read reflects the current connection.
		return new WifiUtil(context);
	}

	/**
	 * 根据界面输入的SSID和密码创建CC3000配置发送类
	 * 
	 * @param apiListener 配置结果回调
	 * @return
	 * @throws Exception
	 */
	private FirstTimeConfig getFirstTimeConfigInstance(
			final FirstTimeConfigListener apiListener) throws Exception {
		String ip = getWiFiManagerInstance().getGatewayIpAddress();
		try{
			// Values are read from the views by id; if this throws, wifi_ssid and wifi_pwd keep
			// whatever they held before.
			TextView tv = (TextView) findViewById(R.id.ssid);
			// The SSID and the password are taken from the screen as shown.
			wifi_ssid = tv.getText().toString();
			EditText wifi_et = (EditText) findViewById(R.id.pwd);
			wifi_pwd = wifi_et.getText().toString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Only the password gets an empty-string default; the SSID is passed as read.
		if (wifi_pwd == null) {
			LogUtil.e(TAG, "没有输入Wifi密码");
			wifi_pwd = "";
		}
		LogUtil.d( TAG,"getFirstTimeConfigInstance()-wifi_ssid="
				+ wifi_ssid + ",Wifi的ip="
				+ ip); 
		// Arguments passed as given: listener, password, null, gateway IP, SSID and a fixed
		// string.
		return new FirstTimeConfig(apiListener, wifi_pwd,
				null, ip, wifi_ssid, "CC3000");
	}
	
	/** 来自CC3000配置的回调 **/
	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception error) {
		LogUtil.e(TAG, "onFirstTimeConfigEvent(返回CC3000配置结果),arg0=" + event);
		// Printing is wrapped so a null error does not stop the event from being handled.
		try {
			error.printStackTrace();
		} catch (Exception e) {
			
		}
		String msg = "";
		switch (event) {
		case FTC_SUCCESS:
			// Removing before a 1 s delayed send merges repeated successes within that second into
			// one message.
			handler.removeMessages(Constant.CONNECTION_SUCCESS);
			handler.sendEmptyMessageDelayed(Constant.CONNECTION_SUCCESS, 1000);
			msg = "onFirstTimeConfigEvent()-"
					+ StringUtil.getStringByStringId(context,
							R.string.connect_success);
			LogUtil.e(TAG, msg);
			break;
		case FTC_ERROR:
			// Failure and timeout are posted at once with no merging.
			handler.sendEmptyMessage(Constant.CONNECTION_FAILURE);
			msg = "onFirstTimeConfigEvent()-"
					+ StringUtil.getStringByStringId(context,
							R.string.connect_fail);
			LogUtil.e(TAG, msg);
			break;
		case FTC_TIMEOUT:
			handler.sendEmptyMessage(Constant.CONNECTION_TIMEOUT);
			msg = "onFirstTimeConfigEvent()-"
					+ StringUtil.getStringByStringId(context,
							R.string.connect_timeout);
			LogUtil.e(TAG, msg);
			break;
		default:
			LogUtil.d(TAG, "其它返回：" + event);
			break;
		}
	}

	public void save(View v){
		// Opens WifiActivity; this screen stays below it.
		startActivity(new Intent(this, WifiActivity.class));
	}
	@Override
	protected void onSingleConfigTimeout(){// 配置超时
		// After the popup is closed, a base-class timeout is ignored instead of starting a search.
		if(!popupIsShowing()){
			LogUtil.e(TAG, "onSingleConfigTimeout()-popup已消失");
			return;
		}
		searchAfterConfig();// 配置时间到，开始搜索插座
	}

	@Override
	protected void renderView(Bundle savedInstanceState) {
		LogUtil.d(TAG,"renderView()");
		// SMART_CONFIG_TIMEOUT and the three TIP_ strings are inherited fields set here before the
		// layout is inflated.
		SMART_CONFIG_TIMEOUT = 60000;//1分钟 
		TIP_CONFIGURING_DEVICE = getString(R.string.configAbout);
		TIP_DEVICE_CONFIG_SUCCESS = getString(R.string.connect_success);
		TIP_WIFI_NOT_CONNECTED = getString(R.string.not_wifi);
		
		setContentView(R.layout.smartconfig_new);
		// connectBtn, ssidEt, pwdEt, showPwd and deviceCountGroup are inherited fields filled
		// here; ssidEt is the view the MINA broadcast updates.
		connectBtn = (Button) findViewById(R.id.startConfig_btn);
		connectBtn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogUtil.d(TAG,"renderView()-onTouch()");
				// Returning false lets the touch go on to the button's normal click handling.
				return false;
			}
		});
		ssidEt = (TextView) findViewById(R.id.ssid);

		pwdEt = (EditText) findViewById(R.id.pwd);
		
		
		showPwd = (CheckBox) findViewById(R.id.showPwd);

		LogUtil.d(TAG,"renderView()");
		deviceCountGroup = (RadioGroup) findViewById(R.id.deviceCountGroup);
		deviceCountGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than deviceCountSingle selects multi-device mode.
				if (checkedId == R.id.deviceCountSingle) {
					me.deviceCountMode=1;// 单个配置
				}else{
					me.deviceCountMode=-1;// 多个配置
				}
			}
		});
	}
	
	@Override
	protected void onSuccess(ConfigStatus status) {
		if(!popupIsShowing()){
			LogUtil.e(TAG, "onSuccess()-popup已消失");
			return;
		}
		// Single mode waits 2 s and replaces any pending success, so repeated reports become one
		// message.
		if (me.deviceCountMode==1) {
			LogUtil.d(TAG, "onSuccess()-单个配置成功。mac["+status.mac+"]");
			if(handler!=null){
				handler.removeMessages(Constant.CONNECTION_SUCCESS);
				handler.sendEmptyMessageDelayed(Constant.CONNECTION_SUCCESS, 2000);
			}
		}else if(me.deviceCountMode==-1){
			// Multi mode posts a success at once for any count above 0; because these are not
			// merged, the tag check in the handler drops the extras.
			int successCount=status.successAmount;
			LogUtil.d(TAG,"onSuccess()-["+successCount+"]个配置成功。");
			if(successCount>0){
				if(handler!=null){
					handler.sendEmptyMessage(Constant.CONNECTION_SUCCESS);
				}
			} else{
				// No device succeeded, so the config stage ends and the search starts right away.
				LogUtil.e(TAG,"onSuccess()-多个配置都不成功，使用CC3000配置");
				searchAfterConfig();// 配置时间到，开始搜索插座
			}
		}
	}


	@Override
	protected void onShowDeviceConfigSuccessMsg(String msg) {
		// Only logs when the popup is gone; the message is not shown either way.
		if(!popupIsShowing()){
			LogUtil.e(TAG, "onSuccess()-popup已消失");
			return ;
		}
	}
}
