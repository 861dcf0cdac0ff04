/*
 * Drives one countdown request for an outlet (configure, query or cancel) by choosing between the
 * device's countdown command ("cd") and a rewrite of its outlet table 4 ("tm"), then broadcasting
 * the outcome on an action the caller chooses. start() stores the request and, on a worker thread,
 * reads table 4 first when the outlet model's version suffix is above 0; otherwise it sends the
 * countdown command at once. Device replies, table-read results and reconnect results all arrive
 * through one local receiver and are handled on new threads in receive(), which picks the next
 * step from the stored operation and actionType. Resend and timeout messages queued on mHandler
 * come back through handleMsg(). mFinis() stops the handler and unregisters the receiver.
 */
package com.zenlavex.smartpoint.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.Msg;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.TableUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 有倒计数类型的插座，倒计时的设置可能以下几种情况：
 * 1、原来插座已存在倒计时，在现在插座表的基础上修改后再修改后，需要先发送改表请求
 * 				1.1修改倒计时方式，去掉原来的倒计时，创建新的倒计时。则需要先发送tm,让插座变为无倒计时状态，并修改本地数据，
 * 							然后再发送倒计时接口（创建模式onceAfter），修改数据，并返回成功通知应用页面判断再去查询一下还是可以执行其他操作
 * 					创建模式，不变但是时间变化了，调用表的接口修改，返回成功就显示返回成功
 * 				1.3取消倒计时，发送tm取消，并返回成功
 * 				1.4倒计时已执行完毕再修改倒计时，查询后，修改
 * 2、原来插座并没有倒计时，需要创建倒计时是创建后（onceAfter）启动（once）1.1情况去掉原来的倒计时并创建新的，1.2修改时间，1.3取消，1.4已经完结状态了不用取消
 */
public class CountdownAction {
	private final static String TAG = "CountdownAction";
	/**
	 * Each message carries the command bytes in obj, and handling is moved off the handler's
	 * thread onto a new thread. Once mFinis() has set mHandler to null, messages that still arrive
	 * are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mHandler != null) {
				final byte[] cmd = (byte[]) msg.obj;
				final int what = msg.what;
				new Thread() {
					public void run() {
						handleMsg(cmd, what);
					}
				}.start();
			}
		}
	};
	/**
	 * 1 selects the table-based (triggered) countdown path and 0 the countdown command path; see
	 * start() and the READTABLE handling in receive().
	 */
	private int actionType;
    private Countdown countdown;//倒计时对象
    /**
     * Intent action on which result broadcasts to the caller are sent.
     */
    private String destination;
	private Context context;
	private OutletDao outletDao;
	private MyReceiver receiver;
	/**
	 * 和服务器重连接的对象
	 */
	private ReconnectAction reconnectAction;
	private ReadTablesAction readTablesAction;
	private int operation;//操作号，具体取值Coutdown里有说明
	private Outlet tmSocket;//the outlet record that the last table change wrote
	
	/**
	 * Registers the receiver for Constant.cd_action. This is the same action passed to table reads
	 * and reconnects, so their results reach receive().
	 */
	public CountdownAction(Context context) {
		this.context = context;
		outletDao=new OutletDao(context);
		
		if (receiver != null) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new MyReceiver();
		BroadcastUtil.recBroadcast(receiver, context, Constant.cd_action);
		
		readTablesAction = new ReadTablesAction(context);
	}

    /**
     * 参数是下面mCountdownDo(cmd, operation);的时候，一定要先查询WifiOutletApplication当前的活动哥，正在开启倒计时或者取消倒计时的时候就不能再去获取用户数据，
     * 否则到计时结束就不能获取到用户的userId.
     * @param countdown 倒计时对象
     * @param destination 广播action
     * @param operation   操作号，具体取值Coutdown里有说明
     * @param actionType 接口传类型，1使用触发型倒计时接口，0使用用户型倒计时接口
     */
    public void start(Countdown countdown, String destination, int operation, int actionType) {
    	this.destination=destination;
    	this.operation=operation;
    	this.actionType=actionType;
    	this.countdown=countdown;
    	
    	
    	LogUtil.d(TAG,"start()-countdown=" + countdown);
        // The CD_ACTION flag marks a countdown as in progress, so user data is not fetched while it runs.
        WifiOutletApplication.getInstance().setCurrentActivityFlag(Constant.CD_ACTION);
        // mDone() reads the database and sends over the network, so it runs off the caller's
        // thread.
        new Thread() {
            @Override
            public void run() {
            	mDone();
            }
        }.start();
    }

