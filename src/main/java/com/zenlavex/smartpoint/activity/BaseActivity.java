/*
 * Hosts four bottom tabs (device, setting, timing, more) in a TabHost, each backed by its own
 * activity. It keeps the RadioGroup selection and the static currentTag in step so that onResume
 * reopens the last chosen tab. Choosing the timing tab broadcasts a request for timing rules, and
 * onCreate registers a screen on/off receiver. On destroy it sends logout commands through
 * MinaService for the stored outlets, notifies the Mina side by broadcast, marks the application
 * as exiting, stops the service and ends the process.
 */
package com.zenlavex.smartpoint.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.broadcast.ScreenBroadcastReceiver;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.List;

/**
 * 底层导航界面
 *
 */
public class BaseActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * These tag strings link each TabSpec to the setCurrentTabByTag calls in onResume and
	 * onCheckedChanged, so they must match exactly.
	 */
	private final String BOTTOM_DEVICE = "bottom_device";

	private final String BOTTOM_TIMING = "bottom_timing";

	private final String BOTTOM_SETTING = "bottom_setting";

	private final String BOTTOM_MORE = "bottom_more";

	/**
	 * powerIntent opens SetActivity and backs the setting tab.
	 */
	private Intent deviceIntent, powerIntent, timingIntent, moreIntent;// 定义Intent

	// 当前选中的标签：0设备，1设置，2定时，3更多
	public static byte currentTag = 0;
	private final String TAG = "BaseActivity";

	private TabHost mTabHost;

	RadioGroup mainTab = null;
	Context context;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		LogUtil.d(TAG, "onCreate()");
		context = this;
		mainTab = (RadioGroup) findViewById(R.id.bottom_rg);
		mainTab.setOnCheckedChangeListener(this);
		prepareIntent();
		setupIntent();
		LogUtil.d(TAG, "通知mina启动心跳包");
		IntentFilter filter=new IntentFilter();        
		filter.addAction(Intent.ACTION_SCREEN_OFF);        
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// The receiver is given this activity and is registered only for the screen-off and
		// screen-on actions.
		ScreenBroadcastReceiver screenReceiver = new ScreenBroadcastReceiver(BaseActivity.this);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume()");
		String en = getString(R.string.en);
		String devices = getString(R.string.device);
		// Switches to the *_en labels only when the en resource reads "en" while the device label
		// is not already "Devices".
		if (en.equals("en") && !devices.equals("Devices")) {
			RadioButton device_rb = (RadioButton)findViewById(R.id.device_rb);
			RadioButton timming_rb = (RadioButton)findViewById(R.id.timming_rb);
			RadioButton setting_rb = (RadioButton)findViewById(R.id.setting_rb);
			RadioButton more_rb = (RadioButton)findViewById(R.id.more_rb);
			device_rb.setText(R.string.device_en);
			timming_rb.setText(R.string.timing_en);
			setting_rb.setText(R.string.settings_en);
			more_rb.setText(R.string.more_en);
		}
		String BOTTOM = null;
		int tagId = R.id.device_rb;
		// A currentTag outside 0 to 3 leaves BOTTOM null and tagId on the device button.
		switch (currentTag) {
		case 0:
			BOTTOM = BOTTOM_DEVICE;
			tagId = R.id.device_rb;
			break;
		case 1:
			BOTTOM = BOTTOM_SETTING;
			tagId = R.id.setting_rb;
			break;
		case 2:
			BOTTOM = BOTTOM_TIMING;
			tagId = R.id.timming_rb;
			break;
		case 3:
			BOTTOM = BOTTOM_MORE;
			tagId = R.id.more_rb;
			break;
		default:
			break;
		}
		// check() fires onCheckedChanged when the selection actually changes, so resuming onto the
		// timing tab from another checked button sends the timing broadcast again.
		mainTab.check(tagId);
		mTabHost.setCurrentTabByTag(BOTTOM);

	}

	/**
	 * 准备意图
	 */
	private void prepareIntent() {
		deviceIntent = new Intent(BaseActivity.this, DeviceActivity.class);
		powerIntent = new Intent(BaseActivity.this, SetActivity.class);
		timingIntent = new Intent(BaseActivity.this, RuleActivity.class);
		moreIntent = new Intent(BaseActivity.this, MoreActivity.class);
	}

	/**
	 * 绑定意图
	 */
	private void setupIntent() {
		mTabHost = this.getTabHost();// 引用TabHost
		TabHost localTabHost = this.mTabHost;
		// Tabs are added in the order device, setting, timing, more, which matches the currentTag
		// numbers 0 to 3.
		localTabHost.addTab(buildTabSpec(BOTTOM_DEVICE, R.string.device,
				R.drawable.devicelist_p, deviceIntent));
		localTabHost.addTab(buildTabSpec(BOTTOM_SETTING, R.string.power,
				R.drawable.power_n, powerIntent));
		localTabHost.addTab(buildTabSpec(BOTTOM_TIMING, R.string.timing,
				R.drawable.timming_n, timingIntent));
		localTabHost.addTab(buildTabSpec(BOTTOM_MORE, R.string.more,
				R.drawable.more_n, moreIntent));

	}

	/**
	 * 创建TabSpec
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			Intent content) {
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}

	/**
	 * 监听RadioGroup事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mTabHost.setCurrentTab(checkedId);
		switch (checkedId) {
		case R.id.device_rb:
			mTabHost.setCurrentTabByTag(BOTTOM_DEVICE);
			currentTag = 0;
			break;
		case R.id.timming_rb:
			mTabHost.setCurrentTabByTag(BOTTOM_TIMING);
			// Only this case broadcasts, asking for the timing rules; the other cases just switch
			// the tab and record currentTag.
			currentTag = 2;
			// 请求定时规则
			BroadcastUtil.sendBroadcast(this,
					Constant.BASEACTIVITY, Constant.timmingAction);
			LogUtil.i(TAG, "onCheckedChanged()-to定时");
			break;
		case R.id.setting_rb:
			
			mTabHost.setCurrentTabByTag(BOTTOM_SETTING);
			currentTag = 1;
			
			break;
		case R.id.more_rb:
			mTabHost.setCurrentTabByTag(BOTTOM_MORE);
			currentTag = 3;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(TAG, "onDestroy()");
		LogUtil.e(TAG, "UDP模式下退出登录");
		List<Outlet> outlets = new OutletDao(this).queryAllOutlets();
		boolean isLogout = false;
		byte[] udpLogoutCmd;
		int model;
		// Outlets whose SocketModel is 1 each get a UDP logout sent to their own UDP address. All
		// other outlets share one TCP logout, built from the application's session id and sent to
		// MinaService.tcpHost once, guarded by isLogout. For example, outlets A (model 1), B (0)
		// and C (0) produce one UDP send to A and one TCP send.
		for (Outlet outlet : outlets) {
			String uid = outlet.getUid();
			model = SocketModel.getModel(this, uid);
			if (model == 1) {
				udpLogoutCmd = CmdUtil.getUdpLogoutCmd(uid);
				MinaService.send(udpLogoutCmd, outlet.getUdpIp());
			} else {
				if (!isLogout) {
					MinaService.send(CmdUtil.getTcpLogoutCmd(WifiOutletApplication.getInstance().getSessionId()), MinaService.tcpHost);
					isLogout = true;		
				}
			}

		}
		outlets.clear();
		
		// Notifies the Mina side under mina_action before the service is stopped below.
		BroadcastUtil.sendBroadcast(this, 2, Constant.BASEACTIVITY, Constant.mina_action);
		super.onDestroy();
		// The exit flag is set before stopService, so it is already in place while the service
		// shuts down.
		WifiOutletApplication.getInstance().setExitApp(true);
		
		Intent startMinaService =new Intent(this,MinaService.class);
		stopService(startMinaService);

		finish();
		// System.exit ends the whole process right after finish.
		System.exit(0);
		try {
			DBHelper helper = new DBHelper(this);
			helper.closeDB();
		} catch (Exception e) {}

	}


}
