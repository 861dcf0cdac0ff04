/*
 * Runs the screen that sends the phone's Wi-Fi SSID and password to new outlets through the
 * FirstTimeConfig library, then searches the network for outlets, either after configuring or as a
 * standalone find. startConfig checks the network and SSID, opens a countdown popup and starts
 * transmission. Library callbacks and the periodic progress tick both end up on the handler, which
 * stops transmission and launches a Search. Search results come back as broadcasts to
 * MoreReceiver, which updates or closes the popup according to the static actionFlag. The config,
 * find and guide popups all share the one popupWindow field, so closePopup and the handler act on
 * whichever popup was opened last.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.Search;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CCX300Utils;
import com.zenlavex.smartpoint.utils.InputUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;
import com.zenlavex.smartpoint.view.RoundProgressBar;

/**
 * Wi-Fi SMART-CONFIG
 */
public class SmartConfig extends Activity implements FirstTimeConfigListener {
	/** Log tag */
	private static final String TAG = SmartConfig.class.getSimpleName();

	private Context context;
	// 网络不可用
	private static final int NET_NOT_CONNECTED = 250;
	/**
	 * This object is used to establish the connection
	 * between the smart device and the Wi-Fi router via the api.
	 */
	private FirstTimeConfig firstConfig = null;
	// 配置过程进度相关参数
	private final int progressTimeMax = 6000;		// 进度条最大值
	private final int addProgressUnitTime = 60;		// 进度条刷新时间间隔(单位：毫秒)
	/**
	 * These three values fix the countdown: 6000 / 6 = 1000 ticks of 60 ms each. startConfig
	 * resets the step to 6 on every run.
	 */
	private int addProgressUnitValue = 6;			// 每次刷新时进度条减少的值
	private int progressCurrentValue = progressTimeMax;// 当前进度条的值(ProgressBar.max过程剩余值)
	/**
	 * Message code for the progress tick. As a case label in the handler's switch, it must differ
	 * from the other codes that switch handles.
	 */
	private final int addProgressMsg = 251;
	private LayoutInflater inflater;	// 显示PopupWindow的布局
	private PopupWindow popupWindow;	// 向用户显示提示信息
	private RoundProgressBar configProgress;	// 显示配置过程时的进度条
	private TextView persent_tv;				// 进度条中显示的剩余秒数
	private TextView aboutConfig_tv;
	/**
	 * Both flags are static, so their values are shared by every SmartConfig instance and outlive
	 * any one of them.
	 */
	private static byte viewFlag = 0;
	private static int actionFlag = 1; //1,配置，2查找
	private TextView aboutFind;
	private Button del_yes_btn;
	private ImageView find_iv;

	//Wifi账号和密码
	private String ssid;
	private String pwd;
	private EditText ssid_et;
	private EditText wifiPwd_et;

