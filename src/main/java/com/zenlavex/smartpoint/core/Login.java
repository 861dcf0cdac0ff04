/*
 * Runs one pass over every outlet stored in the database, one outlet at a time in list order,
 * logging in to each and then reading its version table. When checkNet returns 1 an outlet is
 * first found with a UDP qg broadcast and then logged in point-to-point; otherwise, or when the
 * query times out, it is logged in through the TCP host. Replies arrive as broadcasts at the inner
 * receiver, which matches them by command bytes and against cUid, while mHandler pairs each
 * request with a resend and a timeout message; a reply counts only while its timeout is still
 * queued. When no outlet is left, finish() clears the loading flag, broadcasts completion and
 * tears down the receiver, handlers and context.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 查询登录和读表数据处理
 */
public class Login {

    private String TAG = "Login";

    /**
     * 当前处理的插座
     */
    private static String cUid;
    /**
     * 现在正在处理的表.
     */
    private Map<Integer, HashMap<Integer, Integer>> tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
    /**
     * 各插座读表步骤的标识
     */
    private Map<String, Integer> outletsFlagMap = new HashMap<String, Integer>();

    /**
     * Loaded by start(); this order is the processing order, and getNextSocket walks it relative
     * to cUid.
     */
    private List<Outlet> outlets = new ArrayList<Outlet>();

    /**
     * Used for broadcasts, DAO access and SocketModel; set to null by unReceiver() when the pass
     * ends.
     */
    private Context context;

    /**
     * Registered for Constant.login_action in the constructor; every outlet reply handled here
     * comes through it.
     */
    private Logineceiver loginReceiver;

    /**
     * Application singleton holding the loading flag, the session id and the per-outlet status map
     * that this class writes during the pass.
     */
    private WifiOutletApplication wifiApp;

    public Login(Context context) {
        this.context = context;
        wifiApp = WifiOutletApplication.getInstance();
        if (loginReceiver != null) {
            BroadcastUtil.unregisterBroadcast(loginReceiver, context);
            loginReceiver = null;
        }
        // The receiver is registered at construction, so replies are handled from then on, before
        // start() is called.
        loginReceiver = new Logineceiver();
        BroadcastUtil.recBroadcast(loginReceiver, context,
                Constant.login_action);
    }

    /**
     * 查询登录，读数据的启动入口
     */
    public void start() {
        // The result picks the path for the whole pass: 1 starts each outlet with a UDP qg query,
        // any other value goes straight to a TCP login.
        int netType = WifiUtil.checkNet(context);
        // Stays true until finish() clears it.
        wifiApp.setLoading(true);
        if (tablesMap == null) {
            tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
        } else {
            tablesMap.clear();
        }
        if (outletsFlagMap != null) {
            outletsFlagMap.clear();
        } else {
            outletsFlagMap = new HashMap<String, Integer>();
        }
        OutletDao outletDao = new OutletDao(context);
        // An empty list ends the pass at once through finish(false) below.
        outlets = outletDao.queryAllOutlets();
        int size = outlets.size();
        if (size > 0) {
            int curStep;
            // Initial step per outlet: 0 before a qg query, 4 when going straight to login, the
            // same value the qg reply handler records once an outlet answers.
            if (netType == 1) {
                curStep = 0;
            } else {
                curStep = 4;
            }
            int model;
            if (netType == 1) {
                model = 1;
            } else {
                model = 2;
            }
            Map<String, Integer> rtFlags_map = new HashMap<String, Integer>();
            Outlet outlet;
            for (Iterator<Outlet> iterator = outlets.iterator(); iterator
                    .hasNext();) {
                outlet = iterator.next();
                outletsFlagMap.put(outlet.getUid(), curStep);
                SocketModel.saveModel(context, outlet.getUid(), model);
                // Every outlet starts with status 0; the login and timeout paths overwrite its
                // entry later.
                rtFlags_map.put(outlet.getUid(), 0);
                // The same map object is set on each iteration, so after the loop the application
                // holds an entry for every outlet.
                wifiApp.setHasRtSockets_map(rtFlags_map);
            }
            // Stops the looper of any earlier worker before starting a new one.
            if (progressReadDataHandler != null) {
                progressReadDataHandler.getLooper().quit();
                progressReadDataHandler = null;
            }
            // The worker assigns progressReadDataHandler on its own thread, so the field can still
            // be null just after this call; rt replies arriving then are logged and dropped by
            // onReceive.
            new ProgressReadDataThread().start();
            outlet = outlets.get(0);
            // cUid marks the current outlet for the receiver, for send() and for getNextSocket.
            cUid = outlet.getUid();
            if (netType == 1) {
                SocketModel.saveModel(context, cUid, 1);
                byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(cUid);
                // first=true arms the resend and timeout timers for this query.
                qg(qgCmd, true);
            } else {
                SocketModel
                        .saveModel(context, cUid, 2);
                byte[] clCmd = CmdUtil.getTcpLoginCmd(cUid,
                        outlet.getRemotePassword());
                login(clCmd, true);
            }
        } else {
            LogUtil.e(TAG,
                    "数据库没有插座，将直接进入app。");
            if (netType == 1) {
                LogUtil.d(TAG, "连接的是WIFI，切换到UDP模式");
            }
            // Ends the pass with no outlets: completion is broadcast and everything is torn down.
            finish(false);
        }
    }

