/*
 * Shows the stored outlets as a horizontally scrolling strip of icons above a large control image,
 * and toggles the selected outlet when that image is touched. Commands go through MinaService,
 * either to the outlet's address in MinaService.outletUidToIpMap or to MinaService.tcpHost when
 * SocketModel reports mode 2. One handler holds each control cycle's pending resend, timeout and
 * stop-animation messages: ctrlDevice schedules them, the first timeout asks ReconnectAction to
 * reconnect, and the result broadcasts handled by DeviceReceiver end the cycle through
 * stopCtrlAnim. The static cUid and cPos hold the selected outlet and its child index in the
 * strip. onResume and the REFRESH broadcast rebuild the strip from OutletDao.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.core.ReconnectAction;
import com.zenlavex.smartpoint.core.SyncClockAction;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.update.UpdateApkManager;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.PopupWindowUtil;
import com.zenlavex.smartpoint.utils.SocketUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.VibratorUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;
import com.zenlavex.smartpoint.view.RateHScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 设备控制
 */
public class DeviceActivity extends Activity {
	private static final String TAG = "DeviceActivity";

	/**
	 * Time of the last unconsumed back press, compared in onKeyDown. Being static, it keeps its
	 * value if a new instance of this screen is created.
	 */
	private static long exitTime = 0;

	/**
	 * Handler message codes. Timeout (41), resend (31) and stop-animation (51) must stay distinct
	 * from each other and from the What codes (1 to 6) and the plain 23, 24 removed elsewhere.
	 */
	private final int DC_TIMEOUT_WHAT = 41;// 控制插座超时
	private static final int DC_RESEND_WHAT = 31;// 控制插座重发消息
	/** 当前插座在线，但最后控制指令无响应，则需要二次发送控制指令 */
	private boolean isSecondSendCtrlCmd = false;

