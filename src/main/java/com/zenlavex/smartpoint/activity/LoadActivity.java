/*
 * Runs the launch screen. It starts MinaService, shows a full-screen splash, and either shows the
 * one-time guide or goes on to loading. With no network it opens BaseActivity at once. Otherwise,
 * after 1 s it starts a Login, and a LOGIN_FINISH message 500 ms later opens BaseActivity. The
 * back key clears those pending steps and, once a Login exists, unregisters it and stops the
 * service. Every path that enters the app goes through enterApp, which starts BaseActivity and
 * closes this screen.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.ap.util.Constants;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.core.Login;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.mina.SocketType;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

/**
 * app入口，判断是否有网络，及是否需要引导。
 */
public class LoadActivity extends Activity
{
	private final String TAG = LoadActivity.class.getSimpleName();
	private Login login;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate()");
		context = this;
		
		/** 开启WiWo服务 */
		Intent service = new Intent(this, MinaService.class);
		startService(service);
		// Copies the localized default SSID into a shared static before the rest of the app reads
		// Constants.
		Constants.DEFAULT_SSID = getString(R.string.default_ssid);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The title feature must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.load, null);
		String lan = getResources().getString(R.string.en);
		if (lan.equals("ru"))
		{
			view.setBackgroundResource(R.drawable.load_bg3);
		}
		setContentView(view);
		WifiOutletApplication.getInstance().setLoading(false);
		MinaService.setSocketType(SocketType.UDP,context);
		// 使用SharedPreferences实现是否显示引导界面
		SharedPreferences sp = context.getSharedPreferences("wiwo", MODE_PRIVATE);
		// Defaults to true, so a fresh install shows the guide.
		boolean isShowGuide = sp.getBoolean("isShowGuide", true);

		// The flag is cleared before the guide is shown, so the guide appears at most once. A
		// Russian-language resource skips it entirely. On the guide path initLoad is not called,
		// and the user leaves through tryNow instead.
		if(isShowGuide && !getResources().getString(R.string.en).equals("ru"))
		{
			LogUtil.d(TAG, "引导界面");
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("isShowGuide", false);
			edit.commit();
			ImageView[] balls_iv =
			{ (ImageView) findViewById(R.id.a_iv), (ImageView) findViewById(R.id.b_iv), (ImageView) findViewById(R.id.c_iv) };
			RelativeLayout guide_rl = (RelativeLayout) findViewById(R.id.guide_rl);
			guide_rl.setVisibility(View.VISIBLE);

			// No reference is kept; Guide wires itself into the pager and its listener.
			new Guide(context, (ViewPager) findViewById(R.id.guide_vp), balls_iv);
		}
		else
		{
			initLoad();
		}
	}

	private void initLoad()
	{
		// -1：无网络
		if(WifiUtil.checkNet(context) == -1)
		{
			LogUtil.e(context, R.string.net_not_connect);
			ToastUtil.showToast(context, R.string.net_not_connect);
			// Even with no network the app is opened; the toast tells the user why nothing will
			// load.
			enterApp(6);
			onDestroy();
			finish();
			return;
		}
		else
		{
			// Timeline for the network case: at 1 s, Login starts; at 1.5 s, LOGIN_FINISH opens
			// BaseActivity. The app is entered whether or not login has finished by then.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					login = new Login(context);
					login.start();
					if (handler != null)
					{
						handler.sendEmptyMessageDelayed(LOGIN_FINISH, 500);
					}
				}
			}, 1000);
		}
	}

	private void enterApp(int layout)
	{
		LogUtil.d(TAG, "enterApp()");
		Intent newIntent = new Intent(this, BaseActivity.class);
		startActivity(newIntent);
		onDestroy();
		finish();
	}

	/**
	 * Click handler from the layout that enters the app directly, used after the guide.
	 */
	public void tryNow(View v)
	{
		enterApp(7);
	}

	private final static int LOGIN_FINISH = 0x100;
	/**
	 * Tied to the main looper; handles only LOGIN_FINISH, and ignores any other message.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LOGIN_FINISH:
				enterApp(6);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)//用户取消进入app
		{
			if (handler != null)
			{
				// Dropping the pending login task and LOGIN_FINISH keeps the app from opening
				// after the user backs out.
				handler.removeCallbacksAndMessages(null);
			}
			// If login is still null (the 1 s delay has not passed, or the guide is showing),
			// the key gets the default handling, which closes the screen.
			if (login != null)
			{
				login.unReceiver();
				Intent stopIntent = new Intent(this, MinaService.class);
				stopService(stopIntent);
				onDestroy();
				finish();
			}
			else
			{
				LogUtil.e(TAG, "onKeyDown()-用户取消进入app，但中止登录失败！原因：login对象为空");
				return super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			LogUtil.e(TAG, "onKeyDown()-不是返回键");
			return super.onKeyDown(keyCode, event);
		}
		// Consumes the back key once the login has been aborted and the screen closed.
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy()");
		// Also closes the activity whenever this is called directly, as enterApp and onKeyDown do.
		finish();
	}
}
