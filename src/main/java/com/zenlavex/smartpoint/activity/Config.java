/*
 * Runs the Wi-Fi setup screen for smart outlets: it reads the network SSID and password,
 * broadcasts them through FirstTimeConfig, and then searches for outlets. startConfig checks the
 * network and input, opens a countdown popup, starts transmitting and schedules countdown ticks on
 * the handler. onFirstTimeConfigEvent turns library results into handler messages. The handler
 * stops transmission and the countdown, and on success or when the countdown ends it starts a
 * Search; find starts a Search directly. One popupWindow field, one search field and the static
 * actionFlag are shared by every path, and MoreReceiver reacts to Search's "no outlet found"
 * broadcast according to actionFlag.
 */
package com.zenlavex.smartpoint.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.lsd.smartconfig.lib.ConfigStatus;
import com.lsd.smartconfig.lib.SmartConfigActivity;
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
 * 智能配置模块 <br/>
 */
public class Config extends SmartConfigActivity implements FirstTimeConfigListener {

    /**
     * 日志标签
     */
    private static final String TAG = Config.class.getSimpleName();

    /**************************************************************************
     * 变量
     **************************************************************************/

    private static byte viewFlag = 0;// 当前实时界面flag
    /**
     * Mode marker shared across the class: startConfig sets 1 and find or findConfirm set 2. It is
     * passed to each new Search, and MoreReceiver reads it to decide between closing the popup and
     * offering a retry.
     */
    private static int actionFlag = 1;// 对应popup类型

    private LayoutInflater inflater;// 布局加载
    /**
     * Holds whichever popup was opened last (config progress, find, or guide). Each opener
     * replaces the reference, so the handler, receiver and closePopup always act on the most
     * recent one.
     */
    private PopupWindow popupWindow;
    private WifiOutletApplication wifiOutletApp;
    /**
     * Stays null until the first start command, and each start replaces it. A stop call before any
     * start therefore hits a null reference; every caller wraps the stop call in a try/catch that
     * swallows the resulting exception.
     */
    private FirstTimeConfig firstConfig = null;// TI智能配置核心类
    private Context context;
    private MoreReceiver moreReceiver;
    private EditText ssid_et;
    private EditText wifiPwd_et;
    // 智能配置进度
    private RoundProgressBar configProgress;
    private TextView persent_tv;
    private TextView aboutConfig_tv;// 配置中或配置结果描述文本
    /**
     * Filled with the trimmed SSID by checkInput; getFirstTimeConfigInstance reads it, so
     * checkInput must run before a start command.
     */
    private String ssid;
    private String pwd;
    /**
     * At most one Search is kept: every starter stops it, unregisters its receiver and drops it
     * before creating the next one.
     */
    private Search search;
    // 查询所有插座
    private ImageView find_iv;
    private TextView aboutFind;// 相关描述
    private Button del_yes_btn;


    /**************************************************************************
     * 参数
     **************************************************************************/

    // 配置超时时间
    private final int progressTimeMax = 6000;
    // 多久减一次进度
    private final int addProgressUnitTime = 60;
    // 一次减少的进度值
    private int addProgressUnitValue = 6;
    // 当前进度值
    private int progressCurrentValue = progressTimeMax;
    /**
     * What-code for countdown ticks. It shares the handler's switch with the Constant connection
     * codes and NET_NOT_CONNECTED, so it must stay distinct from them.
     */
    private final int addProgressMsg = 251;

    private static final int NET_NOT_CONNECTED = 0x00FA;

