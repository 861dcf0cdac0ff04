/*
 * Turns read-table replies received through MinaService into database rows and tracks which
 * packets of each table have arrived, so missing ones can be requested again and a finished socket
 * can be detected. Two flows share the same parsers. The multi-socket flow runs
 * progressReadTableData, then progressVersionTables, then readAOutletTable, keeping state in
 * readTablesMap (uid to table to packet map) and outletsFlagMap, where 9 means pending, 13 means
 * the version table has been read and 0xff means done. The single-socket flow runs progressRTData,
 * then progressVersionTable, then rtTable over one socket's tablesMap. In every packet map, key 0
 * holds the table version, key -1 the tail packet number, and the other keys the packet numbers
 * received. Handler messages for loss checks and timeouts drive reReadLosePackets and
 * checkLosePackets.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.bo.Power;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.PowerDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ReadTableManage {

	private static final String TAG = "ReadTableManage";
	/** 锁 */
	private static byte[] LOCK = new byte[0];
	
	
	
	/**
	 * @param mContext
	 * @param handler 消息
	 * @param buf mina收到的byte[]数据
	 * @param readTablesMap 需要读取的表
	 * readTablesMap=
	 *	{
	 * 	+uid=
	 * 	{
	 * 		+表号=
	 * 		{	0=插座版本
	 *			+-1=尾包的包号
	 *			+2=已读取到的包
	 *			+3=已读取到的包
	 * 			+4=已读取到的包
	 * 		}
	 * 	}
	 *	}
	 * @param outletsFlagMap 插座的读取状态
	 * outletsFlagMap=
	 *	{
	 * 	+uid=状态
	 * 	{
	 * 		+13=已经读完版本表
	 * 		+0xff=已经读完所有表
	 * 	}
	 *	}
	 * @return -2表示处理的是版本表，0xff表示所有插座都已读完表，其他为-1
	 */
	public static int progressReadTableData(Context mContext, Handler handler,
			byte[] buf,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			Map<String, Integer> outletsFlagMap) {
		LogUtil.d("progressReadTableData", "progressReadTableData() - start progressReadTableData()");
		//字节长度
		int packageLen = StringUtil.byte2Int(buf, 2);
		// 获取uid
		String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
		// 获取返回状态
		int status = buf[22] & 0xff;
		
		// Any non-zero status returns -1 without touching the packet maps; status 1 is logged as a
		// processing failure and every other value as socket offline.
		if (status != 0) {// 状态不等于0，说明回复不成功
			String s = status == 1 ? "处理失败" : "插座不在线";
			LogUtil.e("progressReadTableData", "progressReadTableData() - [" + uid + "]"
					+ s);
			
			//根据状态更改数据库插座的状态
			if (status == 8 && SocketModel.getModel(mContext, uid) == 2) {//插座离线
				LogUtil.e("progressReadTableData", "progressReadTableData() - [" + uid + "]"
						+ "插座离线，只针对客户端与服务器间通信用");
				OutletDao outletDao = new OutletDao(mContext);
				outletDao.updOutletStatus(uid, 2);
				outletsFlagMap.put(uid, 0xff);
				handler.sendEmptyMessage(What.READ_NEXT_OUTLET_WHAT);
				handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
				// Restarts the loss check with the UDP resend delay for model 1 and the TCP delay
				// otherwise.
				if (SocketModel.getModel(mContext, uid) == 1 ) {
					handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, DelayTime.RESEND_UDP_TIME);
				}else {
					handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, DelayTime.RESEND_TCP_TIME);
				}
			}
			return -1;
		}
		//读取哪个表,1表示版本表,2表示功率表,3表示定时表,4表示插座表
		int tableNo = StringUtil.byte2Int2(buf, 23);
		//包序列号
		int packetNo = StringUtil.byte2Int2(buf, 25);
		//是否是尾包,等于0说明这是尾包
		int endFlag = buf[27] & 0xff;
		LogUtil.d(
						"progressReadTableData",
						"progressReadTableData() - uid=" + uid + ",tableNo=" + tableNo
								+ ",packetNo=" + packetNo + ",endFlag="
								+ endFlag);
		// 处理回复包,判断是否是读版本表,处理的数据是不一样的
		switch (tableNo) {
		case 1:
			progressVersionTables(mContext, handler,buf, uid, packageLen, readTablesMap, outletsFlagMap);
			return -2;
		case 2:
			progressPower(mContext, buf, uid, packageLen);
			break;
		case 3:
			progressCrontab(mContext, buf, uid, packageLen);
			break;
		case 4:
			progressOutlet(mContext, buf, uid, packageLen);
			break;

		default:
			break;
		}

		if (tableNo != 1) {
			// 将此包号计入的hashmap中，key值为包号，value也为包号，
			// 用put，有相同的包，这里会覆盖，所以不需要另外添加判断的去重功能了
			LogUtil.d("progressReadTableData", "progressReadTableData() - readTablesMap="
					+ readTablesMap+"\n"+"tableNo="+tableNo+","+"uid="+uid);
			// Precondition: progressVersionTables must already have stored this uid and table
			// number, with the table version under key 0.
			HashMap<Integer, HashMap<Integer, Integer>> tablesMap = readTablesMap.get(uid);
			HashMap<Integer, Integer> packetsMap = tablesMap.get(tableNo);
			packetsMap.put(packetNo, packetNo);
			// 因为这个是尾包,所以我又在hashmap中另外增加一个，key值是-1，value存储的是尾包的包号
			if (endFlag == 0) {// 是尾包
				packetsMap.put(-1, packetNo);
			}
			if (packetsMap.containsKey(-1)) {
				tablesMap.put(tableNo, packetsMap);
				readTablesMap.put(uid, tablesMap);
				
				// A complete table holds keys 0, -1 and packets 1..N, so size-2 equals N. Example:
				// packets 1, 2, 3 with tail 3 give keys {0,1,2,3,-1}, size 5, and 5-2 = 3, so the
				// table is complete. A table still missing packet 2 has size 4, and 4-2 = 2 is not
				// 3.
				if (packetsMap.size()-2 == packetsMap.get(-1)) {// 收到的包数等于尾包包号，说明这表已经全部读取完
					// The read timeout is cancelled as soon as any single table completes, even if
					// other tables of this socket are still open.
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					LogUtil.e("progressReadTableData", "progressReadTableData() - [" + uid
							+ "]插座的[" + tableNo + "]表已经读完");
					// The socket is marked 0xff, both here and in the application-wide map that
					// progressRTData also writes, only when every one of its tables passes the
					// same completeness test.
					if (isFinish(tablesMap, tableNo)) {
						LogUtil.e("progressReadTableData", "progressReadTableData() - [" + uid
								+ "]插座已经读完");
						
						outletsFlagMap.put(uid, 0xff);
						
						WifiOutletApplication wifiOutletApplication = WifiOutletApplication.getInstance();
						
						Map<String, Integer> hasRtSockets_map = wifiOutletApplication.getHasRtSockets_map();
						// The application may not hold a map yet; a new one is created and stored
						// back through setHasRtSockets_map.
						if (hasRtSockets_map ==null) {
							hasRtSockets_map = new HashMap<String, Integer>();
						}
						hasRtSockets_map.put(uid, 0xff);
						wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
						// Returns 255 only once no flag in outletsFlagMap equals 9; otherwise the
						// handler moves on to the next socket.
						if (isAllFinish(outletsFlagMap)) {// 都完成了
							LogUtil.e("progressReadTableData", "progressReadTableData() - 所有插座读完表");
							handler.sendEmptyMessage(What.READ_FINISH_WHAT);
							return 255;
						}else {
							handler.sendEmptyMessage(What.READ_NEXT_OUTLET_WHAT);
						}
					}
				}
			}else {
				tablesMap.put(tableNo, packetsMap);
				readTablesMap.put(uid, tablesMap);
			}
			LogUtil.e(
					"progressReadTableData",
					"progressReadTableData() - 读取完[" + uid + "]插座下["
							+ tableNo + "]表下["+packetNo+"]包。判断是否读取完该表");
			// 一个包收到后走超时机制
			LogUtil.d("progressReadTableData() - 发送延迟消息监听包丢失");
			// Each non-version packet that does not end the whole read reschedules the loss check:
			// the UDP delay for model 1, the TCP delay for any other model.
			handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, SocketModel.getModel(mContext, uid) == 1 ? DelayTime.RESEND_UDP_TIME :DelayTime.RESEND_TCP_TIME);
		}
		LogUtil.d("progressReadTableData", "progressReadTableData() - end");
		return -1;
	}
	
	
	
	/**
	 * Single-socket counterpart of progressReadTableData. tablesMap holds only one socket's
	 * tables, completion is signalled by DO_NEXT_SOCKET_WHAT carrying the uid, and each finished
	 * table's version is saved through OutletVersionDao.
	 */
	public static int progressRTData(Context mContext, Handler handler,
			byte[] buf, Map<Integer, HashMap<Integer, Integer>> tablesMap) {
		LogUtil.d("progressRTData", "progressRTData() - start progressRTData()");
		//字节长度
		int packageLen = StringUtil.byte2Int(buf, 2);
		// 获取uid
		String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
		// 获取返回状态
		int status = buf[22] & 0xff;
		if (status != 0) {// 状态不等于0，说明回复不成功
			String s = status == 1?"处理失败":"插座不在线";
			LogUtil.e("progressRTData",
					"progressRTData() - [" + uid + "]"+s);
			
			//根据状态更改数据库插座的状态
			if (status == 8 && SocketModel.getModel(mContext, uid) == 2) {//插座离线
				LogUtil.e("progressRTData", "progressRTData() - [" + uid + "]"+ "插座离线，只针对客户端与服务器间通信用");
				OutletDao outletDao = new OutletDao(mContext);
				outletDao.updOutletStatus(uid, 2);
				
				WifiOutletApplication wifiOutletApplication = WifiOutletApplication.getInstance();
				Map<String, Integer> hasRtSockets_map = wifiOutletApplication.getHasRtSockets_map();
				if (hasRtSockets_map ==null) {
					hasRtSockets_map = new HashMap<String, Integer>();
				}
				hasRtSockets_map.put(uid, 0xff);
				wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
				
				Message doNextSocketMsg = handler.obtainMessage();
				doNextSocketMsg.what = What.DO_NEXT_SOCKET_WHAT;
				// The receiver of DO_NEXT_SOCKET_WHAT gets the finished or offline uid in obj.
				doNextSocketMsg.obj = uid;
				handler.sendMessage(doNextSocketMsg);
				
				handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
				handler.removeMessages(What.READ_VERSION_RESEND_WHAT);
				handler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
				handler.removeMessages(What.RT_TIMEOUT_WHAT);
			}
			return -1;
		}
		//读取哪个表
		int tableNo = StringUtil.byte2Int2(buf, 23);
		//包序列号
		int packetNo = StringUtil.byte2Int2(buf, 25);
		//是否是尾包,等于0说明这是尾包
		int endFlag = buf[27] & 0xff;
		LogUtil.d(
						"progressRTData",
						"progressRTData()-uid=" + uid + ",tableNo=" + tableNo
								+ ",packetNo=" + packetNo + ",endFlag="
								+ endFlag);
		// 处理回复包,判断是否是读版本表,处理的数据是不一样的
		switch (tableNo) {
		case 1:
			progressVersionTable(mContext, handler, buf, uid, packageLen, tablesMap);
			return -2;
		case 2:
			progressPower(mContext, buf, uid, packageLen);
			break;
		case 3:
			progressCrontab(mContext, buf, uid, packageLen);
			break;
		case 4:
			progressOutlet(mContext, buf, uid, packageLen);
			break;

		default:
			break;
		}

		if (tableNo != 1) {
			// 将此包号计入的hashmap中，key值为包号，value也为包号，
			// 用put，有相同的包，这里会覆盖，所以不需要另外添加判断的去重功能了
			LogUtil.d("progressRTData", "progressRTData() - tablesMap="
					+ tablesMap+"\n"+"tableNo="+tableNo+","+"uid="+uid);
			HashMap<Integer, Integer> packetsMap = tablesMap.get(tableNo);
			// No entry for this table means no read is open for it; all read timers are cancelled
			// and 255 is returned, the same value progressReadTableData uses when everything is
			// read.
			if (packetsMap == null) {
				if (handler != null) {
					LogUtil.e("progressRTData", "progressRTData()-移除所有读表信息");
					handler.removeMessages(What.READ_VERSION_RESEND_WHAT);
					handler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
					handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					handler.removeMessages(What.RT_RESEND_WHAT);
				}
				return 255;
			}
			packetsMap.put(packetNo, packetNo);
			// 因为这个是尾包,所以我又在hashmap中另外增加一个，key值是-1，value存储的是尾包的包号
			if (endFlag == 0) {// 是尾包
				packetsMap.put(-1, packetNo);
			}
				
				tablesMap.put(tableNo, packetsMap);
				// Same completeness rule as the multi-socket flow: keys 0, -1 and packets 1..N
				// give size-2 equal to the tail number N. The containsKey test comes first, so
				// get(-1) is never unboxed while the key is absent.
				if (packetsMap.containsKey(-1) && packetsMap.get(-1) == packetsMap.size()-2) {// 收到的包数等于尾包包号，说明这表已经全部读取完
					LogUtil.e("progressRTData", "progressRTData() - [" + uid
							+ "]插座的[" + tableNo + "]表已经读完");
					
					//更新本地保存的表版本
					Integer Version = packetsMap.get(0);
					if (Version != null) {
						OutletVersionDao outletVersionDao = new OutletVersionDao(mContext);
						outletVersionDao.updOutletVersion(uid, tableNo, Version);
					}
					
					// If tables of this socket are still incomplete, a loss check runs after a
					// fixed 3000 ms rather than the DelayTime values used in the multi-socket
					// flow.
					if (isFinish(tablesMap, tableNo)) {//整个插座的表已经读完
						handler.removeMessages(What.RT_TIMEOUT_WHAT);
						
						LogUtil.e("progressRTData", "progressRTData() - [" + uid
								+ "]插座已经读完");
						WifiOutletApplication wifiOutletApplication = WifiOutletApplication.getInstance();
						Map<String, Integer> hasRtSockets_map = wifiOutletApplication.getHasRtSockets_map();
						if (hasRtSockets_map ==null) {
							hasRtSockets_map = new HashMap<String, Integer>();
						}
						hasRtSockets_map.put(uid, 0xff);
						wifiOutletApplication.setHasRtSockets_map(hasRtSockets_map);
						LogUtil.d("progressRTData", "progressRTData() - 登录状态："+hasRtSockets_map);
						
						Message doNextSocketMsg = handler.obtainMessage();
						doNextSocketMsg.what = What.DO_NEXT_SOCKET_WHAT;
						doNextSocketMsg.obj = uid;
						handler.sendMessage(doNextSocketMsg);
					}else {
						handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 3000);
					}
				}else {
					
					LogUtil.e(
							"progressRTData",
							"progressRTData() - 读取完["+uid+"]插座下[" + tableNo
							+ "]表下["+packetNo+"]包。判断是否读取完该表");
					// 一个包收到后走超时机制
					LogUtil.d("progressRTData() - 发送延迟消息监听包丢失");
					handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, 3000);
				}
		}
		LogUtil.d("progressRTData", "progressRTData() - end");
		return -1;
	}
	


	/**
	 * 向插座发送tablesMap中所有表的读表命令
	 * @param tablesMap
	 * @param uid
	 * @param model
	 */
	public static void rtTable(Map<Integer, HashMap<Integer, Integer>> tablesMap,
			String uid, int model ){
		// Sends one full-read command (flag 0, packet 0) per table, carrying the version under key
		// 0. Model 1 addresses the socket's own IP from outletUidToIpMap; any other model sends to
		// the TCP host. A non-zero send result triggers one immediate retry.
		int sessionId = WifiOutletApplication.getInstance().getSessionId();
		// 迭代
		Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap.entrySet();
		Iterator<Entry<Integer, HashMap<Integer, Integer>>> ite = tables.iterator();

		byte[] rtCmd = null;
		String ip = "";
		if (model==1) {
			ip = MinaService.outletUidToIpMap.get(uid);
		}else {
			ip = MinaService.tcpHost;
		}
		while (ite.hasNext()) {
			Entry<Integer, HashMap<Integer, Integer>> table = ite.next();
			int tableNo = table.getKey();
			HashMap<Integer, Integer> packetsMap = table.getValue();
			rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
					packetsMap.get(0), 0, 0);
			int sendRet = MinaService.send(rtCmd, ip);
			if (sendRet!=0) {
				sendRet = MinaService.send(rtCmd, ip);
			}
		}
	}

	/**
	 * Sends full reads for one socket's tables only if its flag is exactly 13. The IP always comes
	 * from outletUidToIpMap, whatever the model, and there is a 230 ms pause after each successful
	 * send before the next table.
	 */
	public static void readAOutletTable(
			Map<Integer, HashMap<Integer, Integer>> tablesMap,
			Map<String, Integer> outletsFlagMap, String uid) {
		LogUtil.d(TAG, "readAOutletTable() - start readAOutletTable()");
		LogUtil.d(TAG, "readAOutletTable() - tablesMap=" + tablesMap);
		LogUtil.d(TAG, "readAOutletTable() - outletsFlagMap=" + outletsFlagMap);
		LogUtil.d(TAG, "readAOutletTable() - uid=" + uid);
		
		int sessionId = WifiOutletApplication.getInstance().getSessionId();
		// Precondition: outletsFlagMap must contain uid, because the flag is unboxed into an int.
		int outletFlag = outletsFlagMap.get(uid);
		String ip = MinaService.outletUidToIpMap.get(uid);

		// 迭代
		Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap
				.entrySet();
		Iterator<Entry<Integer, HashMap<Integer, Integer>>> ite = tables
				.iterator();
		byte[] rtCmd;
		while (ite.hasNext()) {
			Entry<Integer, HashMap<Integer, Integer>> table = ite.next();
			int tableNo = table.getKey();
			HashMap<Integer, Integer> packetsMap = table.getValue();
			if (outletFlag == 13) {
				// 读取表命令
				rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
						packetsMap.get(0), 0, 0);
				int sendRet = MinaService.send(rtCmd, ip);
				if (sendRet != 0) {
					sendRet = MinaService.send(rtCmd, ip);
				}
				if (sendRet == 0) {
					try {
						Thread.sleep(230);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		LogUtil.d(TAG, "readAOutletTable() - end");
	}

	/**
	 * 按插座读，一个一个插座读,读版本表返回后判断是哪个插座的哪个表需要读，放入到readTablesMap中
	 *@Description
	 *@param readTablesMap
	 */
	public static void readAllOutletTable(Handler handler,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			Map<String, Integer> outletsFlagMap) {
		// Walks every socket in readTablesMap and sends full reads for those whose flag is 13 or
		// higher, so both 13 and 0xff pass. Each send restarts the loss-check and read-timeout
		// timers with the UDP values.
		LogUtil.d(TAG, "readAllOutletTable() - start readAllOutletTable()");
		LogUtil.d(TAG, "readAllOutletTable() - readTablesMap=" + readTablesMap);
		LogUtil.d(TAG, "readAllOutletTable() - outletsFlagMap=" + outletsFlagMap);
		int sessionId = WifiOutletApplication.getInstance().getSessionId();
		// 迭代出插座
		Set<Entry<String, HashMap<Integer, HashMap<Integer, Integer>>>> outlets = readTablesMap
				.entrySet();
		Iterator<Entry<String, HashMap<Integer, HashMap<Integer, Integer>>>> outletIte = outlets
				.iterator();
		byte[] rtCmd;
		// 循环插座
		while (outletIte.hasNext()) {
			Entry<String, HashMap<Integer, HashMap<Integer, Integer>>> outlet = outletIte
					.next();
			String uid = outlet.getKey();
			HashMap<Integer, HashMap<Integer, Integer>> tablesMap = outlet
					.getValue();
			// Every uid in readTablesMap also needs a flag in outletsFlagMap, because the value is
			// unboxed into an int.
			int outletFlag = outletsFlagMap.get(uid);
			String ip = MinaService.outletUidToIpMap.get(uid);// 最终发送的真实ip

			// 迭代出表
			Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap
					.entrySet();
			Iterator<Entry<Integer, HashMap<Integer, Integer>>> ite = tables
					.iterator();
			
			// 循环表
			while (ite.hasNext()) {
				Entry<Integer, HashMap<Integer, Integer>> table = ite.next();
				int tableNo = table.getKey();
				HashMap<Integer, Integer> packetsMap = table.getValue();
				if (outletFlag >= 13) {
					// 读取表命令
					rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
							packetsMap.get(0), 0, 0);
					int sendRet = MinaService.send(rtCmd, ip);
					if (sendRet != 0) {
						sendRet = MinaService.send(rtCmd, ip);
					}
					handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
					handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, DelayTime.RESEND_UDP_TIME);
					handler.removeMessages(What.RT_TIMEOUT_WHAT);
					handler.sendEmptyMessageDelayed(What.RT_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
				}
			}
		}
		LogUtil.d(TAG, "readAllOutletTable() - end");
	}

	/**
	 * 处理读版本表返回的数据
	 * 
	 * @param mContext 
	 * @param handler
	 * @param buf
	 *            mina返回的byte[]数组
	 * @param uid
	 *            返回uid
	 * @param packageLen
	 *            返回包长度
	 * @param tablesMap
	 */
	public static void progressVersionTable(Context mContext, Handler handler,
			byte[] buf, String uid, int packageLen,
			Map<Integer, HashMap<Integer, Integer>> tablesMap) {
		// Version-table reply for the single-socket flow. Each reported table version is compared
		// with the stored one, and tables that differ are queued in tablesMap. Table 4 is always
		// added. The reads are then sent by rtTable, and the loss-check and timeout timers are
		// armed.
		LogUtil.d(TAG, "progressVersionTable() - start progressVersionTables");
		// The version reply has arrived, so its resend and timeout timers are cancelled before any
		// parsing.
		handler.removeMessages(What.READ_VERSION_RESEND_WHAT);
		handler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
		// 先从表中取出该手机的该uid对该手机的版本表
		OutletVersionDao outletVersionDao = new OutletVersionDao(mContext);
		List<OutletVersion> outletVersions = outletVersionDao
				.queryOutletVerionByUid(uid);
		// 创建一个版本号存储的hashmap
		Map<Integer, Integer> versionMap = new HashMap<Integer, Integer>();
		// 格式为{tableNo1,version1},{tableNo2,version2}·····
		for (OutletVersion outletVersion : outletVersions) {
			versionMap.put(outletVersion.getTableNo(),
					outletVersion.getTableVersion());
		}

		// 记录数据从第28个字节开始
		int position = 28;
		// 第几个数值对（从0开始）
		int cordNum = 0;
		// 记录长度[2],跳过[2],表的序号[2],表的版本号[2]
		while (packageLen > position && position + 8 <= buf.length) {
			// 记录长度加2（加上记录长度占的2个byte）,就是这个表记录的结束位置,从position位开始
			int recordLen = StringUtil.byte2Int2(buf, position)
					+ 2;
			position += 2;
			// 跳过2个字节
			position += 2;
			// 表的序号
			int tableNo = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			// 表的版本号
			int tableVersion = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			LogUtil.d(TAG, "progressVersionTable()-tableNo2="
					+ tableNo + ",插座版本=" + tableVersion+",手机版本="+versionMap.get(tableNo));
			// 偏移量
			cordNum++;
			// The next record's start is found from the record count times this record's length,
			// so records are assumed to be equal-sized. Example: a length field of 6 gives
			// recordLen 8, so the second record starts at 1*8+28 = 36 and the third at 44.
			int position2 = cordNum*recordLen+28;
			position = position2;
			// Table 1 is the version table itself and is never queued for reading.
			if (tableNo != 1) {
				// 表的版本
				if (versionMap.get(tableNo) == null
						|| versionMap.get(tableNo) != tableVersion) {// 这个表的版本号不同，需要读取这个表
					LogUtil.e(TAG, "progressVersionTable() - 要读取[" + uid
							+ "]插座下[ " + tableNo + " ]表,[" + tableVersion + "]版本");
					LogUtil.d(TAG, "progressVersionTable() - tablesMap="
							+ tablesMap);
					// When the caller passes null, the new map exists only in this method; it is
					// still the map that rtTable below sends from.
					if (tablesMap == null) {
						tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
					}
					HashMap<Integer, Integer> packetsMap = tablesMap
							.get(tableNo);
					if (packetsMap == null) {
						packetsMap = new HashMap<Integer, Integer>();
					}
					// key值为0作为版本
					packetsMap.put(0, tableVersion);
					tablesMap.put(tableNo, packetsMap);
					//删除定时表
					if (tableNo == 3) {
						LogUtil.d(TAG, "progressVersionTable() - 删除["+uid+"]插座的定时数据");
						TimingDao timingDao = new TimingDao(mContext);
						timingDao.delAllTimmingsByUid(uid);
					}
				}
			}
			
		}
		//总是读取插座表(4)
		if (tablesMap == null) {
			tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
		}
		// Table 4 is queued even when its version matched, with version 0 under key 0, so the
		// socket table is read on every pass.
		if (!tablesMap.containsKey(4)) {
			
			HashMap<Integer, Integer> packetsMap = new HashMap<Integer, Integer>();
			packetsMap.put(0, 0);
			tablesMap.put(4, packetsMap);
		}
		LogUtil.e(TAG, "progressVersionTable() - tablesMap=" + tablesMap);
		
		outletVersions.clear();
		versionMap.clear();
		
		// Old loss-check and timeout timers are removed before rtTable sends, so only the delays
		// scheduled below remain.
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.removeMessages(What.RT_TIMEOUT_WHAT);
		rtTable(tablesMap, uid, SocketModel.getModel(mContext, uid));
		
		int model = SocketModel.getModel(mContext, uid);
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, model==1?DelayTime.RESEND_UDP_TIME:DelayTime.RESEND_TCP_TIME);
		handler.sendEmptyMessageDelayed(What.RT_TIMEOUT_WHAT, model==1?DelayTime.READ_TABLES_TIMEOUT_UDP:DelayTime.READ_TABLES_TIMEOUT_TCP);
		LogUtil.d(TAG, "progressVersionTable() - end");
	}

	/**
	 * 处理读版本表返回的数据
	 * 
	 * @param mContext
	 * @param handler
	 * @param buf
	 *            mina返回的byte[]数组
	 * @param uid
	 *            返回uid
	 * @param packageLen
	 *            返回包长度
	 *@param readTablesMap 
	 *需要读取的表
	 *readTablesMap=
	 *{
	 * +uid=
	 * {
	 *  	+表号=
	 *  	{
	 *			+0=插座版本
	 * 			+-1=尾包的包号
	 *  		+2=读取到的包
	 *  		+3=读取到的包
	 *  		+4=读取到的包
	 *  	}
	 * }
	 *}
	 */
	public static void progressVersionTables(Context mContext,
			Handler handler, byte[] buf, String uid, int packageLen,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			Map<String, Integer> outletsFlagMap) {
		// Multi-socket version-table handler. Queued tables go into readTablesMap under the uid,
		// the socket flag becomes 13, and readAOutletTable sends the reads for this socket only.
		LogUtil.d(TAG, "progressVersionTables() - start progressVersionTables");
		// 先从表中取出该手机的该uid对该手机的版本表
		OutletVersionDao outletVersionDao = new OutletVersionDao(
				mContext);
		List<OutletVersion> outletVersions = outletVersionDao
				.queryOutletVerionByUid(uid);
		// 创建一个版本号存储的hashmap
		Map<Integer, Integer> versionMap = new HashMap<Integer, Integer>();
		// 格式为{tableNo1,version1},{tableNo2,version2}·····
		for (OutletVersion outletVersion : outletVersions) {
			versionMap.put(outletVersion.getTableNo(),
					outletVersion.getTableVersion());
		}

		// 记录数据从第28个字节开始
		int position = 28;
		// 第几个数值对（从0开始）
		int cordNum = 0;
		// 记录长度[2],跳过[2],表的序号[2],表的版本号[2]
		HashMap<Integer, HashMap<Integer, Integer>> tablesMap = null;
		// Both variables keep the last values set in the loop and are reused after it when table 4
		// is added.
		HashMap<Integer, Integer> packetsMap = null;
		while (packageLen > position && position + 8 <= buf.length) {
			// 记录长度加2（加上记录长度占的2个byte）,就是这个表记录的结束位置,从position位开始
			int recordLen = StringUtil.byte2Int2(buf, position)
					+ 2;
			position += 2;
			// 跳过2个字节
			position += 2;
			// 表的序号
			int tableNo = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			// 表的版本号
			int tableVersion = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			LogUtil.d(TAG, "progressVersionTables() - aRecordLen=" + recordLen
					+ ",tableNo2=" + tableNo
					+ ",tableVersion=" + tableVersion + ",versionMap="  + versionMap);
			// 偏移量
			cordNum++;
			int position2 = cordNum*recordLen+28;
			position = position2;
			if (tableNo != 1) {
				// 表的版本
				if (versionMap.get(tableNo) == null
						|| versionMap.get(tableNo) != tableVersion) {// 这个表的版本号不同，需要读取这个表
					LogUtil.e(TAG, "progressVersionTables() - 要读取[" + uid
							+ "]插座下[ " + tableNo + " ]表,[" + tableVersion + "]版本");
					
					// The map is fetched from readTablesMap for each changed table, so entries
					// already stored for this uid are kept and extended.
					tablesMap = readTablesMap.get(uid);
					if (tablesMap == null) {
						tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
					}
					packetsMap = tablesMap
							.get(tableNo);
					if (packetsMap == null) {
						packetsMap = new HashMap<Integer, Integer>();
					}
					// key值为0作为版本
					packetsMap.put(0, tableVersion);
					tablesMap.put(tableNo, packetsMap);
					
					readTablesMap.put(uid, tablesMap);
					
					if (tableNo == 3) {
						TimingDao timingDao = new TimingDao(mContext);
						timingDao.delAllTimmingsByUid(uid);
					}
				}
				// Every non-version record cancels the version timeout, whether or not its table
				// changed.
				handler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
			}
		}

		// After this block readTablesMap always has an entry for the uid. If no table changed, a
		// new map with only table 4 (version 0) is stored. If table 4 is missing, it is added and
		// the map is stored again.
		if (tablesMap == null) {
			tablesMap = new HashMap<Integer, HashMap<Integer, Integer>>();
			packetsMap = new HashMap<Integer, Integer>();
		}
		if (packetsMap == null) {
			packetsMap = new HashMap<Integer, Integer>();
		}
		if (!tablesMap.containsKey(4)) {
			packetsMap = new HashMap<Integer, Integer>();
			packetsMap.put(0, 0);//插座没有返回4版本表，避免空指针
			tablesMap.put(4, packetsMap);
			readTablesMap.put(uid, tablesMap);
		}
		// The flag must be 13 before readAOutletTable runs, because that method sends nothing for
		// any other flag; reReadLosePackets has the same requirement.
		outletsFlagMap.put(uid, 13);
		LogUtil.e(TAG, "progressVersionTables() - readTablesMap=" + readTablesMap);
		LogUtil.e(TAG, "progressVersionTables() - outletsFlagMap=" + outletsFlagMap);
		
		handler.removeMessages(What.READ_VERSION_RESEND_WHAT);
		handler.removeMessages(What.READ_VERSION_TIMEOUT_WHAT);
		
		outletVersions.clear();
		versionMap.clear();
		
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.removeMessages(What.RT_TIMEOUT_WHAT);
		
		//按插座读，一个一个插座读,读版本表返回后判断是哪个插座的哪个表需要读，放入到readTablesMap中
		LogUtil.d(TAG, "progressVersionTables() - readTablesMap="+readTablesMap);
		readAOutletTable(readTablesMap.get(uid), outletsFlagMap, uid);
		int model = SocketModel.getModel(mContext, uid);
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, model==1?DelayTime.RESEND_UDP_TIME:DelayTime.RESEND_TCP_TIME);
		
		handler.sendEmptyMessageDelayed(What.RT_TIMEOUT_WHAT, model==1?DelayTime.READ_TABLES_TIMEOUT_UDP:DelayTime.READ_TABLES_TIMEOUT_TCP);
		LogUtil.d(TAG, "progressVersionTables() - end");
	}

	/**
	 * 处理读功率表返回的数据
	 * @param mContext
	 * @param buf
	 *            mina返回的byte[]数组
	 * @param uid
	 *            返回uid
	 * @param packageLen
	 *            返回包长度
	 */
	public static void progressPower(Context mContext, byte[] buf, String uid,
			int packageLen) {
		// Power records are 10 bytes: 2-byte length, 4-byte measured power, 4-byte timestamp. They
		// are collected into Power objects and inserted in one batch. The loop needs 10 bytes left
		// in buf per record.
		LogUtil.d(TAG, "progressPower() - start progressPower");
		// 记录数据从第28个字节开始
		int position = 28;
		// 创建出时间序列型功率列表
		List<Power> powers = new ArrayList<Power>();
		// 第几个记录（从0开始）
		int recordNum = 0;
		// 记录长度[2],功率[4],时间[4]
		while (packageLen > position && position + 10 <= buf.length) {
			// 记录长度加2（加上记录长度占的2个byte）,就是这个表记录的结束位置
			int recordLen = StringUtil.byte2Int2(buf, position) + 2;
			position += 2;
			
			// 测量功率
			long tMeasurePower = StringUtil.bytes2Int2(buf, position, 4);
			position += 4;
			// 时间
			long timeStamp = StringUtil.bytes2Int2(buf, position, 4);
			position += 4;
			// 记录序号++,（从0开始的）
			recordNum++;
			// 偏移量
			int position2 = recordNum*recordLen+28;
			position = position2;
			Power power = new Power();
			power.setUid(uid);
			power.setW(tMeasurePower);
			power.setTime(timeStamp);
			powers.add(power);
		}
		PowerDao powerDao = new PowerDao(mContext);
		powerDao.insPowers(powers);
		powers.clear();
		LogUtil.d(TAG, "progressPower() - end");
	}

	/**
	 * 处理读定时表返回的数据
	 * @param mContext
	 * @param buf
	 *            mina返回的byte[]数组
	 * @param uid
	 *            返回uid
	 * @param packageLen
	 *            返回包长度
	 */
	public static void progressCrontab(Context mContext, byte[] buf,
			String uid, int packageLen) {
		// A timing record spans 30 bytes: length, timing number, a 16-byte name, a 2-byte flag
		// stored as the timing's value, a 2-byte year, then one byte each for month, day, hour,
		// minute, second and weekday. At least 30 bytes must remain in buf.
		LogUtil.d(TAG, "progressCrontab() - start progressCrontab");
		// 记录数据从第28个字节开始
		int position = 28;
		// 记录序号
		int recordNum = 0;
		List<Timing> list = new ArrayList<Timing>();
		while (packageLen > position && position + 30 <= buf.length) {
			// 记录长度加2（加上记录长度占的2个byte）
			int recordLen = StringUtil.byte2Int2(buf, position) + 2;
			position += 2;
			int timmingNo = StringUtil.byte2Int2(buf, position);
			position += 2;
			byte[] name0 = new byte[16];
			for (int i = 0; i < name0.length; i++) {
				name0[i] = buf[position + i];
			}
			String name = Tools.bytesToString(name0);
			position += 16;
			int orFlag = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			// 年[2]，月/日[1]，时/分/秒/天[1]（星期），
			int year = StringUtil
					.byte2Int2(buf, position);
			position += 2;
			// 月[1]
			int month = buf[position] & 0xff;
			position += 1;
			// 日[1]
			int day = buf[position] & 0xff;
			position += 1;
			// 时[1]
			int hour = buf[position] & 0xff;
			position += 1;
			// 分[1]
			int minute = buf[position] & 0xff;
			position += 1;
			// 秒[1]
			int second = buf[position] & 0xff;
			position += 1;
			// 星期[1]
			int week = buf[position] & 0xff;
			position += 1;
			// 记录序号++
			recordNum++;
			// 偏移量
			int position2 = recordNum*recordLen+28;
			position = position2;
			Timing timing = new Timing();
			timing.setTimmingNo(timmingNo);
			timing.setName(name);
			timing.setValue(orFlag);
			timing.setYear(year);
			timing.setMonth(month);
			timing.setDay(day);
			timing.setHour(hour);
			timing.setMinute(minute);
			timing.setSecond(second);
			timing.setWeek(week);
			timing.setUid(uid);
			list.add(timing);
			LogUtil.e(TAG, "progressCrontab() - adjustTimeToLocal" + timing);
		}
		TimingDao timmingDao = new TimingDao(mContext);
		// 将该表的定时数据存入到本地中
		timmingDao.insTimmings(list);
		list.clear();
		LogUtil.d(TAG, "progressCrontab() - end progressCrontab");
	}

	/**
	 * 处理读插座表返回的数据
	 * 
	 * @param mContext
	 * @param buf
	 *            mina返回的byte[]数组
	 * @param uid
	 *            返回uid
	 * @param packageLen
	 *            返回包长度
	 */
	public static void progressOutlet(Context mContext, byte[] buf, String uid,
			int packageLen) {
		// Parses socket-table records and updates outlets already in the database; the whole loop
		// runs while holding LOCK.
		LogUtil.d(TAG, "progressOutlet() - start progressOutlet");
		synchronized (LOCK) {
			// 记录数据从第28个字节开始
			int position = 28;
			// 记录序号
			int recordIndex = 0;
			// 将插座信息存入到数据库
			while (packageLen > position && position + 136 <= buf.length) {
				// 记录长度加2（加上记录长度占的2个byte）
				int recordLen = StringUtil
						.byte2Int2(buf, position) + 2;
				position += 2;

				int outletNo = StringUtil.byte2Int2(
						buf, position);
				position += 2;
				// 版本
				String versionID = StringUtil.bytesToHexString(buf,
						position, 2);
				position += 2;
				// The uid inside the record, not the one in the packet header, selects the outlet
				// that is looked up and updated.
				String uid1 = StringUtil.bytesToHexString(
						buf, position, 12).trim();
				position += 12;
				// 本地密码
				String localPassword1 = StringUtil
						.bytesToHexString(buf, position, 12)
						.trim();
				position += 12;
				// 远程密码
				String remotePassword = StringUtil
						.bytesToString(buf, 12, position).trim();
				position += 12;

				// 插座设备的命名，16字节
				byte[] name0 = new byte[16];
				// 用来判断是否是全FF
				int tempLen = 0;
				// tempLen counts bytes equal to 0xff; when all 16 are 0xff, the name is treated as
				// unset and becomes an empty string.
				for (int i = 0; i < name0.length; i++) {
					name0[i] = buf[position + i];
					if ((name0[i] & 0xff) == 0xff) {
						tempLen++;
					}
				}
				String name = Tools.bytesToString(name0).trim();
				if (name0.length == tempLen) {
					name = "";
				}
				position += 16;
				// 操作标记位
				int operateType = StringUtil.byte2Int2(
						buf, position);
				position += 2;

				// 硬件版本号,4个字节
				int hardwVersion = StringUtil.bytes2Int2(buf, position);
				position += 4;

				// 固件（CPU）版本号,4个字节
				int firmwareVersion = StringUtil.bytes2Int2(buf, position);
				position += 4;

				// CC3000固件版本号,4个字节
				int CC3000FirmwareVersion = StringUtil.bytes2Int2(buf, position);
				position += 4;

				// 静态服务器端口
				int staticServerPort = StringUtil.byte2Int2(buf,
						position);
				position += 2;

				// 静态服务器IP
				String staticServerIP = StringUtil.bytesToHexString(buf, position,
						4);
				position += 4;

				// 域名服务器地址端口
				int domainServerPort = StringUtil.byte2Int2(buf,
						position);
				position += 2;

				// 域名,服务器
				byte[] domainName0 = new byte[40];
				for (int i = 0; i < domainName0.length; i++) {
					domainName0[i] = buf[position + i];
				}
				String domainName = Tools.bytesToString(domainName0).trim();
				position += 40;

				// 本地静态IP地址
				String localStaticIP = StringUtil.bytesToHexString(buf, position,
						4);
				position += 4;

				// 本地网关地址
				String localGateway = StringUtil.bytesToHexString(buf, position,
						4);
				position += 4;

				// 本地掩码
				String localNetMask = StringUtil.bytesToHexString(buf, position,
						4);
				position += 4;

				// 夏令时开关
				int DST = buf[position] & 0xff;
				position += 1;

				// 链接模式设置
				int discoverMode = buf[position] & 0xff;
				position += 1;

				// 时区设置
				int timeZoneSet = buf[position] & 0xff;
				position += 1;

				// 时区,带符号的整型
				int timeZone = 0;
				// 获取数据的最高位,是否是负数。//byte & 0x80 就会变成 0 或者0x80
				int flag = buf[position] & 0x80;
				if (flag == 0) {// 如果是非负数
					timeZone = buf[position] & 0xff;
				} else {// 如果是负数，高24位补1
					timeZone = ((0xffffff << 8) + (buf[position] & 0xff));
				}
				position += 1;
				Outlet outlet = new Outlet();
				// 获取版本
				Outlet outlet2 = new OutletDao(mContext).queryOutletByUid(uid1);
				// A record whose uid is not in the database is skipped, but position still
				// advances by recordLen so the next record is found.
				if (outlet2 == null) {
					position = ++recordIndex*recordLen+28;
					continue;
				}
				String model = outlet2.getModel();
				if (model != null) {
					// The model string from index 4 onward is parsed as a number. A value above 0
					// means four countdown bytes (type, command, 2-byte seconds) follow the time
					// zone, and they are read only when buf is long enough.
					int ve = Integer.valueOf(model.substring(4));
					LogUtil.d(TAG, "progressOutlet()-插座[" + uid1 + "]版本["+ ve +"]");
					// 版本大于0并且数据足够时才读取倒计时字段
					if (ve > 0 && buf.length > position+3) {
						// 倒计时类型
						int countdownType = buf[position] & 0xff;
						position += 1;
						// 操作命令
						int command = buf[position] & 0xff;
						position += 1;
						// 秒数
						int second = StringUtil.byte2Int2(buf, position);
						position += 2;
						outlet.setCountdownType(countdownType);
						outlet.setCommand(command);
						outlet.setSecond(second);
					}
				}
				// Stepping uses recordLen, so the optional countdown bytes just read do not shift
				// where the next record starts.
				recordIndex++;
				// 偏移量
				int position2 = recordIndex*recordLen+28;
				position = position2;
				
				outlet.setOutletNo(outletNo);
				outlet.setVersionID(versionID);
				outlet.setUid(uid1);
				outlet.setLocalPassword(localPassword1);
				outlet.setRemotePassword(remotePassword);
				outlet.setName(name);
				outlet.setOperateType(operateType);
				outlet.setHardwVersion(hardwVersion);
				outlet.setFirmwareVersion(firmwareVersion);
				outlet.setCC3000FirmwareVersion(CC3000FirmwareVersion);
				outlet.setStaticServerPort(staticServerPort);
				outlet.setStaticServerIP(staticServerIP);
				outlet.setDomainServerPort(domainServerPort);
				outlet.setDomainName(domainName);
				outlet.setLocalStaticIP(localStaticIP);
				outlet.setLocalGateway(localGateway);
				outlet.setLocalNetMask(localNetMask);
				outlet.setDST(DST);
				outlet.setDiscoverMode(discoverMode);
				outlet.setTimeZoneSet(timeZoneSet);
				outlet.setTimeZone(timeZone);
				LogUtil.d(TAG, "progressOutlet() - 接收到的插座：outlet="+outlet);
				OutletDao outletDao = new OutletDao(mContext);
				// The rebuilt Outlet is written; its countdown fields stay unset when the model
				// check above did not read them.
				outletDao.updOutlet(outlet);
			}
			LogUtil.d(TAG, "progressOutlet() - end");
		}
	}
	
	
	/**
	 * 找出所有读表丢包，重新读取包
	 * @param readTablesMap
	 * readTablesMap
	 * {
	 * 	获取插座下的表的hashMap	uid：插座uid,value:该插座中需要读取的表和该表的包的hashMap表
	 * 	{
	 * 		获取需要读取的表和表中所有包的已读数量	key:表号,value:某表中包的hashMap表
	 *  	{
	 *  		某表中包的hashMap表	key:包号或者特殊值
	 *  		{}
	 * 		}
	 *  }
	 * }
	 * @param outletsFlagMap 插座的读取状态，只处理状态为13（已经读完版本表）的插座
	 * @param handler
	 */
	public static void reReadLosePackets(
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			Map<String, Integer> outletsFlagMap,Handler handler) {
		// For each socket in readTablesMap whose flag is exactly 13, re-requests the missing parts
		// of each table; a socket with a null table map is skipped.
		LogUtil.d(TAG, "reReadLosePackets() - start reReadLosePackets()");
		LogUtil.d(TAG, "reReadLosePackets() - readTablesMap=" + readTablesMap);
		LogUtil.d(TAG, "reReadLosePackets() - outletsFlagMap=" + outletsFlagMap);
		int sessionId = WifiOutletApplication.getInstance().getSessionId();
		Iterator<Entry<String, HashMap<Integer, HashMap<Integer, Integer>>>> outletIte = readTablesMap
				.entrySet().iterator();// 迭代出插座
		byte[] rtCmd;
		// 循环插座
		while (outletIte.hasNext()) {
			Entry<String, HashMap<Integer, HashMap<Integer, Integer>>> entry = outletIte
					.next();
			String uid = entry.getKey();
			HashMap<Integer, HashMap<Integer, Integer>> tablesMap = entry
					.getValue();
			if (tablesMap == null) {
				LogUtil.e(TAG, "reReadLosePackets() - 检查包丢失-tablesMap=空，readTablesMap=" + readTablesMap);
				continue;
			}

			Integer outletFlag = outletsFlagMap.get(uid);
			String ip = MinaService.outletUidToIpMap.get(uid);//最终发送的真实ip

			// 迭代出全部的表
			Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap
					.entrySet();
			Iterator<Entry<Integer, HashMap<Integer, Integer>>> ite = tables
					.iterator();
			// 遍历表
			while (ite.hasNext()) {
				Entry<Integer, HashMap<Integer, Integer>> table = ite.next();
				Integer tableNo = table.getKey();
				HashMap<Integer, Integer> packetsMap = table.getValue();
				
				if (outletFlag == 13) {
					// With the tail known, packets 1 to tail-1 are checked, and the tail itself is
					// present because it was stored with its own number. Example: tail 5 with keys
					// {0,1,3,5,-1} re-requests packets 2 and 4, using flag 1 and packet number i.
					if (packetsMap.containsKey(-1)) {// 已收到尾包，检查中间丢失的包
						// 获取包的最大包序
						Integer maxPacketNum = packetsMap.get(-1);
						for (int i = 1; i < maxPacketNum; i++) {
							if (!packetsMap.containsKey(i)) {// 如果没有这个包，就重新读这个包的数据
								LogUtil.e("reReadLosePackets() - [" + uid + "]插座下["
												+ tableNo + "]表下的[" + i
												+ "]包丢失，重新读取该包");
								rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
										packetsMap.get(0), 1, i);
								sendRtCmd(rtCmd,ip);
							}
						}
					}else if (packetsMap.containsKey(0) && packetsMap.size() == 1) {//只有版本，没有收到任何包
						LogUtil.e("reReadLosePackets() - [" + uid + "]插座下["
										+ tableNo + "]表所有包丢失，重新读取该表");
						rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
								packetsMap.get(0), 0, 0);
						sendRtCmd(rtCmd,ip);
					}else{// 未收到尾包，从第1包检查到最大包号+1
						if (packetsMap.containsKey(0) && packetsMap!=null) {
							Integer Version = packetsMap.get(0);
							int maxPacketNum = getMapMaxValue(packetsMap);
							for (int i = 1; i <= maxPacketNum+1; i++) {
								if (!packetsMap.containsKey(i)) {// 如果没有这个包，就重新读这个包的数据
									LogUtil.e("reReadLosePackets() - [" + uid + "]插座下["
													+ tableNo + "]表下的[" + i
													+ "]包丢失，重新读取该包");
									rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
											Version, 1, i);
									sendRtCmd(rtCmd,ip);
								}
							}
							rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
									Version, 1, maxPacketNum+1);
							sendRtCmd(rtCmd,ip);
						}
					}
				}
			}
		}
		// The next loss check is always scheduled with the UDP resend delay, whatever the socket
		// model.
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, DelayTime.RESEND_UDP_TIME);
		LogUtil.d(TAG, "reReadLosePackets() - end");
	}

	/**
	 *@Description ：检查一个插座的包丢失，重新读取丢失的包
	 *@param tablesMap 
	 *{
	 *	+tables
	 * 	{
	 * 		+0=插座版本	
	 *  	+-1=尾包的包号
	 *  	+2=读取到的包
	 *  	+3=读取到的包
	 *  	+4=读取到的包
	 *  }
	 *}
	 *@param outletsFlagMap 插座的读取状态
	 */
	public static void checkLosePackets(HashMap<Integer, HashMap<Integer, Integer>> tablesMap,
			Map<String, Integer> outletsFlagMap,Handler handler,String uid) {
		// Single-socket version of reReadLosePackets: no flag check and the same three cases per
		// table. A table with neither a tail nor a version key is only logged as a system error.
		LogUtil.d(TAG, "checkLosePackets() - start checkLosePackets()");
		LogUtil.d(TAG, "checkLosePackets() - tablesMap=" + tablesMap);
		LogUtil.d(TAG, "checkLosePackets() - outletsFlagMap=" + outletsFlagMap);

		String ip = MinaService.outletUidToIpMap.get(uid);//最终发送的真实ip
		int sessionId = WifiOutletApplication.getInstance().getSessionId();
		// 迭代出全部的表
		Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap
				.entrySet();
		Iterator<Entry<Integer, HashMap<Integer, Integer>>> ite = tables
				.iterator();
		byte[] rtCmd;
		// 循环表
		while (ite.hasNext()) {
			Entry<Integer, HashMap<Integer, Integer>> table = ite.next();
			int tableNo = table.getKey();
			HashMap<Integer, Integer> packetsMap = table.getValue();
			LogUtil.i(TAG, "checkLosePackets() - [" + uid + "]插座的[" + tableNo
					+ "]表的的包packetsMap=" + packetsMap);
			if (packetsMap.containsKey(-1)) {// 已收到尾包，检查中间丢失的包
				// 获取包的最大包序
				Integer maxPacketNum = packetsMap.get(-1);
				for (int i = 1; i < maxPacketNum; i++) {
					if (!packetsMap.containsKey(i)) {// 如果没有这个包，就重新读这个包的数据
						LogUtil.e(TAG,
								"checkLosePackets() - [" + uid + "]插座下["
										+ tableNo + "]表下的[" + i
												+ "]包丢失，重新读取该包");
						rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
								packetsMap.get(0), 1, i);
						sendRtCmd(rtCmd,ip);
					}
				}
			}else if (packetsMap.containsKey(0) && packetsMap.size() == 1) {//只有版本，没有收到任何包
				LogUtil.e(TAG,
						"checkLosePackets() - [" + uid + "]插座下["
								+ tableNo + "]表所有包丢失，重新读取该表");
				rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
						packetsMap.get(0), 0, 0);
				sendRtCmd(rtCmd,ip);
			}else{// 未收到尾包，从第1包检查到最大包号+1
				if (packetsMap.containsKey(0)) {
					// getMapMaxValue never returns less than 1. Example: keys {0} alone would end
					// in the size-1 branch, but {0,3} gives max 3, so packets 1, 2 and 4 are
					// requested, and then 4 again.
					int maxPacketNum = getMapMaxValue(packetsMap);
					for (int i = 1; i <= maxPacketNum+1; i++) {
						if (!packetsMap.containsKey(i)) {// 如果没有这个包，就重新读这个包的数据
							LogUtil.e(TAG,
									"checkLosePackets() - [" + uid + "]插座下["
											+ tableNo + "]表下的[" + i
													+ "]包丢失，重新读取该包");
							rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
									packetsMap.get(0), 1, i);
							sendRtCmd(rtCmd,ip);
						}
					}
					rtCmd = CmdUtil.getReadTableCmd(uid, sessionId, tableNo,
							packetsMap.get(0), 1, maxPacketNum+1);
					sendRtCmd(rtCmd,ip);
				} else {
					LogUtil.e(TAG, "checkLosePackets() - 系统错误");
				}
			}
		}
		handler.removeMessages(What.CHECK_PACKETS_LOSE_WHAT);
		handler.sendEmptyMessageDelayed(What.CHECK_PACKETS_LOSE_WHAT, DelayTime.RESEND_UDP_TIME);
		LogUtil.d(TAG, "checkLosePackets() - end");
	}
	/**
	 * 判断所有插座是否都已读完版本表
	 * @param readTablesMap
	 * @param outletsFlagMap
	 * @return
	 */
	public static boolean isReadVersionTablesFinish(
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			Map<String, Integer> outletsFlagMap){
		// True unless some socket in readTablesMap has a flag below 13. Sockets missing from
		// outletsFlagMap do not block, and an empty readTablesMap yields true.
		boolean isFinish = true;
		Set<String> socketUidKeys = readTablesMap.keySet();
		for (String uid : socketUidKeys) {
			if (outletsFlagMap.containsKey(uid) && outletsFlagMap.get(uid) < 13) {
				isFinish = false;
				LogUtil.e("isReadVersionTablesFinish() - isReadVersionTablesFinish() - 还有插座发送读版本表请求成功，但还没有读取到版本表数据");
				break;
			}
		}
		return isFinish;
	}
	
	public static boolean isReadAllOutletsFinish(
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTablesMap,
			String uid, int tableNo){
		// Removes as it checks. A complete table is removed from the socket's map, a socket left
		// with no tables is removed from readTablesMap, and true is returned only when that
		// removal empties readTablesMap. Precondition: uid and tableNo must still be present.
		LogUtil.d(TAG, "isReadAllOutletsFinish() - start isReadAllOutletsFinish()");
		HashMap<Integer, HashMap<Integer, Integer>> tablesMap = 
				readTablesMap.get(uid);
		HashMap<Integer, Integer> packetsMap = tablesMap.get(tableNo);
		if (packetsMap.containsKey(-1) && packetsMap.containsKey(0)
				&& packetsMap.get(-1) == packetsMap.size()-2) {// 收到的包数等于尾包包号，说明这表已经全部读取完
			tablesMap.remove(tableNo);
			LogUtil.e(TAG, "isReadAllOutletsFinish() - 读取完[" + uid
					+ "]插座下[" + tableNo + "]表。判断是否读取完该插座["+uid+"]");
			if (tablesMap.size() <= 0) {
				LogUtil.e(TAG, "isReadAllOutletsFinish() - 读取完["+uid+"]插座。判断是否读取完所有插座所有表");
				readTablesMap.remove(uid);
				if (readTablesMap.size() <= 0) {
					LogUtil.e("isReadAllOutletsFinish() - 所有数据已经读取完");
					return true;
				}
			}else {
				LogUtil.e(TAG, "isReadAllOutletsFinish() - 该插座还没有读取完所有表tablesMap="+tablesMap);
			}
		}
		LogUtil.d(TAG, "isReadAllOutletsFinish() - end");
		return false;
	}

	public static boolean isAllFinish(
			Map<String, Integer> outletsFlagMap){
		LogUtil.e(TAG, "isAllFinish() - 判断是否读完所有插座："+outletsFlagMap);
		// Only flag 9 counts as unfinished; 13, 0xff or any other value passes, and an empty map
		// yields true.
		boolean isAllfinish = true;
		for (Integer flag : outletsFlagMap.values()) {
			if (flag == 9) {//没有读完
				isAllfinish = false;
				break;
			}
		}
		return isAllfinish;
	}
	
	/**
	 * 判断是否读完指定插座tablesMap的所有表
	 * @param tablesMap
	 * @param tableNo
	 * @return
	 */
	public static boolean isFinish(Map<Integer, HashMap<Integer, Integer>> tablesMap, int tableNo){
		LogUtil.d(TAG, "isFinish(1)-tablesMap[" + tablesMap+"]");
		// Counts the tables that meet the completeness rule: keys 0 and -1 present and size-2
		// equal to the tail number. Example: two tables, one done and one still missing packet 2,
		// give finishCount 1 of 2, so false. An empty map gives 0 == 0, so true.
		boolean isFinish = false;
		int finishCount = 0;
		Set<Entry<Integer, HashMap<Integer, Integer>>> tables = tablesMap
				.entrySet();
		Iterator<Entry<Integer, HashMap<Integer, Integer>>> tableIte = tables
				.iterator();
		// 循环表
		while (tableIte.hasNext()) {
			Entry<Integer, HashMap<Integer, Integer>> entry = tableIte
					.next();
			int tNo = entry.getKey();
			HashMap<Integer, Integer> packetsMap = entry.getValue();
			if (packetsMap.containsKey(-1) && packetsMap.containsKey(0)
					&& packetsMap.get(-1) == packetsMap.size()-2) {// 收到的包数等于尾包包号，说明这表已经全部读取完
				LogUtil.i(TAG, "isFinish()-处理完[" + tNo+"]表");
				finishCount++;
			}
		}
		LogUtil.d(TAG, "isFinish(2)-tablesMap[" + tablesMap+"],finishCount["+finishCount+"]");
		if (finishCount==tablesMap.size()) {//所有的表全部处理完了
			isFinish = true;
		}
		return isFinish;
	}
	private static int getMapMaxValue(Map<Integer,Integer> map){
		// Returns the largest key, never less than 1, so keys 0 and -1 cannot raise it. Example:
		// keys {0,-1} give 1, and keys {0,1,4} give 4.
		int max = 1;
		for (int no : map.keySet()) {
			if (max < no) {
				max = no;
			}
		}
		return max;
	}
	private static void sendRtCmd(byte[] rtCmd,String ip){
		// A non-zero result from MinaService.send counts as failure and gets one retry after 50
		// ms.
		int sendRet = MinaService.send(rtCmd, ip);
		if (sendRet != 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			sendRet = MinaService.send(rtCmd, ip);
		}
	}
	
	public static String getNextOutletUid( Map<String, Integer> outletsFlagMap ){
		// Returns the first uid whose flag is 9 in the map's iteration order, or an empty string
		// when no socket is pending.
		String reUid ="";
		Iterator<Entry<String, Integer>> mapite = outletsFlagMap.entrySet()
				.iterator();
		while (mapite.hasNext()) {
			Entry<String, Integer> en = mapite.next();
			String uid = en.getKey();
			if (en.getValue() == 9) {
				reUid = uid;
				break;
			}
		}
		return reUid;
	}

}
