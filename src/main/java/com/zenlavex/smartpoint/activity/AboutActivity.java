/*
 * Shows the installed version name and runs an update check on request. checkUpdate checks the
 * network, shows a full-screen progress popup, arms a 10-second timeout message and starts
 * UpdateThread. The worker thread posts one of three message kinds to the handler. The handler
 * dismisses the popup and then either passes control to UpdateApkManager, shows a toast that no
 * update is needed, or shows a failure toast. A long press on the debug label flips the shared
 * Constant.isDebug flag.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.update.UpdateApkManager;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

/**
 * 关于界面
 */
public class AboutActivity extends Activity {

	private static final String TAG ="AboutActivity";
	/**
	 * Created on the first check and reused by later checks, because both the worker thread and
	 * the handler call it.
	 */
	private UpdateApkManager apkManager;
	private PopupWindow progress_popup;
	/**
	 * 需要更新的消息
	 */
	private final int needUpdatemsg = 1;
	/**
	 * 不需要更新的消息
	 */
	private final int notNeedUpdatemsg = 2;

	/**
	 * 检查版本更新超时的消息what
	 */
	private final int checkUpdateTimeOutMsg = 3;

	/**
	 *检查版本更新的超时时间（10s）
	 */
	private final int checkUpdateTimeOut = 10000;


	/**
	 * Built with no Looper argument while the activity is being constructed on the main thread, so
	 * handleMessage runs there and may touch the popup and show toasts; the worker thread only
	 * posts to it.
	 */
	private  final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			int msgWhat= msg.what;
			if(msgWhat == needUpdatemsg){
				Log.i(TAG, "有新版本，需要升级");
				// The timeout is removed before the update flow starts, so it cannot also fire and
				// show a failure toast after a result has arrived.
				handler.removeMessages(checkUpdateTimeOutMsg);
				handler.removeMessages(needUpdatemsg);
				apkManager.checkVersionUpdae();
				PopupWindowUtil.disPopup(progress_popup);
			}else if(msgWhat == notNeedUpdatemsg){
				handler.removeMessages(notNeedUpdatemsg);
				handler.removeMessages(checkUpdateTimeOutMsg);
				PopupWindowUtil.disPopup(progress_popup);
				Log.w(TAG, "不需要升级，消失对话框");
				ToastUtil.showToast(AboutActivity.this, R.string.notNeedUpdate);
			}else if(msgWhat == checkUpdateTimeOutMsg){
				// A timeout, or a check that throws, says the check failed, not that no update is needed.
				handler.removeMessages(checkUpdateTimeOutMsg);
				PopupWindowUtil.disPopup(progress_popup);
				Log.w(TAG, "检查版本超时，消失对话框");
				ToastUtil.showToast(AboutActivity.this, R.string.operationFailed);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView version_tv = (TextView)findViewById(R.id.version_tv);
		version_tv.setText(getVersionName());
		ImageView dimensional_iv=(ImageView)findViewById(R.id.dimensional_iv);
		View view=(View)findViewById(R.id.view);
		dimensional_iv.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);

		// 长按切换调试模式
		TextView debug_tv = (TextView) findViewById(R.id.debug_tv);
		debug_tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Each long press inverts the global flag; returning false reports the long click
				// as not consumed.
				if (Constant.isDebug) {
					Constant.isDebug = false;
				} else {
					Constant.isDebug = true;
				}
				return false;
			}
		});
	}

	/**望物服务按钮点击
	 * @param v
	 */
	public void wiwoService(View v){
		System.out.println("wiwoService()");
	}
	
	/**
	 * 检查版本升级
	 * @param v
	 */
	public void checkUpdate(View v){
		System.out.println("checkUpdate()");
		//如果的网络连接没有打开则不让其检查版本升级
		int netStatus = WifiUtil.checkNet(this);
		// WifiUtil.checkNet returning -1 is treated as no connection, so no popup or worker thread
		// is started.
		if(netStatus ==-1){
			ToastUtil.showToast(this, R.string.net_not_connect);
			LogUtil.e("网络没有连接");
		}else{
			new VibratorUtil().setVirbrator(this);
			View progress_view = LayoutInflater.from(this).inflate(R.layout.progress_popup, null);
			progress_popup = null;
			// A new full-screen popup is built on every check, replacing the reference to any
			// earlier one.
			progress_popup = new PopupWindow(progress_view,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			PopupWindowUtil.initPopup(progress_popup,this);
			progress_popup.showAtLocation(progress_view, Gravity.CENTER, 0, 0);
			// Dismissing the popup, whether from the handler or otherwise, clears whatever result
			// and timeout messages are queued at that moment.
			progress_popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {

					handler.removeMessages(needUpdatemsg);
					handler.removeMessages(notNeedUpdatemsg);
					handler.removeMessages(checkUpdateTimeOutMsg);
				}
			});
			if(apkManager==null){
				apkManager = new UpdateApkManager(this);
			}
			// Removing first keeps only one timeout pending across repeated checks; for example, a
			// check at 0 s and another at 3 s leave only the timeout due at 13 s.
			handler.removeMessages(checkUpdateTimeOutMsg);
			handler.sendEmptyMessageDelayed(checkUpdateTimeOutMsg, checkUpdateTimeOut);

			// The thread starts after the timeout is queued, so the worker's removeMessages calls
			// find it there.
			new UpdateThread().start();

		}
	}

	private final class UpdateThread extends Thread {

		public UpdateThread() {
		}

		@Override
		public void run() {

			// The results go to the main thread's handler, so the thread ends after the check.
			try {
				Log.d("DEBUG", "检查更新的线程");
				// An exception here is reported as the timeout is, at once.
				if (apkManager.checkVersion()) {
					// Handler queue operations may be called from this worker thread; the posted
					// message itself is handled on the main thread.
					handler.removeMessages(needUpdatemsg);
					handler.removeMessages(checkUpdateTimeOutMsg);
					handler.sendEmptyMessage(needUpdatemsg);
				} else {
					handler.removeMessages(checkUpdateTimeOutMsg);
					handler.removeMessages(notNeedUpdatemsg);
					handler.sendEmptyMessage(notNeedUpdatemsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(checkUpdateTimeOutMsg);
			}
		}
	}

	/**
	 * 获取当前版本名称
	 */
	private String getVersionName(){

		// Stays empty if the package lookup throws, so the version label then shows blank text.
		String version="";
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public void mDebug(View v){

	}

	public void back(View v){
		onDestroy();
		finish();
	}
}
