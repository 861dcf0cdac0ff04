/*
 * Downloads the update APK on its own thread and reports progress and outcome through one
 * status-bar notification (id 0) and the "downloadFlag" int in the "setting" preferences. run()
 * prepares a looper, builds a handler on it, sets up the notification, then downloads
 * synchronously through downloadUpdateFile(). The outcome message is only queued during the
 * download and is handled once Looper.loop() starts; the handler then quits the loop. The file
 * name and URL are read from UpdateApkManager.mHashMap, so checkVersion() must have filled it
 * first. The stored flag goes 1 (started), 2 (downloading), then 3 (done) or 4 (failed).
 */
package com.zenlavex.smartpoint.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.activity.BaseActivity;
import com.zenlavex.smartpoint.utils.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ThreadDownLoad extends Thread{
	
	/**
	 * Writes flag 4, the failed state, so UpdateApkManager offers the update dialog again instead
	 * of treating a download as still running.
	 */
	public void destroy() {
		Log.d("downloadThread", "下载线程被进程强行销毁");
		context.getSharedPreferences("setting", 0).edit().putInt("downloadFlag", 4).commit();
	}
	
	private Intent updateIntent = null;
	private Resources resources;
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private PendingIntent updatePendingIntent = null;
	private Context context;
	/**
	 * Stays -1 until downloadUpdateFile() stores the server's Content-Length; run() compares it
	 * with the bytes actually read.
	 */
	private long fileSize = -1;
	/**
	 * Obtained before the download starts so the failure path in run() can reuse it.
	 */
	private Message message; // 消息
	private String date;
	private File updateDir = null; // 文件存放目录
	private File updateFile = null; // 更新文件
	private Handler updateHandler; // 消息
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	// 下述消息常量分别用于在DownLoad类操作成功后更新UI的依据
	private static final int DOWNLOAD_COMPLETE = 0; // 下载完
	private static final int DOWNLOAD_FAIL = 1;

	// 构造函数
	public ThreadDownLoad(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	public void run() { // 线程体
		try {
			// 必须要调用prepare方法
			Looper.prepare();
			// Created after Looper.prepare(), so it is bound to this thread's looper and its
			// messages are handled here, not on the UI thread.
			updateHandler = new Handler() {
				public void handleMessage(Message msg) { // 消息处理函数，传消息的操作，传几，就执行什么。
					System.out.println("message------------------------"+message);
					switch (msg.what) {
					// Success: the notification becomes a tap-to-install entry for the saved file.
					case DOWNLOAD_COMPLETE:
						// 下载完毕后，点击安装
						// 如果下载完毕，按照下载路径安装
						Uri uri = Uri.fromFile(updateFile);
						// ACTION_VIEW with the package-archive MIME type hands the file to the
						// system package installer when the notification is tapped.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri,
								"application/vnd.android.package-archive");
						updatePendingIntent = PendingIntent.getActivity(
								context, 0, intent, 0);
						updateNotification.defaults = Notification.DEFAULT_SOUND;
						updateNotification
								.setLatestEventInfo(
										context,
										resources
												.getString(R.string.wiwo_download_success),
										resources
												.getString(R.string.wiwo_download_success_tip),
										updatePendingIntent);

						// 发出通知
						updateNotificationManager.notify(0, updateNotification);
						// Flag 3 marks the download as finished.
						editor.putInt("downloadFlag", 3);
						editor.commit();
						break;
					case DOWNLOAD_FAIL:
						updateIntent = new Intent(context, BaseActivity.class);
						updatePendingIntent = PendingIntent.getActivity(
								context, 0, updateIntent, 0);
						updateNotification.contentIntent = updatePendingIntent;
						updateNotification.setLatestEventInfo(context,
								resources.getString(R.string.wiwo_download_fail),
								resources.getString(R.string.wiwo_download_fail),
								updatePendingIntent);
						// 发出通知
						updateNotificationManager.notify(0, updateNotification);
						// Flag 4 marks the download as failed.
						editor.putInt("downloadFlag", 4);
						editor.commit();
						break;
					default:
						break;
					}
					// Each run handles exactly one outcome, so quitting here lets Looper.loop()
					// below return and the thread end.
					Looper.myLooper().quit();
				}
			};
			Date laterDate = new Date();
			date = DateUtil.YYYY_MM_DD(laterDate);
			// 判断是否挂载了SD卡
			String storageState = Environment.getExternalStorageState();
			// Without mounted external storage there is nowhere to save the APK, so the else
			// branch only shows a notice.
			if (storageState.equals(Environment.MEDIA_MOUNTED)) {
				if (updateDir == null) {
					updateDir = new File(
							Environment.getExternalStorageDirectory(),
							Global.downloadDir);
					Log.e("sd卡物理位置", Environment
							.getExternalStorageDirectory().toString());
				}
				if (updateFile == null) {
					// File name is the map's "name" value plus ".apk", for example "app" gives
					// app.apk inside the download folder.
					updateFile = new File(updateDir.getPath(),
							UpdateApkManager.mHashMap.get("name") + ".apk");
				}

				updateNotificationManager = (NotificationManager) context
						.getSystemService(context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();

				// 设置下载过程中，点击通知栏，返回的界面
				updateNotification.contentView = new RemoteViews(
						context.getPackageName(),
						R.layout.notification_update);
				// While downloading, tapping the notification opens BaseActivity.
				updateIntent = new Intent(context, BaseActivity.class);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						updateIntent, 0);
				// 设置通知栏显示内容
				updateNotification.icon = R.drawable.logo;
				updateNotification.tickerText = resources
						.getString(R.string.wiwo_start_download);
				updateNotification.contentView.setTextViewText(R.id.title,
						resources.getString(R.string.wiwo_start_download));
				updateNotification.contentView.setTextViewText(R.id.time, date);
				// Starts at 0% on a 0..100 bar; downloadUpdateFile() later sets the bar's maximum
				// to the byte total.
				updateNotification.contentView.setTextViewText(R.id.progress,
						0 + "%");
				updateNotification.contentView.setProgressBar(R.id.progressBar,
						100, 0, false);
				updateNotification.contentIntent = updatePendingIntent;
				try {
					message = updateHandler.obtainMessage();
					message.what = DOWNLOAD_COMPLETE;
					if (!updateDir.exists()) {
						updateDir.mkdirs();
					}
					if (!updateFile.exists()) {
						updateFile.createNewFile();
					}

					// 下载函数，开始下载
					shared = context.getSharedPreferences("setting", 0);
					editor = shared.edit();
					// Flag 1 records that a download has started, before any bytes arrive.
					editor.putInt("downloadFlag", 1);
					editor.commit();
					long downloadSize = downloadUpdateFile(
							UpdateApkManager.mHashMap.get("url"), updateFile);
					// Success requires the byte count to equal the expected size; a download cut
					// short by an exception returns a smaller count and takes the fail path.
					if (downloadSize == fileSize) {
						updateHandler.sendMessage(message);
					} else {
						message.what = DOWNLOAD_FAIL;
						updateHandler.sendMessage(message);
					}
				} catch (Exception e) {
					// 如果服务器现在不能正常连接
					e.printStackTrace();
					message.what = DOWNLOAD_FAIL;
					// 发送消息
					updateHandler.sendMessage(message);
				}
			} else {
				// No storage: notify once with an empty intent, so tapping it opens nothing.
				updateNotificationManager = (NotificationManager) context
						.getSystemService(context.NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				// 设置通知栏显示内容
				updateNotification.icon = R.drawable.logo;
				updateNotification.tickerText = resources
						.getString(R.string.sd_unmount_ticket);
				updatePendingIntent = PendingIntent.getActivity(context, 0,
						new Intent(), 0);
				updateNotification.setLatestEventInfo(context,
						resources.getString(R.string.sd_unmount_title),
						resources.getString(R.string.sd_unmount_tip),
						updatePendingIntent);
				// 发出通知
				updateNotificationManager.notify(0, updateNotification);
				// Quitting before loop() makes the loop() call below return at once.
				Looper.myLooper().quit();
			}
			// Runs the queued outcome message, already sent during the synchronous download.
			Looper.loop();
		} catch (Exception e) {
			// Replaces any queued failure message with a new one and stores flag 4.
			message = updateHandler.obtainMessage(DOWNLOAD_FAIL);
			updateHandler.removeMessages(message.what);
			updateHandler.sendMessage(message);
			context.getSharedPreferences("setting", 0).edit().putInt("downloadFlag", 4).commit();
		}
	}

	/**
	 * 下载过程中更新通知栏，更新UI
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) {
		// Counts notification refreshes and drives the throttle in the read loop.
		int downloadCount = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// 建立接连
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			// Connection times out after 10 seconds, each read after 20 seconds.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// Returns -1 when the server sends no length; fetching it opens the connection, so the
			// later connect() has no further effect.
			updateTotalSize = httpConnection.getContentLength();
			fileSize = updateTotalSize;
			// A 404 is thrown into the catch below, which stores flag 4 and returns 0 bytes.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}

			// 建立通道，然后下载文件
			httpConnection.connect();
			is = httpConnection.getInputStream();
			// Append is false, so a file left from an earlier attempt is overwritten.
			fos = new FileOutputStream(saveFile, false);
			byte buffer[] = new byte[4096];
			int readsize = 0;
			// read() returns -1 at end of stream, which ends the loop.
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比增加1时刷新
				if (downloadCount == 0
						|| (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
					downloadCount++;
					updateNotification.contentView.setTextViewText(R.id.title,
							resources.getString(R.string.wiwo_on_downloading));
					// 设置下载进度和点击通知栏返回的界面
					updateNotification.contentView.setTextViewText(R.id.time,
							date);
					updateNotification.contentView.setTextViewText(R.id.progress,
							(int) (totalSize * 100 / updateTotalSize) + "%");
					// Bar maximum is the byte total and its position the bytes read so far, so no
					// percentage rounding applies here.
					updateNotification.contentView.setProgressBar(
							R.id.progressBar, updateTotalSize,
							(int) totalSize, false);
					updatePendingIntent = PendingIntent.getActivity(context, 0,
							new Intent(), 0);
					updateNotification.contentIntent = updatePendingIntent;
					// Flag 2 is what makes UpdateApkManager suppress a second update dialog.
					editor.putInt("downloadFlag", 2);
					editor.commit();
					// 发出通知
					updateNotificationManager.notify(0, updateNotification);
				}
			}
			// With no Content-Length, whatever was read counts as the whole file, so the check in
			// run() passes.
			if (fileSize == -1) {
				fileSize = totalSize; // 没有Content-Length时，读完即是整个文件
			}
			return totalSize;
		} catch (Exception e) {
			// Any error stores flag 4 and falls through to return the partial count, which run()
			// then treats as a failure.
			editor.putInt("downloadFlag", 4);
			editor.commit();
		} finally {
			// Disconnects and closes both streams whether the download succeeded or failed.
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return totalSize;
	}

}