    private void handleMsg(byte[] cmd, int what) {
    	// The cd resend goes out only while the cd timeout is still
    	// queued; after the timeout the resend is dropped.
    	if(what == What.CD_RESEND_WHAT) {
    		LogUtil.d(TAG,"handleMsg()-重新发送请求");
    		if(mHandler.hasMessages(What.CD_TIMEOUT_WHAT)) {
    			send(cmd);
    		} else {
    			LogUtil.e(TAG,"handleMsg()-过了cd超时时间");
    		}
    	} else if(what == What.CD_TIMEOUT_WHAT) {
    		// On a countdown timeout the single outlet is handed to ReconnectAction on cd_action,
    		// so the reconnect result returns to receive() with flag RECONNECT.
    		List<Outlet> outlets=new ArrayList<Outlet>();
    		Outlet outlet=new OutletDao(context).queryOutletByUid(countdown.getUid());
    		outlets.add(outlet);
    		if(null==reconnectAction){
    			// The first ReconnectAction is created and started through the handler, so it runs
    			// on the handler's thread rather than this worker thread; later timeouts reuse it
    			// directly.
    			mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						reconnectAction=new ReconnectAction(context);
						reconnectAction.reconnect(outlets, Constant.cd_action, 3);
					}
				});
    		}else {
    			reconnectAction.reconnect(outlets, Constant.cd_action, 3);
			}
    		
		} else if(what == What.TM_RESEND_WHAT) {
			LogUtil.d(TAG,"handleMsg()-重新发送改表");
    		// A change-table resend only happens while the change-table timeout is still
    		// pending.
    		if(mHandler.hasMessages(What.TM_TIMEOUT_WHAT)) {
    			send(cmd);
    		} else {
    			LogUtil.e(TAG,"handleMsg()-过了cd超时时间");
    		}
    	}
    }

    /**
     * A non-null buf is a device reply. It is matched by its command name and accepted only while
     * the matching request is still registered with Msg and the reply's uid equals the countdown's
     * uid. Otherwise flag tells a reconnect result from a table-read result.
     */
    private void receive(byte[] buf, int flag, int event) {
    	if (buf != null && mHandler != null) {
    		
        	String cmd = StringUtil.bytesToString(buf, 2, 4);
        	LogUtil.d(TAG,"receive()-cmd=" + cmd + ",mHandler=" + mHandler + ",倒计时是否超时：" + mHandler.hasMessages(What.CD_TIMEOUT_WHAT));
        	if("cd".equals(cmd) && Msg.hasWhat(mHandler, "cd")) {
        		String retUid = StringUtil.bytesToHexString(buf, 6, 12).trim();
        		LogUtil.d(TAG,"receive()-接收到cd结果。" + "retUid[" + retUid + "]");
        		if(retUid.equals(countdown.getUid())) {
        			// Removing the pending cd entry first makes the hasWhat check above fail for
        			// any duplicate reply, so the reply is handled once.
        			Msg.remove(mHandler, "cd");
        			// Status is read unsigned, so a byte of 0xFF gives 255 rather than -1. It is
        			// forwarded as the event whatever its value, and only 0 adds the countdown
        			// details.
        			int status = buf[22] & 0xff;
        			Intent intent=new Intent(this.destination);
        			intent.putExtra("flag", Constant.CD_ACTION);
        			intent.putExtra("event", status);
        			if(status == 0) {
        				int command = buf[23] & 0xff;
        				// The remaining seconds are the two-byte value at offset 24 less one; for
        				// example, a decoded 61 is stored and broadcast as 60.
        				int retSecond=StringUtil.byte2Int2(buf, 24) - 1;
	        				countdown.setCommand(command);//更新一下命令，下次进入页面显示的是最新的命令
	        				countdown.setSecond(retSecond);//更新一下秒数，退出页面再进入就有时分秒值了
	    					// The start time is recorded in epoch seconds alongside the returned
	    					// command and seconds, and the whole object is then persisted.
	    					countdown.setStartTime(System.currentTimeMillis() / 1000);
	    				new CountdownDao(context).updCountdown(countdown);
	    				LogUtil.d(TAG,"receive()-command=" + command + ",second=" + retSecond);
        				Outlet socket=outletDao.queryOutletByUid(countdown.getUid());
        				// The page is told type 0 only when the outlet row has no table countdown;
        				// any other stored type is reported as 1.
        				if(socket.getCountdownType() == 0){
        					intent.putExtra("countdown_type", 0);
        				}else {
            				intent.putExtra("countdown_type", 1);
						}
        				intent.putExtra("command", command);
        				intent.putExtra("time", retSecond);
        			}
        			LogUtil.d(TAG,"receive()-status=" + status);
        			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        		}
        	}else if("tm".equals(cmd) && Msg.hasWhat(mHandler, "tm")){
        		String retUid = StringUtil.bytesToHexString(buf, 6, 12).trim();
            	LogUtil.d(TAG,"receive()-tm结果[" + retUid + "]");
            	if(retUid.equals(countdown.getUid())){
            		Msg.remove(mHandler, "tm");
            		int status = buf[22] & 0xff;
            		if(status == 0){
            			//修改表成功
            			LogUtil.i(TAG,"receive()-修改插座表成功");
            			// The local outlet row is updated only after the device confirms the table
            			// change, with the values that change wrote, so local data follows the device.
            			outletDao.updOutletCountdown(countdown.getUid(), tmSocket.getCountdownType(), tmSocket.getCommand(), tmSocket.getSecond());
            			
                		// With operation 0 and actionType 0, the table countdown has just been
                		// cleared, so the countdown command follows. With actionType 1, the table
                		// write was itself the configuration, so success (0) is broadcast.
                		switch(operation){
                        	case 0:
                        		LogUtil.d(TAG,"receive()-配置");
                        		if(actionType==0){
                            		LogUtil.d(TAG,"receive()-使用倒计时接口配置");
                            		mCountdownDo();
                            	}else {
                            		LogUtil.d(TAG,"receive()-使用表接口配置");
                            		BroadcastUtil.sendBroadcast(context, 0, Constant.CD_ACTION, destination);
								}
                        		break;
                        	case 1://查询，不需要处理
                        		LogUtil.d(TAG,"receive()-查询，不需要处理");
                        		break;
                        	// The table countdown is already gone, and a cancel countdown command
                        	// (operation 0, command 255, 0 seconds) is sent as well.
                        	case 2:
                        		LogUtil.d(TAG,"receive()-取消倒计时");
                        		countdown.setOperation(0);
                				countdown.setCommand(255);
                				countdown.setSecond(0);
                				mCountdownDo();
                        		break;
                        		
                		}
            		}else {
            			LogUtil.e(TAG,"receive()-修改插座表失败");
            			// A failed table write is reported to the page as event 1.
            			BroadcastUtil.sendBroadcast(context, 1, Constant.CD_ACTION, destination);
            		}
            	}
        	}
		} else if (flag == Constant.RECONNECT) {
			LogUtil.i(TAG,"receive()-返回重连结果event=" + event);
			if (event == Constant.RECONNECT_FAIL) {
				BroadcastUtil.sendBroadcast(context, 255, Constant.CD_ACTION, destination);
			} else if (event == Constant.RECONNECT_OFFLINE) {
				BroadcastUtil.sendBroadcast(context, 8, Constant.CD_ACTION, destination);
			} else if (event != Constant.RECONNECT_SUCCESS) {
				BroadcastUtil.sendBroadcast(context, 255, Constant.CD_ACTION, destination);
			}
        } else if(flag == Constant.READTABLE) {
        	switch (event) {
				case What.DO_NEXT_SOCKET_WHAT:
				// Both events mean table 4 has been read, so the local outlet row now
				// shows whether the device holds a countdown.
				case What.READ_FINISH_WHAT://读完插座表
	            	LogUtil.d(TAG,"receive()-读取完插座表");
	            	Outlet socket=new OutletDao(context).queryOutletByUid(countdown.getUid());
	            	int countdownType=socket.getCountdownType();
					switch (operation){
						case 0://如果插座里面存在倒计时，则发送改表请求把倒计时去掉，去掉后再插座改表成功的返回结果中配置倒计时
							LogUtil.d(TAG, "receive()-配置，如果插座里面存在倒计时，则发送改表请求把倒计时去掉，去掉后再配置倒计时");
							if(countdownType==0){
								LogUtil.d(TAG, "receive()-插座表显示无倒计时");
								if(actionType==0){
									LogUtil.d(TAG, "receive()-使用倒计时接口设置倒计时");
									mCountdownDo();
								}else {
									LogUtil.d(TAG, "receive()-插座表-触发型倒计时");
									// With no table countdown yet and the table path chosen,
									// actionType is written as the table's countdown type along
									// with the requested command and seconds; the outcome arrives
									// as a tm reply.
									mTmDo(actionType, countdown.getCommand(), countdown.getSecond());
								}
							}else {
								if(actionType==0){
									LogUtil.d(TAG, "receive()-原来已存在倒计时，用户选择的是创建后选项，需要把插座表的倒计时修改为0并调用倒计时接口设置倒计时");
									// Type 0, command -1 and 0 seconds clear the table countdown;
									// the countdown command is sent only after the tm reply
									// confirms the clear.
									mTmDo(0, -1,0);
								}else {
									LogUtil.d(TAG, "receive()-原来已存在倒计时，用户选择的是开启后选择，只需要修改插座表");
									mTmDo(1,countdown.getCommand(),countdown.getSecond());
								}
							}
							break;
						case 1:// 查询,如果插座里面存在倒计时，则不再需要发送倒计时接口；如果不存在则需要发送倒计时接口查看是否存在倒计时
							LogUtil.d(TAG, "receive()-查询,如果插座里面存在倒计时，则不再需要发送倒计时接口；如果不存在则需要发送倒计时接口查看是否存在倒计时");
							if(countdownType==0){
								LogUtil.d(TAG, "receive()-插座表无倒计时，通过倒计时接口查询");
								mCountdownDo();
							}else {
								LogUtil.d(TAG, "receive()-插座表有倒计时，查询到倒计时。");
								// The answer is built from the outlet row just read, without
								// contacting the device again. countdown_type is 1 because this
								// branch runs only when the table holds a countdown.
								Intent intent=new Intent(destination);
				    			intent.putExtra("flag", Constant.CD_ACTION);
				    			intent.putExtra("event", 0);
				    			intent.putExtra("time", socket.getSecond());
				    			intent.putExtra("command", socket.getCommand());
				    			intent.putExtra("countdown_type", 1);
				    			BroadcastUtil.sendBroadcast(context,intent);
							}
							break;
						case 2:// 取消，如果插座里面存在倒计时,则直接通过改表取消；否则通过倒计时接口取消
							LogUtil.d(TAG, "receive()-取消，如果插座里面存在倒计时,则直接通过改表取消；否则通过倒计时接口取消");
							if(countdownType==0){
								LogUtil.d(TAG, "receive()-插座表无倒计时，通过倒计时接口取消倒计时");
								countdown.setOperation(0);
								countdown.setCommand(255);
								countdown.setSecond(0);
								mCountdownDo();
							}else {
								LogUtil.d(TAG, "receive()-插座表有倒计时，通过修改插座表取消倒计时");
								// Cancelling through the table also ends in a cd cancel, which the
								// tm reply handling sends.
								mTmDo(0, -1, 0);
							}
							break;
					}
				break;
				// On a table read timeout, query and cancel fall back to the countdown interface,
				// while configure reports the timeout event to the page.
				case What.RT_TIMEOUT_WHAT://读表超时
					LogUtil.e(TAG,"receive()-读表超时");
					switch (operation) {
					case 0:
						Intent intent = new Intent(destination);
						intent.putExtra("flag", Constant.CD_ACTION);
						intent.putExtra("event", What.RT_TIMEOUT_WHAT);
						BroadcastUtil.sendBroadcast(context, intent);
						break;
					case 1://通过倒计时接口
						LogUtil.d(TAG,"receive()-查询操作，通过倒计时接口查询");
						// The countdown object's own operation field is 1 here for a query and 0
						// with command 255 and 0 seconds for a cancel; it is separate from
						// this.operation.
						countdown.setOperation(1);
		                mCountdownDo();
						break;
					case 2://通过倒计时接口
						LogUtil.d(TAG,"receive()-取消倒计时操作，通过倒计时接口取消");
						countdown.setOperation(0);
						countdown.setCommand(255);
						countdown.setSecond(0);
		                mCountdownDo();
						break;
					}
			
					break;
				default:
					break;
				}
		}
    }

    /**
     * Looks up the outlet's IP by uid and sends. On a non-zero result it waits 50 ms and tries
     * exactly once more, ignoring the second result. Further resends come only from the resend
     * messages handled in handleMsg().
     */
    private void send(byte[] cmd) {
    	String ip = MinaService.outletUidToIpMap.get(countdown.getUid());
    	int sendRet = MinaService.send(cmd, ip);
    	if(sendRet != 0) {
    		try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			MinaService.send(cmd, ip);
    	}
	}
    
    /**
     * 主流程
     */
    private void mDone() {
    	// The version is the number after the first four characters of the outlet model. For
    	// example, "ABCD2" gives 2, so table 4 is read, while "ABCD0" gives 0, so the countdown
    	// command is sent directly.
    	int ver = getSocketVersion(countdown.getUid());
    	LogUtil.d(TAG,"mDone()-如果版本[" + ver + "]大于0，表示插座表添加了倒计时字段");
    	if(ver > 0) {
    		mReadTable();
    	} else {
    		mCountdownDo();
    	}
	}

	/**
     * 读表
     */
    private void mReadTable() {
    	// Only table 4 is read, and its result returns to receive() with flag READTABLE because
    	// cd_action is the action given.
    	int[] tableNos={4};
    	readTablesAction.read(tableNos, countdown.getUid(), Constant.cd_action);
	}
    
    /**
     * 发送倒计时指令
     */
    private void mCountdownDo() {
    	// Builds the command from the countdown's current operation, command and seconds plus the
    	// session id; nothing is sent or tracked when the builder returns null. The cd entry is
    	// registered with Msg before sending, so even a fast reply passes the hasWhat check in
    	// receive().
    	byte[] cmd = CmdUtil.getCoutdownCmd(countdown.getUid(), countdown.getOperation(),countdown.getCommand(), countdown.getSecond(),WifiOutletApplication.getInstance().getSessionId());
		if(null!=cmd){
			Msg.send(mHandler, "cd", cmd);
			send(cmd);
		}
	}
    
    /**
     * 发送改表指令，修改插座表的倒计时
     */
    private void mTmDo(int countdownType,int command,int second) {
    	 try {
    		 // The queried outlet is kept in tmSocket and changed in place, so the tm reply
    		 // handling can write the same countdown values to the database once the device
    		 // confirms.
    		 Outlet socket=tmSocket=outletDao.queryOutletByUid(countdown.getUid());
    		 socket.setCountdownType(countdownType);
    		 socket.setCommand(command);
    		 socket.setSecond(second);
    		 TableManager tableManager=new TableManager();
    		 byte[] cmd = tableManager.getModifyTableCmd(1, socket, TableUtil.getTableNameByTableNo(4));
			 Msg.send(mHandler, "tm", cmd);
			 send(cmd);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

    /**
     * A model shorter than four characters or with a non-numeric suffix makes this throw, on the
     * thread running mDone().
     */
    private int getSocketVersion(String uid) {
		Outlet socket = outletDao.queryOutletByUid(uid);
		LogUtil.d(TAG,"getSocketVersion()-socket=" + socket);
		String verStr = socket.getModel().substring(4);
		int ver = Integer.valueOf(verStr);
		return ver;
	}

    /**
     * Clears every pending resend and timeout, then nulls mHandler so later handler messages and
     * device replies in receive() are ignored. Finally it unregisters the receiver.
     */
    public void mFinis() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
        BroadcastUtil.unregisterBroadcast(receiver, context);
        receiver = null;
    }

    /**
     * Reads the extras receData (the reply bytes, possibly null), flag and event; flag and event
     * default to -1 when absent.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			final byte[] buf = intent.getByteArrayExtra("receData");
			final int flag = intent.getIntExtra("flag", -1);
			final int event = intent.getIntExtra("event", -1);
			LogUtil.d(TAG,"onReceive()-接收到广播flag=" + flag + ",event=" + event + ",buf=" + buf);
			// receive() may query the database and send over the network, so it runs off the
			// receiver's thread.
			new Thread() {
				@Override
				public void run() {
					receive(buf, flag, event);
				}
			}.start();
		}
	}
}