    /**
     * 发送数据
     * 
     * @param buf
     * @param model
     *            0/Tcp模式发送,1/Udp模式广播发送
     */
    private void send(byte[] buf, int model) {
        String host;
        // Mode 1 broadcasts, mode 0 sends to one host; a non-zero return is retried once after 50
        // ms and the retry's result is not checked.
        switch (model) {
            case 1:
                if (MinaService.sendBroadcast(buf) != 0) {
                    try {
                        // The pause blocks the calling thread, which for resends is the thread
                        // running mHandler.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    MinaService.sendBroadcast(buf);
                }
                break;
            case 0:
                host = MinaService.tcpHost;
                // The host is the TCP server unless the current outlet is in model 1, when its own
                // address is looked up by uid; send() reads cUid, so callers must set it before
                // sending.
                if (SocketModel.getModel(context, cUid) == 1) {
                    host = MinaService.outletUidToIpMap.get(cUid);
                }
                if (MinaService.send(buf, host) != 0) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    MinaService.send(buf, host);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 向当前插座广播发送qg命令
     * 
     * @param qgCmd
     */
    private void qg(byte[] qgCmd, boolean first) {
        LogUtil.d(TAG, "start qg()");
        // Only the first call schedules timers; the resend case calls back with first=false, so
        // each query is resent at most once and only while MSG_QG_TIMEOUT is still queued.
        if (first) {
            mHandler.removeMessages(MSG_QG_RESEND);
            mHandler.removeMessages(MSG_QG_TIMEOUT);
            Message msg = mHandler.obtainMessage();
            msg.obj = qgCmd;
            msg.what = MSG_QG_RESEND;
            mHandler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_QG_TIMEOUT, DelayTime.TIMEOUT_UDP_TIME);
        }
        send(qgCmd, 1);
        LogUtil.d(TAG, "end qg()");
    }

    /**
     * 向当前插座发送cl登录数据.
     * 
     * @param clCmd
     */
    private void login(byte[] clCmd, boolean first) {
        // Clearing the pending resend first means a resend call never leaves a second one queued;
        // with first=false nothing is rescheduled, so a login is resent at most once.
        mHandler.removeMessages(MSG_CL_RESEND);
        if (first) {
            Map<String, Integer> rtFlags_map = wifiApp.getHasRtSockets_map();
            if (rtFlags_map == null) {
                rtFlags_map = new HashMap<String, Integer>();
            }
            // Records status 6 for the outlet being logged in; the reply handler later replaces
            // it.
            rtFlags_map.put(cUid, 6);
            wifiApp.setHasRtSockets_map(rtFlags_map);
            mHandler.removeMessages(MSG_CL_TIMEOUT);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_CL_RESEND;
            msg.obj = clCmd;
            // Delays follow the outlet's model: model 1 uses the UDP resend and timeout times, any
            // other model the TCP times.
            mHandler.sendMessageDelayed(msg, SocketModel.getModel(context,
                    cUid) == 1 ? DelayTime.RESEND_UDP_TIME:DelayTime.RESEND_TCP_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_CL_TIMEOUT, SocketModel.getModel(context,
                    cUid) == 1 ? DelayTime.TIMEOUT_UDP_TIME:DelayTime.TIMEOUT_TCP_TIME);
        }
        // Login always uses mode 0; in model 1 send() resolves the outlet's own IP, so even the
        // UDP path logs in point-to-point rather than by broadcast.
        send(clCmd, 0);
    }

    /**
     * 读取第1表获取版本表里的信息
     * 
     * @param first
     */
    private void rtVerionTable(final String uid, final boolean first) {
        // Takes the uid explicitly instead of reading cUid like send(), because the send runs
        // later on a separate thread.
        LogUtil.d("start rtVerionTable()");
        // The send runs on its own thread so it does not block the handler thread. The timers are
        // then posted from that thread to the handler taken here, which is allowed because Handler
        // is thread-safe; if unReceiver() has cleared mHandler meanwhile, handleMessage drops them.
        final Handler handler = mHandler;
        new Thread() {
            @Override
            public void run() {
                // The request carries the session id held by the application.
                byte[] rVersionTableCmd = CmdUtil.getReadTableCmd(uid,
                        wifiApp.getSessionId(), 1, 0, 0, 0);
                int model = SocketModel.getModel(context, uid);
                String host = MinaService.outletUidToIpMap.get(uid);
                {
                    // Model 2 goes through the TCP host; model 1 uses the address stored for this
                    // uid.
                    if (model == 2) {
                        host = MinaService.tcpHost;
                    }
                    int res = MinaService.send(rVersionTableCmd, host);
                    if (res != 0) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                        MinaService.send(rVersionTableCmd, host);
                    }
                }
                // Same single-resend scheme as qg and login: timers are armed only when first is
                // true.
                handler.removeMessages(MSG_RTRESEND);
                if (first) {
                    handler.sendEmptyMessageDelayed(MSG_RTRESEND, model == 1 ? DelayTime.RESEND_UDP_TIME:DelayTime.RESEND_TCP_TIME);
                    handler.removeMessages(MSG_TIMEOUTRT);
                    handler.sendEmptyMessageDelayed(MSG_TIMEOUTRT, model == 1 ? DelayTime.TIMEOUT_UDP_TIME:DelayTime.TIMEOUT_TCP_TIME);
                }
            }
        }.start();
        LogUtil.d("end rtVerionTable()");
    }

    /**
     * 获取指定的下一个操作的插座
     * 
     * @return
     */
    private Outlet getNextSocket() {
        // Returns the outlet after cUid in list order and advances cUid to it; returns null when
        // cUid is last or not in the list, which makes MSG_PROGRESS_PRO finish the pass. For
        // example, outlets [A, B, C] with cUid B return C and set cUid to C.
        boolean flag = false;
        String nextUid;
        Outlet nextOutlet = null;
        for (Iterator<Outlet> iterator = outlets.iterator(); iterator
                .hasNext();) {
            Outlet outlet = iterator.next();
            if (flag) {
                nextUid = outlet.getUid();
                cUid = nextUid;
                nextOutlet = outlet;
                break;
            } else if (outlet.getUid().equals(cUid)) {
                flag = true;
            }
        }
        return nextOutlet;
    }

    /**
     * 注销handler里执行的消息
     */
    private void removeAllMsg() {
        try {
            // Quitting the worker's looper ends its thread; any exception from that is ignored so
            // the message cleanup below still runs.
            if (progressReadDataHandler != null) {
                progressReadDataHandler.getLooper().quit();
                progressReadDataHandler = null;
            }
        } catch (Exception e) {
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_QG_RESEND);
            mHandler.removeMessages(MSG_QG_TIMEOUT);
            mHandler.removeMessages(MSG_CL_RESEND);
            mHandler.removeMessages(MSG_CL_TIMEOUT);
            mHandler.removeMessages(MSG_RTRESEND);
            mHandler.removeMessages(MSG_TIMEOUTRT);
            mHandler.removeMessages(MSG_TIMEOUT_READTABLE);
            mHandler.removeMessages(MSG_CHECK_LOSE_PACKETS);
            // With mHandler null, handleMessage and onReceive ignore anything still queued or
            // arriving.
            mHandler = null;
        }
    }

