/*
 * Checks whether a newer app version is published and, if so, asks the user whether to download
 * it. checkVersion() fetches a remote XML version file, parses it into the static mHashMap and
 * compares its "version" with the installed versionCode. checkVersionUpdae() calls it and, on
 * true, builds a dialog whose positive button starts a ThreadDownLoad that reads the same map. The
 * dialog stays hidden while the stored download flag says a download is running.
 */
package com.zenlavex.smartpoint.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateApkManager extends Activity {
	/**
	 * Static and package-visible so ThreadDownLoad can read the "name" and "url" entries after
	 * checkVersion() fills it.
	 */
	static HashMap<String, String> mHashMap; // 升级文件信息
	private Context context;
	private Resources resources;
	private final String TAG = "UpdateApkManager";

	// 构造函数
	public UpdateApkManager(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	// 检测软件更新
	public void checkVersionUpdae() {
		if (checkVersion()) { // 显示提示更新对话框
			String text = "";
			LogUtil.d(TAG, "checkVersionUpdae()-发现新版本，提示用户更新");
			// Uses "message" when the language resource equals "cn"; otherwise uses "message_en",
			// falling back to "message" when that is missing or empty.
			if (context.getString(R.string.en).equals("cn")) {
				text = mHashMap.get("message");
			} else {
				text = mHashMap.get("message_en");
				if (text == null || text.length() == 0) {
					text = mHashMap.get("message");
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(resources.getString(R.string.version_update))
					.setMessage(text)
					.setPositiveButton(resources.getString(R.string.update_now),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									LogUtil.d(TAG, "checkVersionUpdae()-开始下载smartpoint.apk");
									// 开始线程下载
									ThreadDownLoad download = new ThreadDownLoad(context);
									download.start();
								}
							})
					.setNegativeButton(
							resources.getString(R.string.latter_update),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			Dialog show = builder.create();
			try {
				if(context.getSharedPreferences("setting", 0)
						.contains("downloadFlag")){
					int status = context.getSharedPreferences("setting", 0)
							.getInt("downloadFlag", -1);
					LogUtil.d(TAG, "checkVersionUpdae()-wiwo更新状态-status="+status);
					// Flag 2 means a download is in progress, so the dialog is not shown; any
					// other stored value, or no value at all, shows it.
					if(status == 2){
						show.cancel();
					}else{
						show.show();
					}
				}else{
					show.show();
				}
			} catch (Exception e) {
				show.show();
			}
		}
	}

	// 检查软件是否有更新版本
	public boolean checkVersion() {
		// 获取当前软件版本
		PackageManager packageManager = context.getPackageManager();
		try {
			// If the lookup fails, localVersion keeps its earlier value, initially 0.
			Global.localVersion = packageManager.getPackageInfo("com.zenlavex.smartpoint", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// 从网络获取版本信息文件
		HttpURLConnection conn = null;
		try {
			// The version file's URL can be overridden with the "smartpoint.update" system
			// property.
			String versionxmlUrl = System.getProperty("smartpoint.update", "https://updates.example/software/android/smartpoint.xml");
			URL myurl = new URL(versionxmlUrl);
			conn = (HttpURLConnection) myurl
					.openConnection();
			conn.setRequestProperty("contentType", "GBK");
			conn.setDoInput(true);

			conn.connect();

			InputStream inStream = conn.getInputStream();
			// 解析XML文件
			ParseXmlService service = new ParseXmlService();
			mHashMap = service.parseXml(inStream);
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or parse failure reports no update.
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (null != mHashMap) {
			Global.serverVersion = Integer.valueOf(mHashMap.get("version"));
			LogUtil.d(TAG, "checkVersion()-版本号"+Global.localVersion+"|"+Global.serverVersion);
			// 版本判断
			if (Global.localVersion < Global.serverVersion) {
				return true;
			}
		}
		return false;
	}

}