	/**
	 * Sent stopAnimTime ms after a control command goes out. While it is pending,
	 * CtrlTouchListener refuses new touches, so at most one command is in flight from this screen.
	 */
	private final int stopAnimMsg = 51;
	/** 当前正在控制设备的指令 */
	private static byte[] currentCtrlCmd;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. ctrlDevice's
	 * background thread only posts to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;
			// Fires DC_UDP_TIME or DC_TCP_TIME ms after a first send. It is not rescheduled here,
			// so each first send gets at most one resend, to the address chosen in the same way as
			// in CtrlTouchListener.
			if (msgWhat == DC_RESEND_WHAT) { // 重发消息
				handler.removeMessages(DC_RESEND_WHAT);

				LogUtil.d(TAG, "指定时间内没有收到表操作结果，将重新发送指令");

				if (currentCtrlCmd != null) {
					String currentUid = wifiApp.getCurrentUid();

					String currentUdpIp = MinaService.outletUidToIpMap
							.get(currentUid);
					// Mode 2 sends to the shared TCP host; otherwise the outlet's own address from
					// the map is used, which is null for a uid the map lacks.
					if (SocketModel.getModel(context, currentUid) == 2) {
						currentUdpIp = MinaService.tcpHost;
					}
					int send_ret = MinaService.send(currentCtrlCmd,
							currentUdpIp);
					// A nonzero result from MinaService.send counts as a failed send: it waits 50
					// ms and tries once more, and the result of that second try is not checked.
					if (send_ret != 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						MinaService.send(currentCtrlCmd, currentUdpIp);
					}
				}
			} else if (msgWhat == DC_TIMEOUT_WHAT) { // 控制超时消息
				// Both messages are removed so no resend can go out after the timeout has been
				// handled.
				handler.removeMessages(DC_RESEND_WHAT);
				handler.removeMessages(DC_TIMEOUT_WHAT);

				LogUtil.e(TAG, "控制超时时间内没有收到结果");
				// The first timeout starts a reconnect and sets the flag. A second timeout, with
				// the flag still set, gives up. The flag is cleared again when a new press sends a
				// command.
				if (!isSecondSendCtrlCmd) {
					isSecondSendCtrlCmd = true;

					// 第二次重登
					new Thread() {
						public void run() {
							// Runs off the handler's thread because it queries the database. The
							// reconnect result comes back as a Constant.RECONNECT broadcast on
							// deviceAction, and DeviceReceiver resends currentCtrlCmd on success.
							List<Outlet> sockets = new ArrayList<Outlet>();
							Outlet socket = outletDao.queryOutletByUid(wifiApp
									.getCurrentUid());
							if (socket != null) {
								sockets.add(socket);
								reconnectAction.reconnect(sockets,
										Constant.deviceAction, 1);
							} else {
								// Toasts must be shown on the UI thread, so the failure for an
								// outlet no longer in the database is posted back with
								// runOnUiThread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										ToastUtil.showToast(context,
												R.string.ctrl_fail);
									}
								});
							}
						}
					}.start();
				} else {
					LogUtil.e(TAG, "第二次控制插座超时");
					ToastUtil.showToast(context, R.string.ctrl_fail);
					// stopCtrlAnim also removes stopAnimMsg, so the control image accepts touches
					// again at once.
					stopCtrlAnim();
				}
			} else if (msgWhat == stopAnimMsg) {
				// Reached only if no result or timeout path cleared stopAnimMsg within
				// stopAnimTime ms of sending.
				stopCtrlAnim();
				LogUtil.e(TAG, "停止控制动画时间到，仍控制不了设备提示失败");
				ToastUtil.showToast(context, R.string.ctrl_fail);
			}
		}
	};

	/**
	 * Registered for Constant.deviceAction in onCreate and unregistered in onDestroy.
	 */
	private DeviceReceiver deviceReceiver;

	private WifiOutletApplication wifiApp;

	private Context context;

	/** 设备列表 */
	private LinearLayout selectDevice_ll;

	/** 选择设备 */
	private RateHScrollView selectDevice_hs;

	/** 设备图标 */
	private static int DEVICE_WIDTH_L;
	private static int DEVICE_HEIGHT_L;

	/**
	 * Child index of the selected icon in selectDevice_ll. Two invisible spacers come first, so 2
	 * is the first outlet and an outlet at list index i sits at child 2 + i. The value -1 means
	 * there are no outlets, which blocks control touches and snapping. Being static, it and cUid
	 * survive a new instance of this screen.
	 */
	private static int cPos = 2;
	/** 当前的uid */
	public static String cUid;
	/** 最后选中的图片 */
	private ImageView oldSelected_iv;

	/** 插座名字控件 */
	private TextView outletName_tv;

	/** 控制图片 */
	private ImageView ctrl_iv;

	/** 控制动画 */
	private ImageView anim_iv;

	private boolean isOn = true;

	/**
	 * Duration in ms of the device_rotate animation put on the newly selected icon.
	 */
	private static int roteAnimTime = 200;

	private OutletDao outletDao;

	/** 第一次控制的超时时间 UDP */
	private static int DC_UDP_TIME = 800;
	/** 最后一次控制的超时时间 UDP */
	private static int DC_UDP_TIMEOUT = 1500;
	/** 第一次控制的超时时间 TCP */
	private static int DC_TCP_TIME = 2000;
	/** 最后一次控制的超时时间 TCP */
	private static int DC_TCP_TIMEOUT = 3500;

	/**
	 * Upper bound of 10000 ms for one control attempt. It is longer than DC_TCP_TIMEOUT (3500 ms),
	 * so the timeout path normally acts first, and stopAnimMsg is what ends a reconnect that never
	 * reports back.
	 */
	private static int stopAnimTime = 10000;

	private ReconnectAction reconnectAction;

	/**
	 * Registers the broadcast receiver before starting any clock sync so that replies to it are
	 * seen, then fills in missing outlet addresses, sizes the views to the screen and starts the
	 * update thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicectrl);
		System.gc();
		LogUtil.TAG = TAG;
		context = this;
		wifiApp = WifiOutletApplication.getInstance();
		wifiApp.setCurrentActivityFlag(Constant.DEVICEACTIVITY);
		wifiApp.setExitApp(false);

		// 注册广播
		if (deviceReceiver != null) {
			// Releases any receiver this object still holds before registering a new one, so only
			// one DeviceReceiver of this activity listens on deviceAction.
			BroadcastUtil.unregisterBroadcast(deviceReceiver, context);
			deviceReceiver = null;
		}
		deviceReceiver = new DeviceReceiver();
		BroadcastUtil.recBroadcast(deviceReceiver, context,
				Constant.deviceAction);

		// The start-up sync may have ended before this receiver was registered: run its clock check
		if (!wifiApp.isLoading() && wifiApp.getHasRtSockets_map() != null
				&& WifiUtil.checkNet(context) == 1) {
			handler.sendEmptyMessage(What.CLOCK_SYNCHRONIZATION_WHAT);
			new SyncClockAction(DeviceActivity.this, Constant.DEVICEACTIVITY);
		}

		reconnectAction = new ReconnectAction(context);

		// Must exist before onResume and the touch listeners, which all query it.
		outletDao = new OutletDao(context);

		// 补全插座UID与IP的对应关系
		Map<String, String> outletUidToIpMap = MinaService.outletUidToIpMap;
		// Adds the stored UDP address for each outlet the map lacks and leaves existing entries as
		// they are. If the map is null, neither this nor the no-outlet popup happens.
		if (outletUidToIpMap != null) {
			List<Outlet> allOutlets = outletDao.queryAllOutlets();
			if (allOutlets.size() > 0) { // 检验是否有遗漏的插座
				for (Outlet outlet : allOutlets) {
					if (!outletUidToIpMap.containsKey(outlet.getUid())) {
						outletUidToIpMap.put(outlet.getUid(),
								outlet.getUdpIp());
					}
				}
			} else { // 没添加插座时，弹出提示进入设置界面
				// 构造弹出窗口
				final View contentView = LayoutInflater.from(context).inflate(
						R.layout.to_setup_popup, null);

				// 新建PopUpWindow
				final PopupWindow popupWindow = new PopupWindow(contentView,
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				// The popup is shown only when the database holds no outlets; each of its three
				// buttons dismisses it through PopupWindowUtil with this handler.
				PopupWindowUtil.initPopup(popupWindow, context.getResources()
						.getDrawable(R.drawable.black_bg));

				// 关闭按钮
				ImageButton close_ib = (ImageButton) contentView
						.findViewById(R.id.close_ib);
				close_ib.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PopupWindowUtil.dismiss(handler, popupWindow);
					}
				});
				// 进入一键配置按钮
				Button toSetUp_btn = (Button) contentView
						.findViewById(R.id.toSetUp_btn);
				toSetUp_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PopupWindowUtil.dismiss(handler, popupWindow);

						startActivity(new Intent(context,
								SmartConfigNew.class));
						BaseActivity.currentTag = 3;
					}
				});
				// 取消按钮
				Button cancle_btn = (Button) contentView
						.findViewById(R.id.cancle_btn);
				cancle_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PopupWindowUtil.dismiss(handler, popupWindow);
					}
				});

				// 进入页面一秒后才弹出
				handler.postDelayed(new Runnable() {
					public void run() {
						// Runs 1000 ms after onCreate; any exception from showing the window is
						// printed and dropped, so the screen stays open without the popup.
						try {
							popupWindow.showAtLocation(contentView,
									Gravity.CENTER, 0, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);
			}
			MinaService.outletUidToIpMap = outletUidToIpMap;
		}

		Calendar rightNow = Calendar.getInstance();
		TimeZone tz = rightNow.getTimeZone();
		LogUtil.w(TAG, "当前手机时区为:timeZone.getDisplayName()=" + tz.getDisplayName()
				+ ",timeZone.getID()=" + tz.getID());
		LogUtil.e(
				TAG,
				"111111" + tz.getDisplayName(false, TimeZone.SHORT)
						+ ",222222"
						+ tz.getDisplayName(false, TimeZone.LONG));

		int[] screenPixels = PhoneUtil.getScreenPixels(this);
		// Icon sizes scale from a 640 x 1136 reference screen with integer division: a 1080 x 1920
		// screen gives 1080*128/640 = 216 px wide and 1920*140/1136 = 236 px high.
		DEVICE_WIDTH_L = screenPixels[0] * 128 / 640;
		DEVICE_HEIGHT_L = screenPixels[1] * 140 / 1136;

		// 插座名称
		outletName_tv = (TextView) findViewById(R.id.outletName_tv);
		// Bottom padding is 30/1136 of the screen height, 50 px on a 1920 px tall screen.
		outletName_tv.setPadding(0, 0, 0, screenPixels[1] * 30 / 1136);
		// 设备列表
		selectDevice_hs = (RateHScrollView) findViewById(R.id.selectDevice_hs);
		// Returns false so the scroll view still scrolls itself. Any touch first stops the control
		// animation, and on ACTION_UP the strip snaps to the nearest icon 100 ms later, once the
		// fling has moved.
		selectDevice_hs.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View view, MotionEvent event) {
				stopCtrlAnim();// 先停止控制动画
				int scrollX = view.getScrollX();
				int scrollY = view.getScrollY();
				LogUtil.d(TAG, "scrollX=" + scrollX + ",scrollY=" + scrollY);
				// Nothing happens until setSocketList has found the strip.
				if (selectDevice_ll == null) {
				} else if (cPos == -1) {
					LogUtil.e(TAG, "无插座");
				} else {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP) {
						LogUtil.d(TAG, "up-scrollX=" + scrollX);
						handler.postDelayed(new Runnable() {
							public void run() {
								int[] screenPixels = PhoneUtil
										.getScreenPixels(DeviceActivity.this);
								// width_L is 72/640 of the screen width, a bit more than half an
								// icon, added before dividing. With a 1080 px screen (icon 216,
								// width_L 121) a scrollX of 300 gives (300 + 121) / 216 = 1, so it
								// snaps to 216; snapping moves on to the next icon once scrollX
								// passes 95 px into it.
								int width_L = screenPixels[0] * 72 / 640;
								int nearPos = (view.getScrollX() + width_L)
										/ DEVICE_WIDTH_L;
								// Adding 2 skips the leading spacers, so cPos is the child brought
								// into the selection slot by a scroll of nearPos icons.
								cPos = 2 + nearPos;
								LogUtil.d(TAG, "nearPos=" + nearPos
										+ ",moveX=" + DEVICE_WIDTH_L * nearPos);
								LogUtil.d(TAG, "view.getScrollX()="
										+ view.getScrollX());
								selectDevice_hs.smoothScrollTo(DEVICE_WIDTH_L
										* nearPos, 0);
								// Spacers carry no tag, so snapping onto one leaves the selection
								// unchanged.
								final ImageView firstView = (ImageView) selectDevice_ll.getChildAt(cPos);
								String firstTag = (String) firstView.getTag();
								if (firstTag != null) {
									// Tags have the form uid|childIndex, set in setSocketList; the
									// part after the bar becomes the new cPos.
									int splite = firstTag.indexOf("|");
									String selectedUid = firstTag.substring(0, splite);
									int position = Integer.valueOf(firstTag.substring(splite + 1));
									LogUtil.d(TAG, "selectedUid=" + selectedUid + ",position=" + position);
									setSockettName(selectedUid);
									wifiApp.setCurrentUid(selectedUid);
									// cUid is still the previous selection here; setSelectView
									// redraws that outlet's icon as unselected before replacing
									// cUid and cPos.
									setSelectView(firstView, cUid, selectedUid, position);

									// 加载动画
									if (oldSelected_iv != null) {
										// When the new outlet was found, oldSelected_iv now points
										// at the newly selected icon, so that is the one that gets
										// the rotation.
										Animation operatingAnim = AnimationUtils.loadAnimation(
												DeviceActivity.this, R.anim.device_rotate);
										operatingAnim.setDuration(roteAnimTime);
										oldSelected_iv.setAnimation(operatingAnim);
									}
								}
							}
						}, 100);
					}
				}
				return false;
			}
		});

		initCtrlView();

		// 启动版本更新的线程
		new UpdateThread().start();
	}

	/**
	 * Each resume rebuilds the strip so that name, status and deletion changes made elsewhere are
	 * shown, dropping a selection whose outlet no longer exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		LogUtil.TAG = TAG;
		LogUtil.d(TAG, "onResume()");
		wifiApp.setCurrentActivityFlag(Constant.DEVICEACTIVITY);

		// 修复进入页面第一次cUid可能为null
		if (cUid == null) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

		// 检验是否已经删除插座
		Outlet outlet = outletDao.queryOutletByUid(cUid);
		// A missing outlet resets the selection to its defaults so that setSocketList picks one
		// from the list.
		if (outlet == null) {
			LogUtil.d(TAG, "说明是已经删除该插座[" + cUid + "]");
			cUid = null;
			cPos = 2;
		}

		setSocketList(cUid);
	}

	/**
	 * Gives the control image and the animation ring the same square side of 573/1136 of the
	 * screen height (968 px on a 1920 px tall screen). The ring stays hidden until a touch starts
	 * a command.
	 */
	private void initCtrlView() {
		int[] screenPixels = PhoneUtil.getScreenPixels(this);

		// 控制图片
		ctrl_iv = (ImageView) findViewById(R.id.ctrl_iv);
		ctrl_iv.setOnTouchListener(new CtrlTouchListener());
		int viewWidth = screenPixels[1] * 573 / 1136;
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ctrl_iv.getLayoutParams();
		layoutParams.width = viewWidth;
		layoutParams.height = viewWidth;
		ctrl_iv.setLayoutParams(layoutParams);
		// 控制动画
		anim_iv = (ImageView) findViewById(R.id.anim_iv);
		layoutParams = (RelativeLayout.LayoutParams) anim_iv.getLayoutParams();
		layoutParams.width = viewWidth;
		layoutParams.height = viewWidth;
		anim_iv.setLayoutParams(layoutParams);
		anim_iv.setVisibility(View.GONE);
	}

	/**
	 * Clears and refills the strip. With a null uid it picks a default selection: the first outlet
	 * (cPos 2) for one outlet, the second (cPos 3) for two, otherwise the third (cPos 4). With a
	 * non-null uid the existing cPos is kept, so it must still match that outlet's child index.
	 */
	private void setSocketList(String uid) {
		if (selectDevice_ll == null) {
			selectDevice_ll = (LinearLayout) findViewById(R.id.selectDevice_ll);
		} else {
			try {
				selectDevice_ll.removeAllViews();
			} catch (Exception e1) {
			}
			selectDevice_ll.destroyDrawingCache();
		}

		List<Outlet> allOutlets = outletDao.queryAllOutlets();
		Outlet outlet;

		// 添加两个用来开始滚动的占位图标
		View view = getImageView(-1, null, null, -1, false);
		// getImageView makes an invisible, untagged spacer for type -1 with no listener; the
		// spacers take up room so that the first outlet can scroll into the selection slot.
		selectDevice_ll.addView(view);
		view = getImageView(-1, null, null, -1, false);
		selectDevice_ll.addView(view);

		int size = allOutlets.size();
		if (size > 0) {
			if (uid == null) {
				if (size == 1) {
					// 当只有一插座时
					outlet = allOutlets.get(0);
					cUid = outlet.getUid();
					cPos = 2;
				} else if (size == 2) {
					// 当只有二个插座时
					outlet = allOutlets.get(1);
					cUid = outlet.getUid();
					cPos = 3;
				} else if (size > 2) {
					outlet = allOutlets.get(2);
					cUid = outlet.getUid();
					cPos = 4;
				}
			}
			LogUtil.d("当前选中的插座[" + cUid + "],cPos=" + cPos);

			boolean isSelected;
			SelectOutletListener selectOutletListener = new SelectOutletListener();
			String selectedUid;
			String nameString;
			// Starts at 2 because of the two leading spacers, so each tag carries the outlet's
			// real child index; with three outlets the tags end in 2, 3 and 4.
			int position = 2;
			for (Outlet tempInlets : allOutlets) {
				selectedUid = tempInlets.getUid();
				// The outlet matching cUid sets the name, the current uid and the control image,
				// and getImageView records its icon as oldSelected_iv.
				isSelected = selectedUid.equals(cUid);
				if (isSelected) {
					nameString = tempInlets.getName();
					if (nameString == null || nameString.length() == 0) {
						nameString = context.getString(R.string.newOutlet);
					}
					wifiApp.setCurrentUid(cUid);
					outletName_tv.setText(nameString);

					// 设置当前控制图标
					int status = tempInlets.getStatus();
					setCtrlImg(status);
				}

				view = getImageView(tempInlets.getOperateType(),
						selectOutletListener, selectedUid + "|" + position++,
						tempInlets.getStatus(), isSelected);
				selectDevice_ll.addView(view);
			}
			// 添加两个用来末尾滚动的占位图标
			view = getImageView(-1, null, null, -1, false);
			selectDevice_ll.addView(view);
			view = getImageView(-1, null, null, -1, false);
			selectDevice_ll.addView(view);

			// The scroll is posted 100 ms after the strip is refilled. The offset (cPos - 2) *
			// DEVICE_WIDTH_L brings child cPos into the selection slot: cPos 4 with 216 px icons
			// scrolls to 432.
			handler.postDelayed(new Runnable() {
				public void run() {
					selectDevice_hs.smoothScrollTo((cPos - 2) * DEVICE_WIDTH_L,
							0);
				}
			}, 100);
		}else{
			// With no outlets there are no trailing spacers, and cPos -1 blocks control touches
			// and snapping.
			cPos = -1;
			cUid = null;
			outletName_tv.setText("");
		}
	}

	/**
	 * Redraws the previous icon from the outlet that cUid still names, then stores the new
	 * position and uid and draws the new icon as selected with its status on the control image.
	 */
	private void setSelectView(View v, String oldUid, String selectedUid, int position) {
		LogUtil.d("v=" + v + ",oldUid=" + oldUid + ",selectedUid=" + selectedUid + ",position=" + position
				+ ",cPos=" + cPos + ",2V=" + selectDevice_ll.getChildAt(2));
		Outlet oldOutlet = outletDao.queryOutletByUid(cUid);
		LogUtil.d("setSelectView() - oldOutlet=" + oldOutlet);
		// On the first selection there is no earlier icon to redraw, so the view is only recorded.
		if (oldSelected_iv == null) {
			oldSelected_iv = (ImageView) v;
		} else {
			oldSelected_iv.setImageDrawable(context
					.getResources()
					.getDrawable(
							SocketUtil.getPicIdByOperatetype(
									oldOutlet.getOperateType(),
									oldOutlet.getStatus(), false)));
		}
		cPos = position;
		cUid = selectedUid;
		Outlet nowOutlet = outletDao.queryOutletByUid(selectedUid);
		if (nowOutlet != null) {
			oldSelected_iv = (ImageView) v;
			oldSelected_iv.setImageDrawable(context
					.getResources()
					.getDrawable(
							SocketUtil.getPicIdByOperatetype(
									nowOutlet.getOperateType(),
									nowOutlet.getStatus(), true)));

			// 设置当前路插座的控制图标
			int status = nowOutlet.getStatus();
			setCtrlImg(status);
		} else {
			// When the chosen outlet is not in the database, the control state is cleared on the
			// handler thread; a failure toast appears only if message 24 was still pending.
			handler.post(new Runnable() {
				public void run() {
					stopCtrlAnim();
					handler.removeMessages(23);
					if (handler.hasMessages(24)) {
						handler.removeMessages(24);
						ToastUtil.showToast(context, R.string.ctrl_fail);
					}
				}
			});
		}
	}

	/**
	 * 设置插座名字
	 * 
	 * @param uid
	 */
	private void setSockettName(String uid) {
		// Status 0 sets isOn to true and any other value sets it to false, the same mapping
		// setCtrlImg uses. An empty or null name shows the newOutlet string.
		LogUtil.d("outletDao是否为null: " + outletDao);
		Outlet nowOutlet = outletDao.queryOutletByUid(uid);
		int status = nowOutlet.getStatus();
		if (status == 0) {
			isOn = true;
		} else {
			isOn = false;
		}
		String nameString = nowOutlet.getName();
		if (nameString == null || nameString.length() == 0) {
			nameString = context.getString(R.string.newOutlet);
		}
		outletName_tv.setText(nameString);
	}

	/**
	 * 设置当前控制图标
	 * 
	 * @param status
	 */
	private void setCtrlImg(int status) {
		// Status 0 shows the off image, 1 the on image and 2 the offline image; any other value
		// leaves the current image in place.
		if (status == 0) {
			isOn = true;
			ctrl_iv.setImageDrawable(context.getResources().getDrawable(
					R.drawable.off));
		} else if (status == 1) {
			isOn = false;
			ctrl_iv.setImageDrawable(context.getResources().getDrawable(
					R.drawable.on));
		} else if (status == 2) {
			// 如果插座状态离线
			isOn = false;
			ctrl_iv.setImageDrawable(context.getResources().getDrawable(
					R.drawable.offline));
		}
	}

	/**
	 * Scrolls by the distance between the tapped icon and the current selection: with cPos 3 and a
	 * tapped tag ending in 5 it scrolls 2 * 216 = 432 px right, then updates the name, current uid
	 * and selection as snapping does.
	 */
	private class SelectOutletListener implements View.OnClickListener {
		public void onClick(View v) {
			// 先停止控制动画
			stopCtrlAnim();

			// 重新设置当前正选中的插座
			String firstTag = (String) v.getTag();
			int splite = firstTag.indexOf("|");
			String selectedUid = firstTag.substring(0, splite);
			int position = Integer.valueOf(firstTag.substring(splite + 1));

			int pos = position - cPos;

			// 重置当前的插座名称、灯光大图、滚动条位置、当前控制uid设置
			selectDevice_hs.smoothScrollBy(DEVICE_WIDTH_L * pos, 0);
			LogUtil.d("onClick()-选中了[" + selectedUid + "]插座,position=" + position);

			setSockettName(selectedUid);
			wifiApp.setCurrentUid(selectedUid);
			setSelectView(v, cUid, selectedUid, position);

			// 加载动画
			if (oldSelected_iv != null) {
				Animation operatingAnim = AnimationUtils.loadAnimation(
						DeviceActivity.this, R.anim.device_rotate);
				operatingAnim.setDuration(roteAnimTime);
				oldSelected_iv.setAnimation(operatingAnim);
			}
		}
	}

	/**
	 * 控制插座
	 */
	private final class CtrlTouchListener implements View.OnTouchListener {

		/**
		 * Returning true on ACTION_DOWN is what lets this listener receive the ACTION_UP that
		 * sends the command; returning false on DOWN means the rest of that gesture is not
		 * delivered.
		 */
		public boolean onTouch(View view, MotionEvent event) {
			// A pending stopAnimMsg means a command is still in flight, so the press is refused.
			if (handler.hasMessages(stopAnimMsg)) {
				LogUtil.w(TAG, "控制动画还没有停止，不能控制插座");
				return false;
			}
			if (cPos==-1) {
				LogUtil.e(TAG, "没有插座");
				return false;
			}
			String currentUid = wifiApp.getCurrentUid();
			Outlet outlet = outletDao.queryOutletByUid(currentUid);
			LogUtil.d(TAG, "onTouch()-outlet=" + outlet);
			if(outlet == null) {
				LogUtil.e(TAG, "onTouch()-查询不到插座[" + currentUid + "]");
				return false;
			}
			int status = outlet.getStatus();
			int action = event.getAction();
			// The stored status picks the ring shown while pressed: circle_on for an outlet that
			// is on, circle_off for off or offline.
			if (action == MotionEvent.ACTION_DOWN) {
				if (status == 1) {
					ctrl_iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.on));
					anim_iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.circle_on));
					isOn = false;
				} else {
					anim_iv.setImageDrawable(context.getResources().getDrawable(
							R.drawable.circle_off));
					if (status == 2) {
						// 如果插座状态离线
						ctrl_iv.setImageDrawable(context.getResources().getDrawable(
								R.drawable.offline));
					} else {
						isOn = true;
						ctrl_iv.setImageDrawable(context.getResources().getDrawable(
								R.drawable.off));
					}
				}

				// 开启动画
				anim_iv.setAnimation(AnimationUtils.loadAnimation(context,
						R.anim.ctrl_rotate));
				anim_iv.setVisibility(View.VISIBLE);
				// A linear interpolator keeps the ring spinning at a constant speed.
				Animation contrlAnim = AnimationUtils.loadAnimation(context,
						R.anim.ctrl_rotate);
				contrlAnim.setInterpolator(new LinearInterpolator());
				anim_iv.startAnimation(contrlAnim);
				LogUtil.d(TAG, "开始动画");

				return true;
			} else if (action == MotionEvent.ACTION_UP) {
				if (null == currentUid) {
					return false;
				}

				wifiApp.setCurrentUid(currentUid);

				// The command asks for the opposite of the stored status: 1 sends 0, while 0 and
				// offline (2) both send 1.
				if (status == 1) {
					isOn = false;
					status = 0;
					LogUtil.d(TAG, "关[" + currentUid + "]");
				} else {
					isOn = true;
					status = 1;
					LogUtil.d(TAG, "开[" + currentUid + "]");
				}

				// Without a network the animation stops and the touch is consumed with a toast; no
				// command or timer is started.
				if (WifiUtil.checkNet(context) == -1) {
					stopCtrlAnim();
					LogUtil.e(context, R.string.net_not_connect);
					ToastUtil.showToast(context, R.string.net_not_connect);
					return true;
				}
				// Clears any earlier cycle's timers before a new one is started.
				handler.removeMessages(DC_RESEND_WHAT);
				handler.removeMessages(DC_TIMEOUT_WHAT);
				handler.removeMessages(stopAnimMsg);

				// 震动
				VibratorUtil vibratorUtil = new VibratorUtil();
				vibratorUtil.setVirbrator(context);

				// A reconnect is needed only for a mode 2 outlet whose entry in hasRtSockets_map
				// is 6; a missing map or entry counts as no reconnect.
				boolean isNeedCl = false;
				if (SocketModel.getModel(context, currentUid) == 2) {
					Map<String, Integer> hasRtSockets_map = wifiApp
							.getHasRtSockets_map();
					LogUtil.d(TAG, "有6的表示是没有登录成功。map=" + hasRtSockets_map);
					if (hasRtSockets_map != null
							&& hasRtSockets_map.containsKey(currentUid)) {
						int hasRsStatus = hasRtSockets_map.get(currentUid);

						// 6的表示是没有登录成功
						if (hasRsStatus == 6) {
							LogUtil.e(TAG, "[" + currentUid
									+ "]插座远程没有登录，需要先登录再控制");
							isNeedCl = true;
						}
					}
				}
				// Reconnects instead of sending only when the outlet is stored offline and remote
				// login has not succeeded. The resend after reconnect is triggered by the RECONNECT flag.
				if ((outlet.getStatus() == 2) && isNeedCl) {
					LogUtil.w(TAG, "插座离线，重新登录[" + currentUid + "]");
					List<Outlet> sockets = new ArrayList<Outlet>();
					sockets.add(outlet);
					reconnectAction.reconnect(sockets, Constant.deviceAction, 0);
				} else {
					LogUtil.d(TAG, "插座在线，发送控制指令");

					// Only this send path schedules stopAnimMsg. The reconnect path ends through
					// the RECONNECT broadcast or a later touch.
					handler.sendEmptyMessageDelayed(stopAnimMsg, stopAnimTime);

					LogUtil.w(TAG, "正在控制的插座：\n" +outlet);

					// Kept in the static field so that the handler's resend and a successful
					// reconnect can send the same command again. Resetting isSecondSendCtrlCmd
					// gives the new command its own reconnect attempt.
					currentCtrlCmd = CmdUtil.getCtrlOutletOnOffCmd(currentUid,
							status, wifiApp.getSessionId());
					isSecondSendCtrlCmd = false;

					String currentUdpIp = MinaService.outletUidToIpMap
							.get(currentUid);
					if (SocketModel.getModel(context, currentUid) == 2) {
						currentUdpIp = MinaService.tcpHost;
					}

					ctrlDevice(currentCtrlCmd, currentUdpIp, true);
				}
				return true;
			}
			return false;
		}

	}

	/**
	 * 控制设备
	 * @param cmd 控制指令
	 * @param udpIp 当前控制的插座的IP
	 * @param isFirst 是否第一次控制
	 */
	private void ctrlDevice(final byte[] cmd, final String udpIp, final boolean isFirst) {
		// Sends on a new thread. With isFirst set it also schedules the resend and timeout. For
		// mode 1 (UDP) these come at 800 and 1500 ms, otherwise at 2000 and 3500 ms. A mode 1
		// command with no reply is resent at 800 ms, triggers a reconnect at 1500 ms, and a
		// successful reconnect sends again with fresh timers.
		new Thread(){
			public void run() {
				handler.removeMessages(DC_RESEND_WHAT);
				// The mode is taken from the application's current uid, which the touch handler
				// has just set to the outlet being controlled.
				if (isFirst) {
					handler.removeMessages(DC_TIMEOUT_WHAT);
					int connectModel = SocketModel.getModel(context,wifiApp.getCurrentUid());
					handler.sendEmptyMessageDelayed(DC_RESEND_WHAT, (connectModel==1)?DC_UDP_TIME:DC_TCP_TIME);// 重发时间
					handler.sendEmptyMessageDelayed(DC_TIMEOUT_WHAT, (connectModel==1)?DC_UDP_TIMEOUT:DC_TCP_TIMEOUT);// 添加超时时间
				}
				// Same retry rule as the handler's resend: on a nonzero result, one more send
				// after 50 ms.
				int send_ret = MinaService.send(cmd,udpIp);
				if (send_ret != 0) { // 再发一次
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					MinaService.send(cmd,udpIp);
				}
			}
		}.start();
	}
	
	/**
	 * 局域网内广播查询指定插座信息
	 * 
	 * @param uid
	 *            -查询的插座
	 * @param isFirst
	 *            -是否是第一次发送
	 */
	@SuppressWarnings("unused")
	private int sendQueryAssignOutlet(String uid, boolean isFirst) {
		// Uses the qg resend and timeout codes, which handleMessage does not handle.
		handler.removeMessages(What.QG_RESEND_WHAT);
		if (isFirst) {
			handler.removeMessages(What.QG_TIMEOUT_WHAT);
			handler.sendEmptyMessageDelayed(
					What.QG_RESEND_WHAT, Constant.QUERYOUTLETTIME);
			handler.sendEmptyMessageDelayed(
					What.QG_TIMEOUT_WHAT, Constant.QUERYOUTLETTIMEOUT);// 添加超时时间
		}

		// Broadcasts the query on the local network and tries once more if the first attempt
		// returns nonzero. It returns 0 only when the last attempt succeeded.
		byte[] queryCmd = CmdUtil.getQueryAssignOutletCmd(uid);
		int result = MinaService.sendBroadcast(queryCmd);
		if (result != 0) {
			result = MinaService.sendBroadcast(queryCmd);
		}

		if (result == 0) {
			LogUtil.i(TAG, "qg()-发送qg指令成功");
		} else {
			LogUtil.i(TAG, "qg()-发送qg指令失败");
			handler.removeMessages(What.QA_RESEND_WHAT);
			handler.removeMessages(What.QA_TIMEOUT_WHAT);
		}

		return result;
	}

	/**
	 * Cancels every pending control, query and login timer and hides the ring. It is the common
	 * end of every control cycle, whether it succeeded, failed or was interrupted.
	 */
	private void stopCtrlAnim() {
		handler.removeMessages(stopAnimMsg);

		handler.removeMessages(DC_RESEND_WHAT);
		handler.removeMessages(DC_TIMEOUT_WHAT);

		handler.removeMessages(What.QA_RESEND_WHAT);
		handler.removeMessages(What.QA_TIMEOUT_WHAT);

		handler.removeMessages(What.CL_RESEND_WHAT);
		handler.removeMessages(What.CL_TIMEOUT_WHAT);

		// 先停止动画
		if (anim_iv != null) {
			anim_iv.clearAnimation();
			anim_iv.setAnimation(null);
			anim_iv.setVisibility(View.GONE);
			LogUtil.d("停止动画");
		}
	}

	/**
	 * Clearing the timers here keeps a delayed failure toast or resend from firing after this
	 * screen is left.
	 */
	protected void onPause() {
		super.onPause();
		stopCtrlAnim();
		LogUtil.d("onPause()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With exitTime at t, a press at t + 1500 finishes the screen and a press at t + 2500
		// shows the hint again and resets exitTime.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The first back press shows a hint and is consumed. A second press within 2000 ms
			// finishes the tab (in the tab host, with the tabs) and falls through to the default
			// handling.
			if (System.currentTimeMillis() - exitTime > 2000) {
				ToastUtil.showToast(this, R.string.exitToast);
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				LogUtil.d(TAG, "onKeyDown()");
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Besides the timers, quits the update thread's looper so that thread can end.
	 */
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "onDestroy()");
		if (handler != null) {
			handler.removeMessages(What.QA_RESEND_WHAT);
			handler.removeMessages(What.QA_TIMEOUT_WHAT);

			handler.removeMessages(DC_RESEND_WHAT);
			handler.removeMessages(DC_TIMEOUT_WHAT);
		}
		if (deviceReceiver != null) {
			BroadcastUtil.unregisterBroadcast(deviceReceiver, context);
			deviceReceiver = null;
		}
		if (updateLooper != null) {
			updateLooper.quit();
		}
	}

	/**
	 * Handles every broadcast on deviceAction; the flag extra picks the branch, and only the
	 * current outlet's replies change the control image.
	 */
	@SuppressWarnings("unused")
	private class DeviceReceiver extends BroadcastReceiver {
		/**
		 * flag 255 carries raw packets, LOGIN UI events, 2 parsed status results, RECONNECT
		 * reconnect results, and OFFLINE connection events.
		 */
		public void onReceive(Context context, Intent intent) {
			// Raw packets carry a two-letter type in bytes 4 and 5, a uid read by bytesToHexString
			// starting at byte 6, and a status byte at 22 (dc, sf) or 18 (dn).
			LogUtil.d(TAG, "接收到广播");
			if (handler == null) {
				LogUtil.e(TAG, "onReceive()-handler为空");
				return;
			}

			String currentUid = wifiApp.getCurrentUid();
			int flag = intent.getIntExtra("flag", -1);
			byte[] receData = intent.getByteArrayExtra("receData");
			if (flag == 255) {
				if (receData == null) {
					return;
				}
				if (currentUid == null) {
					return;
				}
				char headDC = (char) (receData[4] & 0xff);
				char tailDC = (char) (receData[5] & 0xff);

				if (headDC == 'd' && tailDC == 'c') {
					String rUid = StringUtil.bytesToHexString(receData, 6, 12)
							.trim();
					int status = receData[22] & 0xff;
					LogUtil.d(TAG, "[" + rUid + "]控制结果status=" + status);

					// A dc result counts only for the current outlet while DC_TIMEOUT_WHAT is
					// still pending, which limits it to the open control cycle; late or foreign
					// results are only logged.
					if (rUid.equals(currentUid)
							&& handler
									.hasMessages(DC_TIMEOUT_WHAT)) {
						handler.removeMessages(What.QA_RESEND_WHAT);
						handler.removeMessages(What.QA_TIMEOUT_WHAT);

						handler.removeMessages(What.CL_RESEND_WHAT);
						handler.removeMessages(What.CL_TIMEOUT_WHAT);
						handler.removeMessages(stopAnimMsg);

						// Status 0 shows nothing extra; stopCtrlAnim below ends the cycle for
						// every status.
						if (status == 0) { // 控制成功
						} else if (status == 1) { // 1表示控制失败
							LogUtil.e(TAG, "控制失败[" + currentUid + "]");
							ToastUtil.showToast(context, R.string.ctrl_fail);
						} else if (status == 8) { // 8表示插座为离线状态
							LogUtil.e(TAG, "[" + currentUid + "]插座为离线状态");
							ctrl_iv.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.offline));
							// 刷新
							ctrl_iv.invalidate();

							// Storing status 2 means the next touch on this outlet sees it as
							// offline.
							outletDao.updOutletStatus(rUid, 2);

							ToastUtil.showToast(context, R.string.offline);
						}

						stopCtrlAnim();
					} else {
						LogUtil.w(TAG, "过了控制超时时间["
								+ handler.hasMessages(DC_TIMEOUT_WHAT)
								+ "]或其它插座的控制结果。rUid=" + rUid
								+ ",currentUid=" + currentUid);
					}
				} else if (headDC == 's' && tailDC == 'f') {
					String rUid = StringUtil.bytesToHexString(receData, 6, 12)
							.trim();
					int status = receData[22] & 0xff;
					LogUtil.d(TAG, "[" + rUid + "]状态反馈status=" + status);

					// Unlike dc, a status feedback for the current outlet ends the cycle even if
					// no timeout is pending.
					if (rUid.equals(currentUid)) {
						handler.removeMessages(DC_RESEND_WHAT);
						handler.removeMessages(DC_TIMEOUT_WHAT);

						if (status == 0) {
							ctrl_iv.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.off));
						} else if (status == 1) {
							ctrl_iv.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.on));
						} else if (status == 2) {
							ctrl_iv.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.offline));
						}
						stopCtrlAnim();
					} else {
						LogUtil.w(TAG, "其它插座的状态反馈");
					}
				} else if (headDC == 'd' && tailDC == 'n') {
					String rUid = StringUtil.bytesToHexString(receData, 6, 12)
							.trim();
					int netStatus = receData[18] & 0xff;
					LogUtil.d(TAG, "设备网络状况接口,[" + rUid + "]网络状态："
							+ (netStatus) + "(1在线，0离线)");
					// An offline report only changes the image; the database and any running cycle
					// are left as they are.
					if (netStatus == 0
							&& rUid.equals(wifiApp.getCurrentUid())
							&& ctrl_iv != null) {
						ctrl_iv.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.offline));
					}
				}

			} else if (flag == Constant.LOGIN) { // UI数据改变
				int event = intent.getIntExtra("event", -1);
				// Event 1 starts a clock sync when checkNet returns 1.
				if (event == 1) { // 网络连接上，同步插座时钟
					// 准备同步时间
					LogUtil.d(TAG, "有插座且在线才判断是否需要时钟同步");
					if (WifiUtil.checkNet(context) == 1) {
						handler.sendEmptyMessage(What.CLOCK_SYNCHRONIZATION_WHAT);
						new SyncClockAction(DeviceActivity.this, Constant.DEVICEACTIVITY);
					}
				} else if (event == What.REFRESH) { // 刷新插座列表
					LogUtil.i(TAG, "onReceiver()-数据同步完成，刷新界面");

					// 修复进入页面第一次cUid可能为null
					if (cUid == null) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
					// 检验是否已经删除插座
					Outlet outlet = outletDao.queryOutletByUid(cUid);
					if (outlet == null) {
						LogUtil.d(TAG, "说明是已经删除该插座["+cUid+"]");
						cUid = null;
						cPos = 2;
					}
					setSocketList(cUid);
				}
			} else if (flag == 2) {
				final String sfUid = intent.getStringExtra("uid");
				final int status = intent.getIntExtra("status", -1);
				LogUtil.d(TAG, "onReceive()-接收到插座[" + sfUid + "]状态反馈["
						+ status + "]与控制结果");
				if (sfUid != null && status != -1) {
					LogUtil.d(TAG, "onReceive()-更新UI");

					// For the current outlet the control image is updated at once and the strip
					// icon is updated after a database lookup. Other outlets go through
					// refreshStatus.
					if (sfUid.equals(wifiApp.getCurrentUid())) { // 当前控制的插座
						handler.removeMessages(DC_RESEND_WHAT);
						handler.removeMessages(DC_TIMEOUT_WHAT);

						// The icon is taken at the current cPos before the background lookup, so a
						// selection change during the lookup does not redirect the update.
						final ImageView cIv = (ImageView) selectDevice_ll.getChildAt(cPos);

						if (status == 0) {
							ctrl_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.off));
						} else if (status == 1) {
							ctrl_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.on));
						} else if (status == 2) { // 如果是离线状态的是时候
							ctrl_iv.setImageDrawable(context.getResources().getDrawable(R.drawable.offline));
						}

						// The database is read off the main thread, and the result goes back
						// through View.post because only the UI thread may change the icon.
						new Thread() {
							public void run() {
								Outlet tempInlet = outletDao
										.queryOutletByUid(sfUid);
								if (tempInlet != null && handler != null) {
									final int picId = SocketUtil
											.getPicIdByOperatetype(
													tempInlet.getOperateType(),
													status, true);
									if (cIv != null) {
										cIv.post(new Runnable() {
											public void run() {
												cIv.setImageResource(picId);
											}
										});
									}
								}
							}
						}.start();

						stopCtrlAnim();
					} else { // 非当前控制的插座
						if (handler != null) {
							handler.post(new Runnable() {
								@SuppressWarnings("static-access")
								public void run() {
									try {
										// Outlets other than the current one are refreshed on the
										// main thread, which owns the views and refreshStatus's
										// fields; refreshStatus posts its view change to the
										// handler.
										refreshStatus(sfUid, status);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				} else {
					LogUtil.w(TAG, "onReceive()-没有更新UI");
				}
			} else if (flag == Constant.RECONNECT) { // 接收到重连结果
				int event = intent.getIntExtra("event", -1);
				LogUtil.i(TAG, "receive()-返回重连结果event=" + event);
				// On RECONNECT_SUCCESS the saved command is sent again as a first send,
				// which restarts its timers; the flag stays, so its next timeout gives up. Every
				// other event ends the control with a toast.
				if (event == Constant.RECONNECT_SUCCESS
						&& currentCtrlCmd != null) {
					LogUtil.d(TAG, "receive()-重新发送控制请求");
					String currentUdpIp = MinaService.outletUidToIpMap
							.get(wifiApp.getCurrentUid());
					if (SocketModel.getModel(context, wifiApp.getCurrentUid()) == 2) {
						currentUdpIp = MinaService.tcpHost;
					}

					ctrlDevice(currentCtrlCmd, currentUdpIp, true);
				} else {
					if (event == Constant.RECONNECT_FAIL) {
						ToastUtil.showToast(context, R.string.ctrl_fail);
					} else if (event == Constant.RECONNECT_OFFLINE) {
						ToastUtil.showToast(context, R.string.offline);
					} else {
						ToastUtil.showToast(context, R.string.ctrl_fail);
					}
					stopCtrlAnim();
				}
			} else if (flag == Constant.OFFLINE) {
				int connectOperateType = intent.getIntExtra("event", -1);
				// Only event 0 for the current outlet changes the image, to offline.
				if (connectOperateType == 0
						&& wifiApp.getCurrentUid().equals(
								intent.getStringExtra("uid"))) {
					if (ctrl_iv != null) {
						ctrl_iv.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.offline));
					}
				}
			}
		}
	}

	/**
	 * Set by refreshStatus on the main thread, which starts both afresh on each call; the runnable
	 * it posts takes their values with it.
	 */
	private int refreshPicId = -1;
	private ImageView refreshIv = null;

	/**
	 * 刷新非当前插座的图标状态
	 * @param sfUid
	 * @param status
	 * @throws Exception 
	 */
	private void refreshStatus(final String sfUid, final int status) throws Exception {
		// Only the two icons on each side of cPos are searched, each matched by its exact
		// uid|index tag. An outlet further away is not redrawn here, and setSocketList shows its
		// status on the next rebuild.
		if (selectDevice_ll == null) {
			return;
		}
		LogUtil.d(TAG, "refreshStatus()-cPos=" + cPos + ",cUid["+cUid+"],sfUid["+sfUid+"]");
		refreshIv = null;
		refreshPicId = -1;
		int selectDevice_llCount = selectDevice_ll.getChildCount();
		// Requires that the strip has more children than cPos before the four neighbours are read.
		if (selectDevice_llCount > cPos) {
			ImageView iv0 = (ImageView) selectDevice_ll.getChildAt(cPos - 2);
			ImageView iv1 = (ImageView) selectDevice_ll.getChildAt(cPos - 1);
			ImageView iv3 = (ImageView) selectDevice_ll.getChildAt(cPos + 1);
			ImageView iv4 = (ImageView) selectDevice_ll.getChildAt(cPos + 2);
			LogUtil.d(TAG, "refreshStatus()-iv0.getTag()="+iv0.getTag() + ",iv1.getTag()=" + iv1.getTag() + ",iv3.getTag()=" + iv3.getTag() + ",iv4.getTag()=" + iv4.getTag());
			// With cPos 4, an outlet at child 6 matches iv4 through the tag uid|6.
			if (iv0.getTag() != null && iv0.getTag().equals(sfUid + "|" + (cPos - 2))) {
				refreshIv = iv0;
				LogUtil.i(TAG, "refreshStatus()-iv0");
			} else if (iv1.getTag() != null && iv1.getTag().equals(sfUid + "|" + (cPos - 1))) {
				refreshIv = iv1;
				LogUtil.i(TAG, "refreshStatus()-i1");
			} else if (iv3.getTag() != null && iv3.getTag().equals(sfUid + "|" + (cPos + 1))) {
				refreshIv = iv3;
				LogUtil.i(TAG, "refreshStatus()-iv3");
			} else if (iv4.getTag() != null && iv4.getTag().equals(sfUid + "|" + (cPos + 2))) {
				refreshIv = iv4;
				LogUtil.i(TAG, "refreshStatus()-iv4");
			}
			if (refreshIv != null) {
				Outlet outlet = outletDao.queryOutletByUid(sfUid);
				if (outlet != null) {
					int type = outlet.getOperateType();
					LogUtil.d(TAG, "refreshStatus()-type[" + type
							+ "]0：灯光 1：风扇 2：空调 3：开关 4：插座");
					// Types 0 to 5 each have an off, on and offline small icon. Any other type or
					// status leaves refreshPicId at -1, and then nothing is posted.
					switch (type) {
					case 0: // 灯光
						if (status == 0) {
							refreshPicId = R.drawable.off_blub_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.on_blub_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.offline_blub_s;
						}
						break;
					case 1: // 风扇
						if (status == 0) {
							refreshPicId = R.drawable.off_fan_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.on_fan_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.offline_fan_s;
						}
						break;
					case 2: // 空调
						if (status == 0) {
							refreshPicId = R.drawable.off_air_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.on_air_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.offline_air_s;
						}
						break;
					case 3: // 开关
						if (status == 0) {
							refreshPicId = R.drawable.off_switch_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.on_switch_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.offline_switch_s;
						}
						break;
					case 4: // 插座
						if (status == 0) {
							refreshPicId = R.drawable.off_socket_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.on_socket_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.offline_socket_s;
						}
						break;
					case 5: // 欧标插座
						if (status == 0) {
							refreshPicId = R.drawable.european_standard_socket_off_s;
						} else if (status == 1) {
							refreshPicId = R.drawable.european_standard_socket_on_s;
						} else if (status == 2) {
							refreshPicId = R.drawable.european_standard_socket_offline_s;
						}
						break;
					default:
						break;
					}
					LogUtil.d(
							TAG,
							"refreshStatus()-handler=" + handler
									+ ",refreshPicId=" + refreshPicId);
					if (handler != null && refreshPicId != -1) {
						final ImageView iv = refreshIv;
						final int picId = refreshPicId;
						handler.post(new Runnable() {
							public void run() {
								if (iv != null) {
									iv.setImageResource(picId);
								}
							}
						});
					}
				} else {
					LogUtil.e(TAG, "refreshStatus()-获取插座[" + sfUid + "]");
				}
			} else {
				LogUtil.e(TAG, "refreshStatus()-获取不到图片控件");
			}
		}
	}

	/**
	 * 获取新的插座图标
	 * 
	 * @param operatetype
	 * @param l
	 * @param tag
	 * @param status
	 * @param isSelected
	 * @return
	 */
	private View getImageView(int operatetype, SelectOutletListener l,
			String tag, int status, boolean isSelected) {
		// 插座图标
		ImageView iv = new ImageView(getApplicationContext());
		// Every icon, spacer or outlet, gets the same DEVICE_WIDTH_L by DEVICE_HEIGHT_L size; this
		// keeps the scroll arithmetic of whole icon widths correct.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				DEVICE_WIDTH_L, DEVICE_HEIGHT_L);

		iv.setLayoutParams(layoutParams);
		// Type -1 with no listener makes an invisible spacer that keeps its space but has no tag
		// or click handling.
		if (-1 == operatetype && l == null) {
			iv.setVisibility(View.INVISIBLE);
		} else {
			iv.setOnClickListener(l);
			iv.setBackgroundDrawable(null);
			iv.setImageResource(SocketUtil.getPicIdByOperatetype(operatetype,
					status, isSelected));
			iv.setTag(tag);
		}
		// The selected icon becomes oldSelected_iv, so the next selection change knows which icon
		// to redraw as unselected.
		if (isSelected) {
			oldSelected_iv = iv;
		}
		return iv;
	}
	
	/**
	 * 使用登陆指令
	 * 
	 * @param uid
	 * @param passWord
	 * @param isLocal
	 *            -是否是局域网中
	 * @param isFirst
	 *            -是否是第一次使用该指令
	 * @return
	 */
	private int login(String uid, String passWord, boolean isLocal,
			boolean isFirst) {
		// Same pattern as ctrlDevice but run on the calling thread, with the cl resend and timeout
		// codes. It returns the result of the last send attempt, 0 on success.
		handler.removeMessages(What.CL_RESEND_WHAT);

		if (isFirst) {
			handler.removeMessages(What.CL_TIMEOUT_WHAT);

			// Login uses the cl resend and timeout codes, sent at 1500/2500 ms on the local
			// network and 3000/5000 ms remotely.
			handler.sendEmptyMessageDelayed(What.CL_RESEND_WHAT,
					isLocal ? DelayTime.RESEND_UDP_TIME
							: DelayTime.RESEND_TCP_TIME);
			handler.sendEmptyMessageDelayed(What.CL_TIMEOUT_WHAT,
					isLocal ? DelayTime.TIMEOUT_UDP_TIME
							: DelayTime.TIMEOUT_TCP_TIME);
		}

		byte[] loginCmd;
		String ip;
		// On the local network the UDP login command goes to the outlet's mapped address;
		// otherwise the TCP login command goes to the shared TCP host.
		if (isLocal) {
			loginCmd = CmdUtil.getUdpLoginCmd(uid, passWord);
			ip = MinaService.outletUidToIpMap.get(uid);
		} else {
			loginCmd = CmdUtil.getTcpLoginCmd(uid, passWord);
			ip = MinaService.tcpHost;
		}

		int send_ret = MinaService.send(loginCmd, ip);
		if (send_ret != 0) { // 再发一次
			send_ret = MinaService.send(loginCmd, ip);
		}

		if (send_ret != 0) {
			LogUtil.e(TAG, "发送登录[" + uid + "]插座指令失败");
		} else {
			LogUtil.i(TAG, "发送登录[" + uid + "]插座指令成功");
		}
		return send_ret;
	}
	
	/** The update thread's looper, quit at destroy so that the thread ends with the screen. */
	private volatile Looper updateLooper;

	/**
	 * Started once from onCreate. It checks the version and, if checkVersion returns true, runs
	 * checkVersionUpdae.
	 */
	public class UpdateThread extends Thread {
		public void run() {
			// prepare gives this thread a message queue for any Handler created during the update
			// check. loop then keeps the thread alive to process it until onDestroy quits it.
			Looper.prepare();
			updateLooper = Looper.myLooper();
			try {
				Log.d("DEBUG", "检查更新的线程");
				UpdateApkManager updateApkManager = new UpdateApkManager(DeviceActivity.this);
				if (updateApkManager.checkVersion()) {
					updateApkManager.checkVersionUpdae();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is reached even after an exception in the check, so the thread keeps waiting on
			// its queue until onDestroy quits updateLooper.
			Looper.loop();
		}
	}
}