    public void unReceiver() {
        removeAllMsg();
        // After this no further outlet replies reach this instance.
        BroadcastUtil.unregisterBroadcast(loginReceiver, context);// 注销广播
        mHandler = null;
        // finish() calls this after it has sent its broadcasts, which still need the context.
        context = null;
        loginReceiver = null;
    }

    /**
     * 结束数据同步并发送广播通知
     */
    private void finish(boolean isExit) {
        wifiApp.setLoading(false);
        // Completion goes to three receivers: the mina action, the device action and the action of
        // the activity currently flagged in the application, which gets REFRESH.
        BroadcastUtil.sendBroadcast(context, 1, Constant.LOGIN,
                Constant.mina_action);
        BroadcastUtil.sendBroadcast(context, 1,
                Constant.LOGIN,
                Constant.deviceAction);
        int currentFlag = wifiApp.getCurrentActivityFlag();
        BroadcastUtil.sendBroadcast(context, What.REFRESH,
                Constant.LOGIN,
                Constant.getCurrentActivityAction(currentFlag));
        unReceiver();
    }

    /**
     * 接收广播
     **/
    private class Logineceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("接收到广播");
            // Broadcasts are ignored once teardown has cleared mHandler.
            if (mHandler != null) {
                int flag = intent.getIntExtra("flag", -1);// 用来确认发送方的身份
                byte[] receData = intent.getByteArrayExtra("receData");
                // Only broadcasts with flag 255 and a payload are parsed here.
                if (flag == 255
                        && receData != null) {
                    // Bytes 4 and 5 hold the command pair read as unsigned chars, e.g. 'q' and 'g'
                    // for a query reply.
                    char receptionCmd_ = (char) (receData[4] & 0xff);
                    char receptionBack_ = (char) (receData[5] & 0xff);
                    if (receptionCmd_ == 'q' && receptionBack_ == 'g') {// 这是获回qg指令
                        // In qg replies the uid is taken from position 7, in cl replies from
                        // position 6.
                        String rUid = StringUtil.bytesToHexString(receData,
                                7, 12)
                                .trim();
                        LogUtil.d(TAG, "返回查询指定[" + rUid + "]插座qg结果");
                        // The reply counts only while the query timeout is queued and it comes
                        // from the current outlet; anything else is only logged and the timers
                        // stay in charge.
                        if (mHandler.hasMessages(MSG_QG_TIMEOUT)
                                && rUid.equals(cUid)) {
                            mHandler.removeMessages(MSG_QG_RESEND);
                            mHandler.removeMessages(MSG_QG_TIMEOUT);
                            // An answer to the broadcast puts this outlet in model 1 and step 4.
                            SocketModel
                                    .saveModel(context, rUid, 1);
                            ProgressData.progressQuery(context, receData);
                            outletsFlagMap.put(rUid, 4);
                            // The UDP login uses the password carried in the reply rather than the
                            // stored remote password.
                            String cPassWord = StringUtil.bytesToHexString(
                                    receData, 19,
                                    12).trim();
                            byte[] clCmd = CmdUtil.getUdpLoginCmd(rUid,
                                    cPassWord);
                            login(clCmd, true);
                        } else {
                            LogUtil.w(TAG, "过了查询超时时间cUid=" + cUid
                                    + ",rUid=" + rUid);
                        }
                    } else if (receptionCmd_ == 'c' && receptionBack_ == 'l') {// 获返回cl登录数据
                        String rUid = StringUtil.bytesToHexString(receData,
                                6, 12)
                                .trim();
                        LogUtil.e("返回登录cl[" + rUid + "]结果");
                        if (mHandler.hasMessages(MSG_CL_TIMEOUT)
                                && rUid.equals(cUid)) {
                            // The qg timers are cleared too, so a late query resend cannot fire
                            // after the login has been answered.
                            mHandler.removeMessages(MSG_QG_RESEND);
                            mHandler.removeMessages(MSG_QG_TIMEOUT);
                            mHandler.removeMessages(MSG_CL_RESEND);
                            mHandler.removeMessages(MSG_CL_TIMEOUT);
                            int flag_ = ProgressData
                                    .progressLogin(context, receData);
                            Map<String, Integer> rtFalgs_map = wifiApp
                                    .getHasRtSockets_map();
                            if (rtFalgs_map == null) {
                                rtFalgs_map = new HashMap<String, Integer>();
                            }
                            // A result of 0 records status 10 and starts the version-table read;
                            // any other result records status 6 and moves to the next outlet.
                            if (flag_ == 0) {
                                LogUtil.i(TAG,"返回登录成功，开始读版本表");
                                rtFalgs_map.put(rUid, 10);
                                wifiApp.setHasRtSockets_map(rtFalgs_map);
                                rtVerionTable(rUid, true);
                            } else {
                                rtFalgs_map.put(rUid, 6);
                                wifiApp.setHasRtSockets_map(rtFalgs_map);
                                mHandler.sendEmptyMessage(MSG_PROGRESS_PRO);
                            }
                        } else {
                            LogUtil.e(TAG,
                                    "消息队列中不存在LOGINTIMEOUTMSG消息，不处理返回的登录结果");
                        }
                    } else if (receptionCmd_ == 'r' && receptionBack_ == 't') {// 获返回读表rt数据
                        LogUtil.d(TAG, "接收到读表rt数据");
                        // rt data is accepted while either the read-table or the version-table
                        // timeout is queued.
                        if (!mHandler.hasMessages(MSG_TIMEOUT_READTABLE)
                                && !mHandler.hasMessages(MSG_TIMEOUTRT)) {
                            LogUtil.e("过了读版本表或读其它表超时时间");
                        } else {
                            mHandler.removeMessages(MSG_CHECK_LOSE_PACKETS);
                            if (progressReadDataHandler != null) {
                                Message msg = progressReadDataHandler
                                        .obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("receData", receData);
                                msg.setData(bundle);
                                // handleMessage is called directly rather than posted, so
                                // ReadTableManage runs on the thread delivering this broadcast,
                                // not on the worker's looper.
                                progressReadDataHandler.handleMessage(msg);
                            } else {
                                LogUtil.e(TAG,
                                        "没有启动处理读表数据线程");
                            }
                        }
                    }
                } else {
                    intent.getIntExtra("event", -1);
                }
            }
        }
    }

    /**
     * Message codes for mHandler; each step pairs a RESEND code that repeats the send with a
     * TIMEOUT code whose presence in the queue keeps the reply window open.
     */
    private static final int MSG_PROGRESS_PRO = What.DO_NEXT_SOCKET_WHAT;

    private static final int MSG_QG_RESEND = What.QG_RESEND_WHAT;

    private static final int MSG_QG_TIMEOUT = What.QG_TIMEOUT_WHAT;


    private static final int MSG_CL_RESEND = What.CL_RESEND_WHAT;

    private static final int MSG_CL_TIMEOUT = What.CL_TIMEOUT_WHAT;


    private static final int MSG_TIMEOUTRT = What.READ_VERSION_TIMEOUT_WHAT;

    private static final int MSG_RTRESEND = What.READ_VERSION_RESEND_WHAT;


    private static final int MSG_CHECK_LOSE_PACKETS = What.CHECK_PACKETS_LOSE_WHAT;


    private static final int MSG_TIMEOUT_READTABLE = What.RT_TIMEOUT_WHAT;

    /**
     * The no-argument constructor binds this handler to the looper of the thread that constructs
     * Login.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // Messages already dispatched after teardown are dropped here.
            if (mHandler == null) {
                return;
            }
            switch (msg.what) {
                // qg指令重发
                case MSG_QG_RESEND:
                    LogUtil.w(TAG, "指定时间内查询不到指定的插座将重新查询");
                    mHandler.removeMessages(MSG_QG_RESEND);
                    // The resend goes out only while the query window is still open.
                    if (mHandler.hasMessages(MSG_QG_TIMEOUT)) {
                        byte[] qgCmd = (byte[]) msg.obj;
                        qg(qgCmd, false);
                    } else {
                        LogUtil.e(TAG,"过了qg超时时间，不能重新qg");
                    }
                    break;
                // qg指令执行超时
                case MSG_QG_TIMEOUT:
                    LogUtil.e(TAG, "查询[" + cUid
                            + "]插座超时，有可能是插座没在线或有插座在外网。尝试与服务器通信");
                    mHandler.removeMessages(MSG_QG_RESEND);
                    mHandler.removeMessages(MSG_QG_TIMEOUT);
                    // Falls back to a TCP login with the stored remote password and model 2; if
                    // cUid matches no outlet, no login is sent.
                    for (Outlet outlet : outlets) {
                        if (outlet.getUid().equals(cUid)) {
                            SocketModel.saveModel(context, cUid, 2);
                            byte[] clCmd = CmdUtil.getTcpLoginCmd(cUid,
                                    outlet.getRemotePassword());
                            login(clCmd, true);
                            break;
                        }
                    }
                    break;
                // 登录指令重发
                case MSG_CL_RESEND:
                    LogUtil.w(TAG, "重新发送登录指令");
                    if (mHandler.hasMessages(MSG_CL_TIMEOUT)) {
                        byte[] clCmd = (byte[]) msg.obj;
                        login(clCmd, false);
                    } else {
                        LogUtil.e(TAG,"过了登录超时时间，不能重新发送登录指令");
                    }
                    break;
                // 登录指令执行超时
                case MSG_CL_TIMEOUT:
                    mHandler.removeMessages(MSG_CL_RESEND);
                    mHandler.removeMessages(MSG_CL_TIMEOUT);
                    // Only a failed TCP login updates the stored outlet status, setting it to 2;
                    // the outlet is then put back in model 1.
                    if (SocketModel.getModel(context, cUid) == 2) {
                        OutletDao socketDB = new OutletDao(context);
                        socketDB.updOutletStatus(cUid, 2);
                    }
                    SocketModel.saveModel(context, cUid, 1);
                    LogUtil.e(TAG,"登录[" + cUid + "]插座超时，操作下一个插座");
                    // Posted rather than handled inline, so the next outlet starts after this
                    // message returns.
                    mHandler.sendEmptyMessage(MSG_PROGRESS_PRO);
                    break;

                // 读表指令重发
                case MSG_RTRESEND:
                    LogUtil.w(TAG, "重新发送读版本表指令");
                    // The resend goes out only while the version-table window is still open.
                    if (mHandler.hasMessages(MSG_TIMEOUTRT)) {
                        rtVerionTable(cUid, false);
                    } else {
                        LogUtil.e(TAG,"过了读版本表超时时间，不能再次发送读版本表指令");
                    }
                    break;
                // 读表指令执行超时
                case MSG_TIMEOUTRT:
                    Map<String, Integer> hasRtSocket = wifiApp
                            .getHasRtSockets_map();
                    if (hasRtSocket == null) {
                        hasRtSocket = new HashMap<String, Integer>();
                    }
                    // Status 255 marks an outlet whose version table did not arrive in time.
                    hasRtSocket.put(cUid, 255);
                    wifiApp.setHasRtSockets_map(hasRtSocket);
                    LogUtil.e(TAG,"读[" + cUid
                            + "]插座返回版本表数据超时，读取下一个插座");
                    mHandler.sendEmptyMessage(MSG_PROGRESS_PRO);
                    break;

                // 检查包丢失
                case MSG_CHECK_LOSE_PACKETS:
                    LogUtil.e(TAG, "检查包丢失");
                    if (mHandler.hasMessages(MSG_TIMEOUT_READTABLE)) {
                        LogUtil.i(TAG, "读表超时时间内");
                        mHandler.removeMessages(MSG_CHECK_LOSE_PACKETS);
                        // The cast holds because every assignment of tablesMap creates a HashMap;
                        // the check sees the current outlet's tables and the current cUid.
                        ReadTableManage.checkLosePackets(
                                (HashMap<Integer, HashMap<Integer, Integer>>) tablesMap,
                                null, mHandler, cUid);
                    } else {
                        LogUtil.e(TAG,
                                "过了读表超时时间，不再检查包丢失");
                    }
                    break;
                // 读表超时执行
                case MSG_TIMEOUT_READTABLE:
                    LogUtil.e(TAG, "读插座[" + cUid + "]表超时，操作下一个插座");
                    // The loss check is stopped first so it cannot run after this outlet's read
                    // has ended.
                    mHandler.removeMessages(MSG_CHECK_LOSE_PACKETS);
                    // The next outlet is logged in and read as after a version-table timeout;
                    // MSG_PROGRESS_PRO ends the pass when none is left.
                    mHandler.sendEmptyMessage(MSG_PROGRESS_PRO);
                    break;
                // 操作下一个插座
                case MSG_PROGRESS_PRO:
                    // All read timers of the previous outlet are cleared so none can fire while
                    // the next outlet is handled.
                    mHandler.removeMessages(MSG_CHECK_LOSE_PACKETS);
                    mHandler.removeMessages(MSG_RTRESEND);
                    mHandler.removeMessages(MSG_TIMEOUTRT);
                    mHandler.removeMessages(MSG_TIMEOUT_READTABLE);
                    LogUtil.d(TAG,"操作下一个插座");
                    Outlet outlet = getNextSocket();
                    if (outlet == null) {
                        LogUtil.i(TAG, "已是最后一个插座，数据同步结束2");
                        finish(false);
                    } else {
                        // Each outlet's table data starts from an empty map.
                        if (tablesMap == null) {
                            tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
                        } else {
                            tablesMap.clear();
                        }
                        cUid = outlet.getUid();
                        // The network is checked again for each outlet, so a change during the
                        // pass changes the path of the outlets still to come.
                        int model = WifiUtil.checkNet(context) == 1 ? 1
                                : 2;
                        SocketModel.saveModel(context, cUid, model);
                        if (model == 1) {
                            byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(cUid);
                            qg(qgCmd, true);
                        } else {
                            byte[] clCmd = CmdUtil.getTcpLoginCmd(cUid,
                                    outlet.getRemotePassword());
                            login(clCmd, true);
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Worker with its own looper; its handler passes each rt payload to ReadTableManage together
     * with mHandler and tablesMap, which the main handler also clears and reads.
     */
    private class ProgressReadDataThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            progressReadDataHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    LogUtil.d(TAG, "接收到要处理的读表的数据");
                    Bundle data = msg.getData();
                    ReadTableManage.progressRTData(context, mHandler,
                            data.getByteArray("receData"), tablesMap);
                }
            };
            Looper.loop();
        }
    }

    /**
     * Assigned on the worker thread and set to null when its looper is quit.
     */
    private Handler progressReadDataHandler;

}