    /**************************************************************************
     * handler
     **************************************************************************/
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handler == null) {
                return;
            }
            switch (msg.what) {
                // Reached 2 s after the last success event, because onFirstTimeConfigEvent keeps
                // only one delayed copy of this message.
                case Constant.CONNECTION_SUCCESS:
                    // 配置成功提示
                    if (aboutConfig_tv != null) {
                        // The tag is set to 0 when startConfig builds the popup and to 1 on the
                        // first success. A later success for the same popup only logs and returns
                        // before any Search starts. The cast needs a tag to be set, which only
                        // startConfig does.
                        int isAlreadySetConfig = (Integer) aboutConfig_tv.getTag();
                        if (isAlreadySetConfig == 1) {
                            LogUtil.e(TAG, "已经有插座配置成功，正在数据同步");
                            return;
                        }
                        aboutConfig_tv.setText(R.string.connect_success);
                        aboutConfig_tv.setTag(1);
                    } else {
                        LogUtil.e(TAG, "handleMessage()-配置成功，但aboutConfig_tv为空");
                        ToastUtil.showToast(context, R.string.sysCrash);
                    }
                    // Success ends both the countdown and the broadcast before outlet discovery
                    // begins.
                    try {
                        // 停止进度调度
                        handler.removeMessages(addProgressMsg);
                        sendSmartConfigCmd(false);
                    } catch (Exception e) {
                    }
                    LogUtil.i("智能配置插座成功");

                    // 更新flag
                    actionFlag = 1;
                    // 查询所有插座
                    if (search != null) {
                        search.stop();
                        search.unReceiver();
                        search = null;
                    }
                    // The new Search receives the config popup and mode 1. If it finds nothing,
                    // MoreReceiver closes this popup.
                    search = new Search(Config.this, popupWindow, actionFlag);
                    search.start();

                    break;
                // Failure and timeout stop the countdown and transmission but start no Search, so
                // the popup stays open showing the error text until the user dismisses it.
                case Constant.CONNECTION_FAILURE:
                    if (aboutConfig_tv != null) {
                        aboutConfig_tv.setText(R.string.connect_fail);
                    }
                    try {
                        // 停止进度调度
                        handler.removeMessages(addProgressMsg);
                        sendSmartConfigCmd(false);
                    } catch (Exception e) {
                    }

                    ToastUtil.showToast(context, R.string.connect_fail);
                    LogUtil.e(context, R.string.connect_fail);
                    break;
                case Constant.CONNECTION_TIMEOUT:
                    if (aboutConfig_tv != null) {
                        aboutConfig_tv.setText(R.string.connect_timeout);
                    }
                    try {
                        // 停止进度调度
                        handler.removeMessages(addProgressMsg);
                        sendSmartConfigCmd(false);
                    } catch (Exception e) {
                    }
                    ToastUtil.showToast(context, R.string.connect_timeout);
                    LogUtil.e(TAG, StringUtil.getStringByStringId(Config.this, R.string.connect_timeout));
                    break;
                case addProgressMsg:
                    // Ticks advance only while the popup is showing. If it is gone, the chain
                    // stops because no next tick is queued.
                    if (popupWindow != null) {
                        if (popupWindow.isShowing()) {
                            // The comparison reads the bar, not progressCurrentValue. The two stay
                            // equal because each tick writes one into the other, and 6000 is a
                            // multiple of 6, so the count lands exactly on 0.
                            if (configProgress.getProgress() > 0) {
                                // Progress counts down from progressTimeMax. With a max of 6000, a
                                // step of 6 and a tick of 60 ms, it takes 1000 ticks, about 60 s,
                                // to reach 0. The label shows value/100, so 6000 reads "60s" and
                                // 3000 reads "30s".
                                progressCurrentValue = progressCurrentValue - addProgressUnitValue;
                                configProgress.setProgress(progressCurrentValue);
                                persent_tv.setText(String.valueOf(progressCurrentValue / 100) + "s");
                                // Removing before re-posting keeps a single tick in the queue,
                                // even if another path has already posted one.
                                handler.removeMessages(addProgressMsg);
                                handler.sendEmptyMessageDelayed(addProgressMsg, addProgressUnitTime);
                            } else {
                                // The countdown running out is treated like a finished broadcast:
                                // transmission stops and the search for outlets starts anyway,
                                // using the current actionFlag.
                                LogUtil.d(TAG, "配置时间到，停止发送数据并搜索插座");
                                configProgress.setProgress(0);
                                persent_tv.setText("0s");
                                try {
                                    sendSmartConfigCmd(false);
                                } catch (Exception e) {
                                }
                                // 查询所有插座
                                aboutConfig_tv.setText(R.string.lookingForAllSockets);

                                if (search != null) {
                                    search.stop();
                                    search.unReceiver();
                                    search = null;
                                }
                                search = new Search(Config.this, popupWindow, actionFlag);
                                search.start();

                            }
                        }
                    }
                    break;
                case NET_NOT_CONNECTED:
                    // Closing the popup also fires its dismiss listener, so any config or search
                    // session tied to it stops as well.
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(context, R.string.net_not_connect);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen as the current activity with the application. onResume repeats
        // this so the value is right again after another screen took over.
        wifiOutletApp = WifiOutletApplication.getInstance();
        wifiOutletApp.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);

        context = this;
        // 先注销已注册的广播接收器
        if (moreReceiver != null) {
            BroadcastUtil.unregisterBroadcast(moreReceiver, context);
            moreReceiver = null;
        }

        moreReceiver = new MoreReceiver();
        // The receiver listens on Constant.config_action. It is unregistered in onDestroy, which
        // back() also calls.
        BroadcastUtil.recBroadcast(moreReceiver, context, Constant.config_action);

        inflater = LayoutInflater.from(this);

        // initInput looks up the SSID, password and checkbox views with findViewById, so it runs
        // after super.onCreate.
        initInput();

        // viewFlag is static, so it keeps its value across instances. It is reset here, and the
        // MINA broadcast branch acts only when it equals 1.
        viewFlag = 0;

        LogUtil.d(TAG, "onCreate()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        wifiOutletApp.setCurrentActivityFlag(Constant.SMARTCONFIGACTIVITY);
    }

    /**
     * 智能配置中点击'开始配置'按钮事件
     *
     * @param v
     */
    public void startConfig(View v) {
        // Resetting the mode and the step size here lets every new configuration run count down
        // from scratch at 6 units per tick.
        actionFlag = 1;
        addProgressUnitValue = 6;
        wifiOutletApp.setCurrentAciton(1);

        // checkNet returns -1 when there is no network and 2 for a non-Wi-Fi connection. Any other
        // value falls through to the input check, unlike find, which requires exactly 1.
        int netFlag = WifiUtil.checkNet(this);
        // 检查网络
        if (netFlag == -1) {
            ToastUtil.showToast(context, R.string.net_not_connect);
            LogUtil.e(TAG, context.getResources().getString(R.string.net_not_connect));
        }
        // 检查是否为wifi连接
        else if (netFlag == 2) {
            ToastUtil.showToast(context, R.string.not_wifi);
            LogUtil.e(TAG, context.getResources().getString(R.string.not_wifi));
        }
        // 检查输入值
        else {
            if (checkInput()) {
                View view = null;
                // Any popup already showing is dismissed first. Its dismiss listener stops an
                // earlier transmission, countdown or search before the new run starts.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // 开启震动
                new VibratorUtil().setVirbrator(context);
                view = inflater.inflate(R.layout.config_progress_popup, null);

                // 动态设置进度条及背景宽高
                ImageView progressBg_iv = (ImageView) view.findViewById(R.id.progressBg_iv);
                RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) progressBg_iv.getLayoutParams();
                int[] temp = PhoneUtil.getScreenPixels(this);
                // 背景
                int r = temp[1] * 274 / 1136;
                bgParams.width = r;
                bgParams.height = r;
                progressBg_iv.setLayoutParams(bgParams);
                // 进度条
                RoundProgressBar.secondColor = 255;
                configProgress = null;
                configProgress = (RoundProgressBar) view.findViewById(R.id.configProgress);
                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) configProgress.getLayoutParams();
                int dx = temp[1] * 25 * 2 / 1136;
                progressParams.width = r - dx;
                progressParams.height = r - dx;
                configProgress.setMax(progressTimeMax);
                configProgress.setmPaintWidth(temp[1] * 31 / 1136);
                configProgress.setLayoutParams(progressParams);

                // The bar starts full at 6000 and is drawn down by the ticks. The label reads "0s"
                // until the first tick, 60 ms later, shows 5994/100 = "59s".
                configProgress.setProgress(progressTimeMax);
                configProgress.setSecondaryProgress(0);
                // 其他
                persent_tv = null;
                persent_tv = (TextView) view.findViewById(R.id.persent_tv);
                persent_tv.setText("0s");

                aboutConfig_tv = (TextView) view.findViewById(R.id.aboutConfig_tv);
                // 智能配置中，请等待
                aboutConfig_tv.setText(R.string.configAbout);
                // Resets the one-success guard read by the success message.
                aboutConfig_tv.setTag(0);

                popupWindow = null;
                popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
                PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                // Every way of closing this popup (back key, closePopup, disPopup, or a new popup
                // replacing it) ends the session: ticks are removed, transmission stops and the
                // search is stopped.
                popupWindow.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        try {
                            // 停止进度调度
                            handler.removeMessages(addProgressMsg);
                            sendSmartConfigCmd(false);
                            if (search != null) {
                                search.stop();
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                // 开始配置
                try {
                    // Transmission starts before the first tick is queued. If building
                    // FirstTimeConfig fails, firstConfig is null, transmitSettings throws, and the
                    // catch removes ticks, closes the popup and shows the failure toast.
                    sendSmartConfigCmd(true);
                    // Restored here so a second run in the same activity starts from 6000 rather
                    // than from where the last countdown stopped.
                    progressCurrentValue = progressTimeMax;
                    handler.removeMessages(addProgressMsg);
                    handler.sendEmptyMessageDelayed(addProgressMsg, addProgressUnitTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.removeMessages(addProgressMsg);
                    PopupWindowUtil.disPopup(popupWindow);
                    ToastUtil.showToast(context, R.string.connect_fail);
                }

            }
        }
    }

    /**
     * 查询所有插座
     *
     * @param v
     */
    public void find(View v) {
        // 首先判断网络连接状态
        int netFlag = WifiUtil.checkNet(context);
        // Search needs a Wi-Fi connection, so no network and non-Wi-Fi connections both show the
        // not_wifi toast.
        if (netFlag != 1) {
            LogUtil.e(TAG, "无网络或不是WIFI连接");
            ToastUtil.showToast(context, R.string.not_wifi);
            return;
        }else {
            actionFlag = 2;
            wifiOutletApp.setCurrentAciton(2);
            // A tap while any popup is showing only dismisses it and starts nothing, which makes
            // the find button act as a toggle.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {

                // 开启震动
                new VibratorUtil().setVirbrator(context);
                View view = null;

                view = inflater.inflate(R.layout.find_popup, null);

                if (aboutFind != null) {
                    aboutFind.destroyDrawingCache();
                }
                aboutFind = (TextView) view.findViewById(R.id.aboutFind);
                aboutFind.setText(R.string.lookingForAllSockets);
                del_yes_btn = (Button) view.findViewById(R.id.del_yes_btn);
                del_yes_btn.setText(R.string.confirm);
                // The button stays hidden while searching. MoreReceiver reveals it as a retry
                // button if the search finds nothing.
                del_yes_btn.setVisibility(View.INVISIBLE);

                find_iv = (ImageView) view.findViewById(R.id.find_iv);
                // 加载动画
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.find_rotate);
                LinearInterpolator lin = new LinearInterpolator();
                animation.setInterpolator(lin);
                find_iv.setAnimation(animation);

                popupWindow = null;
                popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                // The dismiss listener removes queued qa, cl and rt search messages from this
                // handler, and it stops the animation and the Search.
                popupWindow.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // 移除查询相关的消息
                        handler.removeMessages(What.QA_TIMEOUT_WHAT);
                        handler.removeMessages(What.QA_TIMEOUT_WHAT);
                        handler.removeMessages(What.CL_RESEND_WHAT);
                        handler.removeMessages(What.CL_TIMEOUT_WHAT);
                        handler.removeMessages(What.RT_TIMEOUT_WHAT);

                        // 停止动画
                        find_iv.clearAnimation();
                        find_iv.setAnimation(null);

                        if (search != null) {
                            search.stop();
                        }

                    }
                });
                // The Search gets the find popup and mode 2, so a failed search turns this popup
                // into the retry state instead of closing it.
                if (search != null) {
                    search.stop();
                    search.unReceiver();
                    search = null;
                }
                search = new Search(this, popupWindow, actionFlag);
                search.start();
            }
        }
    }

    /**
     * 1.查询不到插座时，关闭该弹出框
     * 2.插座查询完成后，点击[完成]响应
     * 3.查询不到插座时，点击[再次查询]
     *
     * @param v
     */
    public void findConfirm(View v) {
        // The label text serves as state: MoreReceiver sets it to findAgain after a failed find,
        // and only then does this button retry. Otherwise it just closes the popup.
        if (aboutFind != null && aboutFind.getText().toString().trim().equals(context.getResources().getString(R.string.findAgain))) {
            //首先判断网络连接状态
            if (WifiUtil.checkNet(context) != 1) {
                LogUtil.e(TAG, "findConfirm()-无网络或不是WIFI连接");
                ToastUtil.showToast(context, R.string.not_wifi);
                return;
            }
            LogUtil.d("再次发送查询所有插座指令");
            //开启震动
            new VibratorUtil().setVirbrator(context);

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.find_rotate);
            LinearInterpolator lin = new LinearInterpolator();
            animation.setInterpolator(lin);
            // The rotation was cleared when the search failed, so it is loaded again before the
            // retry.
            find_iv.setAnimation(animation);

            // The retry reuses the existing find popup; only the Search object is replaced.
            actionFlag = 2;
            if (search != null) {
                search.stop();
                search.unReceiver();
                search = null;
            }
            search = new Search(this, popupWindow, actionFlag);
            search.start();
        } else {
            // The confirm path relies on aboutFind being set, which find does before this button
            // can be shown.
            LogUtil.d("aboutFind=" + aboutFind + ",text=" + aboutFind.getText().toString());
            PopupWindowUtil.disPopup(popupWindow);
        }
    }

    /**
     * 显示快速安装或快速查找的步骤指引
     *
     * @param v
     */
    public void showGuide(View v) {
        View view = null;
        // The setup guide is chosen only for the q_setup_ib button; any other caller gets the
        // search guide.
        if (v.getId() == R.id.q_setup_ib) {
            view = inflater.inflate(R.layout.q_setup_popup, null);
        } else {
            view = inflater.inflate(R.layout.q_search_popup, null);
        }

        // The guide popup gets no dismiss listener, so closing it stops nothing.
        popupWindow = null;
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        PopupWindowUtil.initPopup(popupWindow, context.getResources().getDrawable(R.drawable.black_bg));
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

    }

    /**
     * 智能配置回调结果
     */
    @Override
    public void onFirstTimeConfigEvent(FtcEvent ftcEvent, Exception exception) {
        LogUtil.d(TAG, "onFirstTimeConfigEvent(),arg0=" + ftcEvent);
        // exception is often null. Calling printStackTrace on it then throws NullPointerException,
        // which the empty catch swallows before the switch runs.
        try {
            exception.printStackTrace();
        } catch (Exception e) {

        }
        switch (ftcEvent) {
            case FTC_SUCCESS:
                // Repeated success events within 2 s collapse into one delayed success message. The
                // Search therefore starts once, 2 s after the last event.
                handler.removeMessages(Constant.CONNECTION_SUCCESS);
                handler.sendEmptyMessageDelayed(Constant.CONNECTION_SUCCESS, 2000);
                LogUtil.e(TAG, "onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_success));
                break;
            case FTC_ERROR:
                // Failure and timeout are posted at once, with no collapsing, so each event
                // produces its own toast.
                handler.sendEmptyMessage(Constant.CONNECTION_FAILURE);
                LogUtil.e(TAG, "onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_fail));
                break;
            case FTC_TIMEOUT:
                handler.sendEmptyMessage(Constant.CONNECTION_TIMEOUT);
                LogUtil.e(TAG, "onFirstTimeConfigEvent()-" + StringUtil.getStringByStringId(context, R.string.connect_timeout));
                break;

            default:
                LogUtil.d(TAG, "其它返回：" + ftcEvent);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!CCX300Utils.isScreenXLarge(getApplicationContext())) {
        }
    }

    /**
     * 关闭当前界面
     *
     * @param v
     */
    public void back(View v) {
        // onDestroy is called directly so the receiver and Search are released at once, and then
        // finish closes the screen.
        onDestroy();
        finish();
        System.gc();
    }

    /**
     * 关闭当前popup
     *
     * @param v
     */
    public void closePopup(View v) {
        // disPopup on the current popup fires that popup's dismiss listener, which ends the config
        // or search session tied to it.
        PopupWindowUtil.disPopup(popupWindow);
    }

    /**************************************************************************
     * private method
     **************************************************************************/

    /**
     * 初始化输入框Ssid和密码
     */
    private void initInput() {
        // 自动获取 wifi ssid
        ssid_et = (EditText) findViewById(R.id.ssid_et);
        wifiPwd_et = (EditText) findViewById(R.id.pwd_et);
        wifiPwd_et.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 关闭软键盘
                InputUtil.hideInput(Config.this);
                // 响应事件处理
                return true;
            }
        });
        // getWiFiManagerInstance builds a new WifiUtil on each call. When an SSID is available,
        // the field is filled and locked; otherwise the user types it.
        if (getWiFiManagerInstance().getCurrentSSID() != null && getWiFiManagerInstance().getCurrentSSID().length() > 0) {
            ssid_et.setText(getWiFiManagerInstance().getCurrentSSID());
            ssid_et.setEnabled(false);
            ssid_et.setFocusable(false);
            ssid_et.setFocusableInTouchMode(false);
        }
        // 自动获取存储的wifi密码
        if (Constant.isSaveWifoPwd) {
            String pwd = WifiUtil.getWiFiPassword(context);
            if (pwd != null && pwd.length() > 0) {
                wifiPwd_et.setText(pwd);
                wifiPwd_et.setSelection(pwd.length());
            }
        }
        // 控制密码是否显示
        CheckBox showPwd_cb = (CheckBox) findViewById(R.id.showPwd_cb);
        showPwd_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switching the input type keeps the text but not the cursor, so the next line
                    // moves the cursor to the trimmed length. For "ab  ", that puts it at 2.
                    wifiPwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    wifiPwd_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                wifiPwd_et.setSelection(wifiPwd_et.getText().toString().trim().length());
            }
        });
        System.out.println("5555555555555555");
    }

    /**
     * 获取最新smartconfigapi实例
     *
     * @param apiListener
     * @return
     * @throws Exception
     */
    private FirstTimeConfig getFirstTimeConfigInstance(FirstTimeConfigListener apiListener) throws Exception {
        // The gateway address is read fresh for each start, so it reflects the network connected
        // when the user taps start.
        String ip = getWiFiManagerInstance().getGatewayIpAddress();
        try {
            // The password is taken as typed, with no trim, unlike the SSID, which checkInput
            // trims.
            pwd = wifiPwd_et.getText().toString();
            // 保存WiFi密码
            if (Constant.isSaveWifoPwd) {
                try {
                    WifiUtil.saveWiFiPassword(context, pwd);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果没输入密码则赋空值
        if (pwd == null) {
            LogUtil.e(TAG, "没有输入Wifi密码");
            pwd = "";
        }

        LogUtil.d(TAG, "getFirstTimeConfigInstance()-ssid=" + ssid + ",Wifi的ip=" + ip);
        // Uses the ssid field left by checkInput, so calling this without checkInput first would
        // pass a stale or null SSID.
        return new FirstTimeConfig(apiListener, pwd, null, ip, ssid, "CC3000");
    }

    /**
     * 创建WiFi工具类实例
     *
     * @return
     */
    private WifiUtil getWiFiManagerInstance() {
        return new WifiUtil(context);
    }

    /**
     * 检查ssid是否为空
     *
     * @return
     */
    private boolean checkInput() {
        // This local field looks up the same view as the ssid_et field and hides it inside this
        // method.
        EditText ssid_et = (EditText) findViewById(R.id.ssid_et);
        // For example, "  Home  " becomes "Home", and input made only of spaces becomes empty and
        // is rejected.
        ssid = ssid_et.getText().toString().trim();
        if (ssid == null || ssid.equals("")) {
            ToastUtil.showToast(context, R.string.ssid_null);
            LogUtil.e(TAG, context.getResources().getString(R.string.ssid_null));
            return false;
        }

        return true;
    }

    /**
     * 发送智能配置命令
     *
     * @param isStartConfigCmd <code>true</code> 表示开始配置命令 <code>false</code>
     *                         表示停止配置命令
     */
    private void sendSmartConfigCmd(boolean isStartConfigCmd) throws Exception {

        // Each start builds a new FirstTimeConfig and replaces the old one; a stop always targets
        // the latest instance.
        if (isStartConfigCmd) {
            LogUtil.d(TAG, "sendSmartConfigCmd()-开始配置");
            try {
                firstConfig = getFirstTimeConfigInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
                firstConfig = null;
            }
            // If creation failed, firstConfig is null here and this call throws to the caller,
            // which handles the failure.
            firstConfig.transmitSettings();// 开始响应配置
        } else {
            LogUtil.d(TAG, "停止发送指令");
            firstConfig.stopTransmitting();// 关闭推送
        }
    }

    /**************************************************************************
     * about smartconfigapi method
     **************************************************************************/

    @Override
    protected void onSuccess(ConfigStatus status) {

    }

    /**************************************************************************
     * life method
     **************************************************************************/

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Leaving the foreground stops only the broadcast. A queued countdown tick stays, so
            // while the popup shows, the countdown keeps running and still starts a Search when it
            // reaches 0.
            sendSmartConfigCmd(false);// 停止发送配置指令
        } catch (Exception e) {

        }
        LogUtil.d(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy()");
        super.onDestroy();
        // Also runs when back() calls onDestroy directly, so this can happen twice for one screen.
        BroadcastUtil.unregisterBroadcast(moreReceiver, context);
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

        // The Search is stopped and unregistered, but the reference is kept.
        if (search != null) {
            search.stop();
            search.unReceiver();
        }
        System.gc();
    }

    /**
     * These SmartConfigActivity hooks have empty bodies; configuration results reach this class
     * through onFirstTimeConfigEvent and the handler instead.
     */
    @Override
    protected void onDismissConfigDialog() {

    }

    @Override
    protected void onShowConfigDialog() {

    }

    @Override
    protected void onShowDeviceConfigSuccessMsg(String deviceIpAddress) {

    }

    @Override
    protected void onShowWifiNotConnectedMsg() {

    }

    @Override
    protected void onSingleConfigTimeout() {

    }

    @Override
    protected void renderView(Bundle bundle) {

    }

    /**
     * 接收广播
     */
    private class MoreReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "接收到广播");
            // 根据标识判断是哪个通道返回的数据
            int flag = intent.getIntExtra("flag", -1);
            switch (flag) {
                // Mina
                case Constant.MINA:
                    LogUtil.d("接收到MINA广播");

                    // A MINA broadcast (flag MINA) only refreshes the SSID field when viewFlag is
                    // 1.
                    if (viewFlag == 1) {
                        LogUtil.d("处于配置界面，需要实时显示当前连接的WIFI信息");
                        if (ssid_et != null) {
                            LogUtil.d("ssid_et不为null");
                            if (getWiFiManagerInstance().getCurrentSSID() != null && getWiFiManagerInstance().getCurrentSSID().length() > 0) {
                                LogUtil.i("获取到SSID:" + getWiFiManagerInstance().getCurrentSSID());
                                ssid_et.setText(getWiFiManagerInstance().getCurrentSSID());
                            } else {
                                LogUtil.e("获取不到SSID");
                            }
                        } else {
                            LogUtil.e("ssid_et为null");
                        }
                    }
                    break;

                case Constant.SEARCH:
                    LogUtil.d(TAG, "onReceive()-来自Search的广播");
                    int event = intent.getIntExtra("event", -1);
                    // Only event 1 (no outlet found) is handled here; any other event value from
                    // Search does nothing in this receiver.
                    if (event == 1) {
                        // 搜索不到插座
                        LogUtil.e(TAG, "onReceive()-搜索不到新插座");
                        ToastUtil.show(Config.this, R.string.queryAllOutlet_fail, Toast.LENGTH_LONG);
                        // In find mode, the popup becomes a retry prompt. Its text is set to
                        // findAgain, which findConfirm checks, and the spinner stops.
                        if (actionFlag == 2 && aboutFind != null) {
                            // 由查询中退至[再次查询]
                            aboutFind.setText(getResources().getString(R.string.findAgain));
                            find_iv.clearAnimation();
                            find_iv.setAnimation(null);
                            del_yes_btn.setVisibility(View.VISIBLE);
                            del_yes_btn.setText(getResources().getString(R.string.tryAgain));
                        } else if (actionFlag == 1) {
                            PopupWindowUtil.disPopup(popupWindow);
                        }
                    }
                    break;
            }
        }
    }

}