	/**
	 * The single active Search. Every place that starts a new search first stops and unregisters
	 * the old one.
	 */
	private Search search;
	private WifiOutletApplication wifiApp;
	private MoreReceiver moreReceiver;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.smartconfig);
		wifiApp = WifiOutletApplication.getInstance();
		wifiApp.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);
		context = this;
		if(moreReceiver != null)
		{
			BroadcastUtil.unregisterBroadcast(moreReceiver,context);
			moreReceiver = null;
		}
		// Registers for the Constant.config_action broadcasts that MoreReceiver handles; onDestroy
		// unregisters it.
		moreReceiver = new MoreReceiver();
		BroadcastUtil.recBroadcast(moreReceiver,context,Constant.config_action);
		inflater = LayoutInflater.from(this);
		initInput();
		// Resets the static viewFlag, which an earlier instance could have left set.
		viewFlag = 0;
        LogUtil.d(TAG,"onCreate()");
    }

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG,"onResume()");
		wifiApp.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);
	}

	/**
	 * SMART-CONFIG
	 * 
	 * @param view
	 */
	public void startConfig(View view) {
		// actionFlag 1 marks the popup as the configuration one, so a search that finds nothing
		// closes it in MoreReceiver.
		actionFlag = 1;
		addProgressUnitValue = 6;
		wifiApp.setCurrentAciton(1);
		// checkNet returns -1 when there is no network and 2 for a link that is not Wi-Fi. Any
		// other value goes on to the SSID check.
		int netFlag = WifiUtil.checkNet(this);
		if (netFlag == -1) {
			ToastUtil.showToast(context,R.string.net_not_connect);
			LogUtil.e(TAG, context.getResources().getString(R.string.net_not_connect));
		} else if (netFlag == 2) {
			ToastUtil.showToast(context,R.string.not_wifi);
			LogUtil.e(TAG, context.getResources().getString(R.string.not_wifi));
		} 
		else
		 if (checkInput()) {		// 检测输入SSID合法性
			// A popup already on screen is dismissed first. If it was a config popup, its dismiss
			// listener also stops the previous transmission and search.
			if(popupWindow != null && popupWindow.isShowing())
			{
				popupWindow.dismiss();
			}
			new VibratorUtil().setVirbrator(context);
			View popup = inflater.inflate(R.layout.config_progress_popup, null);
			
			ImageView progressBg_iv = (ImageView)popup.findViewById(R.id.progressBg_iv);
			RelativeLayout.LayoutParams progressBgParams = (RelativeLayout.LayoutParams)progressBg_iv.getLayoutParams();
			int pixels[] = PhoneUtil.getScreenPixels(this);
			int iv_width, progress_width;
			// Sizes scale from the second entry of the screen array. For example, with 2272 the
			// background is 274*2272/1136 = 548, the bar is 548 - 100 = 448 and the stroke is
			// 31*2272/1136 = 62.
			iv_width = (274 * pixels[1]) / 1136;
			progress_width = iv_width - (25 * 2 * pixels[1]) / 1136;
			progressBgParams.width = iv_width;
			progressBgParams.height = iv_width;
			progressBg_iv.setLayoutParams(progressBgParams);
			
			// 初始化进度条
			RoundProgressBar.secondColor = 255;
			configProgress = null;
			configProgress = (RoundProgressBar) popup.findViewById(R.id.configProgress);
			RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) configProgress.getLayoutParams();
			progressParams.width = progress_width;
			progressParams.height = progress_width;
			configProgress.setMax(progressTimeMax);
			configProgress.setmPaintWidth((pixels[1] * 31) /  1136);
			configProgress.setLayoutParams(progressParams);
			// The bar starts full at 6000 and counts down. The label reads 0s until the first tick
			// rewrites it.
			configProgress.setProgress(progressTimeMax);
			configProgress.setSecondaryProgress(0);
			// 初始化进度条中显示的秒数TextView
			persent_tv = null;
			persent_tv = (TextView) popup.findViewById(R.id.persent_tv);
			persent_tv.setText("0s");
			aboutConfig_tv = (TextView) popup.findViewById(R.id.aboutConfig_tv);
			aboutConfig_tv.setText(R.string.configAbout);
			// Tag 0 means no success has been handled yet. The CONNECTION_SUCCESS branch of the
			// handler tests and sets this tag.
			aboutConfig_tv.setTag(0);
			popupWindow = null;
			popupWindow = new PopupWindow(popup, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
			PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
			popupWindow.showAtLocation(popup, Gravity.CENTER, 0, 0);
			
			// Closing this popup by any path cancels the countdown, stops transmission and stops
			// the search. Any exception from these steps is ignored.
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {
					try
					{
						handler.removeMessages(addProgressMsg);
						sendSmartConfigCmd(false);
						if(search != null)
						{
							search.stop();
						}
					} catch(Exception e)
					{
					}
				}
				
			});
			
			// Transmission starts before the first tick is queued. Removing any pending tick first
			// keeps only one countdown chain running.
			try {
				sendSmartConfigCmd(true);	// 开始发送smart-config指令
				progressCurrentValue = progressTimeMax;
				handler.removeMessages(addProgressMsg);
				handler.sendEmptyMessageDelayed(addProgressMsg, addProgressUnitTime);	// 向用户显示smart-config过程
			} catch (Exception e) {
				e.printStackTrace();
				handler.removeMessages(addProgressMsg);
				PopupWindowUtil.disPopup(popupWindow);
				ToastUtil.showToast(context,R.string.connect_fail);
			}
		} 
	}
	
	/**
	 * 查找周围所有的插座
	 * 
	 * @param view
	 */
	public void find(View view) {
		// Unlike startConfig, this accepts only a checkNet result of 1.
		if(WifiUtil.checkNet(context) != 1)
    	{
    		LogUtil.e(TAG,"无网络或不是WIFI连接");
    		ToastUtil.showToast(context,R.string.not_wifi);
    		return;
    	}
		actionFlag = 2;
		wifiApp.setCurrentAciton(2);
		// If any popup is showing, this call only dismisses it and starts no search. A later call
		// opens the search popup.
		if(popupWindow != null && popupWindow.isShowing())
		{
			popupWindow.dismiss();
		} else
		{
			new VibratorUtil().setVirbrator(context);
			View popup = inflater.inflate(R.layout.find_popup, null);
			if(aboutFind != null)
			{
				aboutFind.destroyDrawingCache();
			}
			aboutFind = (TextView) popup.findViewById(R.id.aboutFind);
			aboutFind.setText(R.string.lookingForAllSockets);
			del_yes_btn = (Button) popup.findViewById(R.id.del_yes_btn);
			del_yes_btn.setText(R.string.confirm);
			del_yes_btn.setVisibility(View.INVISIBLE);
			find_iv = (ImageView) popup.findViewById(R.id.find_iv);
			// The rotating icon shows a search in progress. Both the dismiss listener and the
			// no-result broadcast stop it.
			Animation mAnim = AnimationUtils.loadAnimation(context,R.anim.find_rotate);
			mAnim.setInterpolator(new LinearInterpolator());
			find_iv.setAnimation(mAnim);
			popupWindow = null;
			popupWindow = new PopupWindow(popup, RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			PopupWindowUtil.initPopup(popupWindow,context.getResources().getDrawable(R.drawable.black_bg));
			popupWindow.showAtLocation(popup, Gravity.CENTER, 0, 0);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {
					// Only the message codes listed here are cleared. The configuration result
					// codes and the progress tick are left queued.
					handler.removeMessages(What.QA_TIMEOUT_WHAT);
					handler.removeMessages(What.QA_TIMEOUT_WHAT);
					handler.removeMessages(What.CL_RESEND_WHAT);
					handler.removeMessages(What.CL_TIMEOUT_WHAT);
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					
					find_iv.clearAnimation();
					find_iv.setAnimation(null);
					if(search != null)
					{
						search.stop();
					}
				}
				
			});
			if(search != null)
			{
				search.stop();
				search.unReceiver();
				search = null;
			}
			// Search receives the popup and actionFlag 2, so it runs in find mode.
			search = new Search(this,popupWindow,actionFlag);
			search.start();
		}
	}

	/**
	 * 查找所有插座的提示框中的‘确认’按钮
	 * 
	 * @param view
	 */
	public void findConfirm(View view) {
		// What the button does depends on the find text. After MoreReceiver reports no outlets,
		// the text is findAgain and the button restarts the search; otherwise the button just
		// closes the popup.
		if(aboutFind != null && aboutFind.getText().toString().trim().equals(context.getResources().getString(R.string.findAgain)))
		{
			if(WifiUtil.checkNet(context) != 1)
	    	{
	    		LogUtil.e(TAG,"findConfirm()-无网络或不是WIFI连接");
	    		ToastUtil.showToast(context,R.string.not_wifi);
	    		return;
	    	}
			LogUtil.d("再次发送查询所有插座指令");
			new VibratorUtil().setVirbrator(context);
			Animation mAnim = AnimationUtils.loadAnimation(context,R.anim.find_rotate);
			mAnim.setInterpolator(new LinearInterpolator());
			find_iv.setAnimation(mAnim);
			actionFlag = 2;
			if(search != null)
			{
				search.stop();
				search.unReceiver();
				search = null;
			}
			search = new Search(this,popupWindow,actionFlag);
			search.start();
		} else
		{
			LogUtil.d("aboutFind="+aboutFind+",text="+aboutFind.getText().toString());
			PopupWindowUtil.disPopup(popupWindow);
		}
	}
    
    public void showGuide(View view)
    {
		View popup;
		// The setup help button opens q_setup_popup, and any other caller gets q_search_popup. The
		// new popup replaces the popupWindow reference, so closePopup dismisses this one.
		if(view.getId() == R.id.q_setup_ib)
		{
			popup = inflater.inflate(R.layout.q_setup_popup, null);
		} else
		{
			popup = inflater.inflate(R.layout.q_search_popup, null);
		}
		
		popupWindow = null;
		popupWindow = new PopupWindow(popup, RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow,context.getResources().getDrawable(R.drawable.black_bg));
		popupWindow.showAtLocation(popup, Gravity.CENTER, 0, 0);
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.integrity_project.smartconfiglib.FirstTimeConfigListener#onFirstTimeConfigEvent(
	 * com.integrity_project.smartconfiglib.FirstTimeConfigListener.FtcEvent, java.lang.Exception)
	 */
	@Override
	public void onFirstTimeConfigEvent(FirstTimeConfigListener.FtcEvent ftcEvent, Exception exception) {
		// Each event becomes a handler message, so the UI work in handleMessage runs on the thread
		// that created the handler.
		LogUtil.d(TAG,"onFirstTimeConfigEvent(),arg0=" + ftcEvent);
		try
		{
			// exception may be null for events that carry none. The empty catch swallows the
			// resulting NullPointerException, so logging never blocks the switch below.
			exception.printStackTrace();
		} catch(Exception e)
		{}
		switch (ftcEvent) {
		case FTC_SUCCESS:	// 配置成功
			// 发送消息,在消息中更新提示信息，同时向插座发送查询所有插座指令
			handler.removeMessages(Constant.CONNECTION_SUCCESS);
			// Success is acted on after a 2000 ms delay. Removing any pending success first means
			// repeated success events restart the delay instead of queueing several searches.
			handler.sendEmptyMessageDelayed(Constant.CONNECTION_SUCCESS, 2000);
			LogUtil.e(TAG,"onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_success));
			break;
		case FTC_ERROR:		// 配置失败,更新配置界面提示信息
			// Failure and timeout are posted at once, without clearing earlier messages of the
			// same code.
			handler.sendEmptyMessage(Constant.CONNECTION_FAILURE);
			LogUtil.e(TAG,"onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_fail));
			break;
		case FTC_TIMEOUT:
			handler.sendEmptyMessage(Constant.CONNECTION_TIMEOUT);
			LogUtil.e(TAG,"onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_timeout));
			break;
		// Events other than these three are only logged.
		default:
			LogUtil.d(TAG, "其它返回：" + ftcEvent);
			break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(!CCX300Utils.isScreenXLarge(getApplicationContext()))
		{
		}
	}

	// 点击返回按钮时关闭当前界面
	public void back(View view) {
		this.onDestroy();
		this.finish();
		System.gc();
	}
	
	/**
	 * 隐藏PopupWindow
	 * @param view
	 */
	public void closePopup(View view)
	{
		PopupWindowUtil.disPopup(popupWindow);
	}

	private void initInput()
	{
		ssid_et = (EditText) findViewById(R.id.ssid_et);
		wifiPwd_et = (EditText) findViewById(R.id.pwd_et);
		// Any editor action on the password field only hides the keyboard. Returning true consumes
		// the action.
		wifiPwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) 
			{
				InputUtil.hideInput(SmartConfig.this);
				return true;
			}
			
		});
		// When a current SSID is known, the field is filled and locked, so the configured SSID is
		// that of the connected network. Otherwise the field stays editable for manual entry.
		if(getWiFiManagerInstance().getCurrentSSID() != null && getWiFiManagerInstance().getCurrentSSID().length() > 0)
		{
			ssid_et.setText(getWiFiManagerInstance().getCurrentSSID());
			ssid_et.setEnabled(false);
			ssid_et.setFocusable(false);
			ssid_et.setFocusableInTouchMode(false);
		}
		// A saved password is only loaded while Constant.isSaveWifoPwd is on, which matches the
		// save in getFirstTimeConfigInstance.
		if(Constant.isSaveWifoPwd)
		{
			String pwd = WifiUtil.getWiFiPassword(context);
			if(pwd != null && pwd.length() > 0)
			{
				wifiPwd_et.setText(pwd);
				wifiPwd_et.setSelection(pwd.length());
			}
		}
		CheckBox showPwd_cb = (CheckBox) findViewById(R.id.showPwd_cb);
		showPwd_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean bChecked) 
			{
				if (bChecked)
				{
					// When shown, the text class gets the visible-password variation; when hidden,
					// the password variation.
					wifiPwd_et.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else
				{
					wifiPwd_et.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// The cursor goes to the trimmed length. That is the end of the text unless the
				// password ends in spaces.
				wifiPwd_et.setSelection(wifiPwd_et.getText().toString().trim().length());
			}
        	
        });
        System.out.println("5555555555555555");
	}
	
	/**
	 * This creates the FirstTimeConfig object that is used to establish the connection
	 * between the smart device and the Wi-Fi router via the api.
	 *
	 * @param ftcListerner the class that implements FirstTimeConfigListener
	 * @return the FirstTimeConfig object
	 * @throws Exception if the FirstTimeConfig object cannot be constructed.
	 */
	private FirstTimeConfig getFirstTimeConfigInstance(
			FirstTimeConfigListener ftcListerner) throws Exception {

		// Precondition: checkInput has already stored the trimmed SSID in ssid. This method reads
		// ssid but never sets it. The gateway IP comes from WifiUtil.
		String ip = getWiFiManagerInstance().getGatewayIpAddress();
			
		try
		{
			// The password is sent as typed, with any leading or trailing spaces of the Wi-Fi key.
			pwd = wifiPwd_et.getText().toString();
			// A failed save is ignored, so it never stops configuration.
			if(Constant.isSaveWifoPwd)
			{
				try
				{
					WifiUtil.saveWiFiPassword(context,pwd);
				} catch(Exception e)
				{}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// getText().toString() does not return null, so this fallback only matters when reading
		// the field threw before pwd was ever set.
		if(pwd == null)
		{
			LogUtil.e(TAG,"没有输入Wifi密码");
			pwd = "";
		}
		LogUtil.d(TAG, "getFirstTimeConfigInstance()-ssid=" + ssid 
							+ ",Wifi的ip=" + ip);
		// The listener passed in receives the onFirstTimeConfigEvent callbacks for this
		// transmission.
		return new FirstTimeConfig(ftcListerner, pwd, null, ip, ssid,"CC3000");
	}
	/**
	 * This functions creates a new WifiUtil object
	 *
	 * @return the WifiUtil object
	 */
	private WifiUtil getWiFiManagerInstance() {
		// A new WifiUtil is built on every call, so the repeated calls in initInput and
		// MoreReceiver each query the Wi-Fi state again.
		return new WifiUtil(context);
	}

    /**
     * 判断输入是否合法
     * @return
     */
    private boolean checkInput()
    {
        boolean result = false;
		// Looks up the SSID field again by id. The trimmed text is stored in the ssid field for
		// getFirstTimeConfigInstance, and an SSID of only spaces counts as empty.
		EditText ssid_et = (EditText) findViewById(R.id.ssid_et);
		ssid = ssid_et.getText().toString().trim();
		if (ssid == null || ssid.equals("")) {
            ToastUtil.showToast(context,R.string.ssid_null);
            LogUtil.e(TAG, context.getResources().getString(R.string.ssid_null));
        } else {
        	result = true;
        }
        return result;
    }
    
    /**
	 * 发送/停止发送smart_config数据
	 * 
	 * @param isStartConfigCmd
	 *            true(发送)/false(停止发送)
	 * @throws Exception
	 */
	private void sendSmartConfigCmd(boolean isStartConfigCmd) throws Exception {
		// true builds a new FirstTimeConfig and starts transmitting; false stops the most recent
		// one. Every caller of the false path catches and ignores exceptions.
		if (isStartConfigCmd) {
			LogUtil.d(TAG,"sendSmartConfigCmd()-开始配置");
			/** Creates the FirstTimeConfig object */
			try {
				firstConfig = getFirstTimeConfigInstance(this);
			} catch (Exception e) {
				e.printStackTrace();
				firstConfig = null;
			}
			// If getFirstTimeConfigInstance throws, the catch above logs it and leaves firstConfig
			// null, so this call throws to the caller.
			firstConfig.transmitSettings();

		} else {
			LogUtil.d(TAG,"停止发送指令");
			firstConfig.stopTransmitting();
		}
	}
    
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			sendSmartConfigCmd(false);	// 不管配置成功与否，都停止发送配置帧
		} catch(Exception e)
		{
		}
		LogUtil.d(TAG,"onPause()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.d(TAG,"onStop()");
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.d(TAG,"onDestroy()");
		super.onDestroy();
		// Once unregistered, MoreReceiver gets no more broadcasts. The view fields are then
		// cleared, and the search is stopped and unregistered, though its reference is kept.
		BroadcastUtil.unregisterBroadcast(moreReceiver,context);
		if(persent_tv != null)
		{
			persent_tv.destroyDrawingCache();
			persent_tv = null;
		}
		if(aboutConfig_tv != null)
		{
			aboutConfig_tv.destroyDrawingCache();
			aboutConfig_tv = null;
		}
		if(aboutFind != null)
		{
			aboutFind.destroyDrawingCache();
			aboutFind = null;
		}
		if(del_yes_btn != null)
		{
			del_yes_btn.destroyDrawingCache();
			del_yes_btn = null;
		}
		if(find_iv != null)
		{
			find_iv.destroyDrawingCache();
			find_iv = null;
		}
		if(search != null)
		{
			search.stop();
			search.unReceiver();
		}
		System.gc();
	}

	/**
	 * 处理配置结果及进度条倒计时的handler
	 */
	private final Handler handler = new Handler() {
		// Runs on the thread that created the activity, so library results, progress ticks and the
		// network error are handled one at a time.
		public void handleMessage(Message msg) {
			if (handler != null) {
				switch (msg.what) {
				case Constant.CONNECTION_SUCCESS:
					if(aboutConfig_tv != null)
					{
						// The tag is set to 0 in startConfig. Any success message after the first
						// is ignored here until the next configuration starts.
						int flag = (Integer) aboutConfig_tv.getTag();
						if(flag == 1)
						{
							LogUtil.e(TAG,"已经有插座配置成功，正在数据同步");
							return;
						} else
						{
							aboutConfig_tv.setText(R.string.connect_success);
							// The tag is set here, before transmission stops and the search
							// starts, so a later success message sees 1 and skips this whole branch.
							aboutConfig_tv.setTag(1);
						}
					} else
					{
						LogUtil.e(TAG,"handleMessage()-配置成功，但aboutConfig_tv为空");
						ToastUtil.showToast(context,R.string.sysCrash);
					}
					try
					{
						handler.removeMessages(addProgressMsg);
						sendSmartConfigCmd(false);	// 不管配置成功与否，都停止发送配置帧
					} catch(Exception e)
					{
					}
					LogUtil.i("智能配置插座成功");
					// actionFlag 1 means a search with no result closes this popup in
					// MoreReceiver.
					actionFlag = 1;
					if(search != null)
					{
						search.stop();
						search.unReceiver();
						search = null;
					}
					search = new Search(SmartConfig.this,popupWindow,actionFlag);
					search.start();
					break;
				// Failure and timeout leave the popup open with the message and start no search;
				// the user closes the popup.
				case Constant.CONNECTION_FAILURE:
					if(aboutConfig_tv != null)
					{
						aboutConfig_tv.setText(R.string.connect_fail);
					}
					try
					{
						handler.removeMessages(addProgressMsg);
						sendSmartConfigCmd(false);	// 不管配置成功与否，都停止发送配置帧
					} catch(Exception e)
					{
					}
					ToastUtil.showToast(context,R.string.connect_fail);
					LogUtil.e(context,R.string.connect_fail);
					break;
				case Constant.CONNECTION_TIMEOUT:
					if(aboutConfig_tv != null)
					{
						aboutConfig_tv.setText(R.string.connect_timeout);
					}
					try
					{
						handler.removeMessages(addProgressMsg);
						sendSmartConfigCmd(false);	// 不管配置成功与否，都停止发送配置帧
					} catch(Exception e)
					{
					}
					ToastUtil.showToast(context,R.string.connect_timeout);
					LogUtil.e(TAG,StringUtil.getStringByStringId(SmartConfig.this, R.string.connect_timeout));
					break;
				case addProgressMsg:	// 配置新插座时，进度条更新
					// 只有配置进度的PopupWindow仍在显示时才继续更新
					if(popupWindow != null && popupWindow.isShowing())
					{
						// The test reads the bar, not progressCurrentValue, so the tick after the
						// one that reaches 0 takes the else branch. The label is the value divided
						// by 100, so at 6 per tick it reads 59s for every value from 5994 down to
						// 5900.
						if(configProgress.getProgress() > 0)
						{
							// Each tick takes addProgressUnitValue from the remaining value. At 6
							// per 60 ms tick, 6000 needs 1000 ticks, about 60 seconds of wall
							// time, so the label counts down in real seconds.
							progressCurrentValue = progressCurrentValue - addProgressUnitValue;
							configProgress.setProgress(progressCurrentValue);
							persent_tv.setText(String.valueOf(progressCurrentValue / 100) + "s");
							handler.removeMessages(addProgressMsg);
							handler.sendEmptyMessageDelayed(addProgressMsg, addProgressUnitTime);
						} else
						{
							// When the countdown ends without a handled success, a search starts
							// just as on success, using the current actionFlag.
							LogUtil.d(TAG,"配置时间到，停止发送数据并搜索插座");
							configProgress.setProgress(0);
							persent_tv.setText("0s");
							try
							{
								sendSmartConfigCmd(false);	// 不管配置成功与否，都停止发送配置帧
							} catch(Exception e)
							{
							}
							aboutConfig_tv.setText(R.string.lookingForAllSockets);
							if(search != null)
							{
								search.stop();
								search.unReceiver();
								search = null;
							}
							search = new Search(SmartConfig.this,popupWindow,actionFlag);
							search.start();
						}
					}
					break;
				case NET_NOT_CONNECTED:	//网络不可用
		        	PopupWindowUtil.disPopup(popupWindow);
		        	ToastUtil.showToast(context,R.string.net_not_connect);
		        	break;
				}
			}
		}
	};

	/**
	 * Handles the config_action broadcasts registered in onCreate. The int extra flag gives the
	 * source; from Search, event 1 means no outlet was found and event 2 means the search
	 * finished.
	 */
	private class MoreReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			LogUtil.d(TAG,"接收到广播");
			// A MINA flag refreshes the SSID field only while viewFlag is 1. onCreate resets
			// viewFlag to 0 and nothing here sets it to 1, so that branch is not entered from this
			// class.
			int flag = intent.getIntExtra("flag", -1);
			if(flag == Constant.MINA)
			{
				LogUtil.d("接收到MINA广播");
				if(viewFlag == 1)
				{
					LogUtil.d("处于配置界面，需要实时显示当前连接的WIFI信息");
					if(ssid_et != null)
					{
						LogUtil.d("ssid_et不为null");
						if(getWiFiManagerInstance().getCurrentSSID() != null && getWiFiManagerInstance().getCurrentSSID().length() > 0)
						{
							LogUtil.i("获取到SSID:" + getWiFiManagerInstance().getCurrentSSID());
							ssid_et.setText(getWiFiManagerInstance().getCurrentSSID());
						} else
						{
							LogUtil.e("获取不到SSID");
						}
					} else
					{
						LogUtil.e("ssid_et为null");
					}
				}
			} 
			else 
			if(flag == Constant.SEARCH)
			{
				LogUtil.d(TAG,"onReceive()-来自Search的广播");
				int event = intent.getIntExtra("event", -1);
				if(event == 1)
				{
					LogUtil.e(TAG,"onReceive()-搜索不到新插座");
					ToastUtil.show(SmartConfig.this,R.string.queryAllOutlet_fail, Toast.LENGTH_LONG);
					// In find mode the popup stays open in a retry state: its text becomes
					// findAgain, which findConfirm tests, and the button appears as try again. In
					// config mode the popup is closed, and its dismiss listener also stops
					// transmission.
					if(actionFlag == 2 && aboutFind != null)
					{
						aboutFind.setText(getResources().getString(R.string.findAgain));
						find_iv.clearAnimation();
						find_iv.setAnimation(null);
						del_yes_btn.setVisibility(View.VISIBLE);
						del_yes_btn.setText(getResources().getString(R.string.tryAgain));
					} else 
					if(actionFlag == 1)
					{
						PopupWindowUtil.disPopup(popupWindow);
					}
				} else 
				if(event == 2)
				{
					LogUtil.i(TAG,"onReceive()-搜索插座完成，检查时钟同步");
				}
			}
		}
	}
}
