/*
 * Changes a socket's remote-control password. The user enters the old password and the new one
 * twice. confirmModifyRemotePwd checks the network and socket mode, validates the inputs, and
 * builds the command with CmdUtil. send() sends it on a background thread to the IP that
 * MinaService maps to the socket's uid. mHandler holds the timers, and the timeout closes the
 * progress popup. The two static password fields are shared by every instance of this activity.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.InputUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

/** 修改遥控密码 */
public class ModifyPasswordActivity extends Activity
{
	private EditText secondInputPwd_et;
	private PopupWindow popupWindow;
	private static String oldRemotePassword;
	private static String newRemotePassword;
	private Outlet socket;
	private WifiOutletApplication wifiApp;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_remote_password_popup);
		context = this;
		wifiApp = WifiOutletApplication.getInstance();
		// Passed in by the caller; send() uses only its uid to look up the target IP.
		socket = (Outlet) getIntent().getSerializableExtra("outlet");
		// 第二次输入的遥控密码
		secondInputPwd_et = (EditText) findViewById(R.id.secondInputPassword_et);
		secondInputPwd_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		secondInputPwd_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// 当用户点击软键盘的完成按钮时，隐藏输入法
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				InputUtil.hideInput(ModifyPasswordActivity.this);
				return true;
			}
		});
	}

	/** 确认提交修改遥控密码 */
	public void confirmModifyRemotePwd(View v)
	{
		InputUtil.hideInput(this);
		// Per the codes below, -1 means no network and 2 means a non-Wi-Fi network; both stop the
		// request.
		int netStatus = WifiUtil.checkNet(context);
		// -1：无网络，2：非wifi网络
		if(netStatus == -1)
		{
			ToastUtil.showToast(context, R.string.net_not_connect);
			LogUtil.e("无网络");
			return;
		}

		else if(netStatus == 2)
		{
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		}
		// A socket whose model for the current uid is 2 is rejected with the same not-on-Wi-Fi
		// message.
		if(SocketModel.getModel(context,wifiApp.getCurrentUid()) == 2)
		{
			ToastUtil.showToast(context, R.string.settingNotWifi);
			LogUtil.e(context, R.string.settingNotWifi);
			return;
		}

		// 获取弹出框上的所有控件
		EditText oldPwd_et = (EditText) findViewById(R.id.oldPassword_et);
		EditText firstInputPwd_et = (EditText) findViewById(R.id.firstInputPassword_et);
		String oldPwd = oldPwd_et.getText().toString().trim();// 旧遥控密码
		String firstPwd = firstInputPwd_et.getText().toString().trim();// 第一次输入的遥控密码
		String secondPwd = secondInputPwd_et.getText().toString().trim();// 第二次输入的遥控密码
		
		
		OutletDao dao = new OutletDao(context);
		// The command is built from this stored record for the current uid, not from the intent's
		// socket.
		Outlet outlet =dao.queryOutletByUid(WifiOutletApplication.getInstance().getCurrentUid());
		if(outlet==null)
		{
			LogUtil.e("插座为null");
			return;
		}
		LogUtil.e("没有输入旧密码");
		// 判断输入是否合法
		// 旧密码为空
		if (oldPwd == null || oldPwd.length() == 0)
		{
			ToastUtil.showToast(context, R.string.oldPwdNull);
			return;
		}
		// 第一次输入的新密码为空
		int length = 0;
		try
		{
			// Length is measured in GBK bytes, falling back to the platform charset if GBK is
			// unavailable. "abc" is 3 bytes and passes; 13 ASCII characters give 13 bytes and fail
			// the 12-byte limit.
			length = firstPwd.getBytes("GBK").length;
		}
		catch (Exception e)
		{
			length = firstPwd.getBytes().length;
		}
		if(length == 0)
		{
			LogUtil.e("新密码没有输入");
			ToastUtil.showToast(context, R.string.firstPwdNull);
			return;
		}
		// 第一次输入的新密码超过12个字节
		if (length > 12)
		{
			LogUtil. e("新密码长度超过12个字节");
			ToastUtil. showToast(context, R.string.firstPwdTooLong);
			return;
		}
		// 第一次输入的新密码有非法字符
		if (StringUtil.checkInvalidChars(firstPwd) == 1)
		{
			LogUtil. e("新密码包含非法字符");
			ToastUtil. showToast(context, R.string.firstPwdhasInvalidChar);
			return;
		}
		// 第一次输入的新密码有汉字
		if (StringUtil.containsChinese(firstPwd))
		{
			ToastUtil. showToast(context, R.string.firstPwdhasHanZi);
			LogUtil.e("新密码包含汉字");
			return;
		}
		// 第二次输入的新密码为空
		try
		{
			// Only emptiness is checked for the second entry; equality with the first entry covers
			// the other rules.
			length = secondPwd.getBytes("GBK").length;
		}
		catch (Exception e)
		{
			length = secondPwd.getBytes().length;
		}
		if(length == 0)
		{
			LogUtil.e("第二次输入的新密码为null");
			ToastUtil.showToast(context, R.string.secondPwdNull);
			return;
		}
		// 两次输入的密码不一致
		if (!firstPwd.equals(secondPwd))
		{
			LogUtil.e("两次输入的密码不一致");
			ToastUtil.showToast(context, R.string.secondPwdWrong);
			return;
		}
		 newRemotePassword = firstPwd;
		// Changes only the in-memory Outlet returned by the query.
		outlet.setRemotePassword(firstPwd);

		// Clear timers from an earlier submit so the mp messages from two attempts cannot
		// overlap.
		mHandler.removeMessages(What.MP_RESEND_WHAT);
		mHandler.removeMessages(What.MP_TIMEOUT_WHAT);
		
		
		new VibratorUtil().setVirbrator(context);
		
		View progress_view = LayoutInflater.from(this).inflate(R.layout.progress_popup, null);
		popupWindow = new PopupWindow(progress_view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		PopupWindowUtil.initPopup(popupWindow, context);
		popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);
		oldRemotePassword = oldPwd;
		newRemotePassword = firstPwd;
		// Combines the socket uid, old and new passwords, and the session id. A null result closes
		// the popup and reports a system error without sending.
		byte[] getModifyRemotePwdCmd = CmdUtil.getModifyRemotePasswordCmd(outlet.getUid(), oldPwd, firstPwd, wifiApp.getSessionId());
		if (getModifyRemotePwdCmd == null)
		{
			PopupWindowUtil.disPopup(popupWindow);
			ToastUtil.showToast(context, R.string.sysCrash);
		}
		else
		{
			Message msg = mHandler.obtainMessage();
			msg.what = What.MP_RESEND_WHAT;
			msg.obj = getModifyRemotePwdCmd;
			// The mp resend carries the command at 1.5 s and the timeout fires at 2.5 s; mHandler
			// ignores the resend, and the timeout ends the wait and closes the progress popup.
			mHandler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
			mHandler.sendEmptyMessageDelayed(What.MP_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
			send(getModifyRemotePwdCmd);
		}
	}
	
	
	private void send(final byte[] cmd)
	{
		new Thread()
		{
			public void run()
			{
				String ip = MinaService.outletUidToIpMap.get(socket.getUid());
				// A nonzero return triggers a single retry after 50 ms; the result of the retry is
				// not checked.
				int sendNum = MinaService.send(cmd, ip);
				if(sendNum != 0)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
					MinaService.send(cmd, ip);
				}
			}
		}.start();
	}
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only the timeout is acted on: it dismisses the progress popup.
			if (msg.what == What.MP_TIMEOUT_WHAT)
			{
				PopupWindowUtil.disPopup(popupWindow);
			}
		}
	};
}
