/*
 * Parses reply packets that arrive from outlets over the socket layer and applies them to the
 * local database, the application singleton and caller-owned collections. Query and login replies
 * update an outlet row, the session id and a per-outlet marker map. The two table-reading flows
 * start when the version table (table 1) arrives. They compare its versions with the stored ones
 * and request each table that changed, plus device table 4. Each data packet is parsed record by
 * record from offset 28 and counted until its terminating packet. Then the flow stores the new
 * version and moves to the next table or outlet. Two handler messages act as timers, and progress
 * is reported to the handler as numeric message codes.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;
import android.os.Handler;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.bo.Power;
import com.zenlavex.smartpoint.bo.Table;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.dao.CountdownDao;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.PowerDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.data.SocketModel;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.mina.SocketType;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static handlers and the log tag, so all shared state lives in the application
 * singleton, the DAOs and the maps and lists that callers pass in and keep between packets.
 */
public class ProgressData {
	private static final String TAG = "ProgressData";//类名

	/**
	 * 处理设备查询
	 * 
	 * @param context
	 * @param receData
	 *            从socket获取的数据
	 * @return 返回处理成功的插座对象
	 */
	public static Outlet progressQuery(Context context, byte[] receData) {
		LogUtil.d(TAG, "start progressQuery()");
		Outlet outlet = null;
		int cmd = 0;
		// The byte at offset 6 is the query result, and only 0 goes on to parsing. Any other value
		// skips the block, so the method returns null because outlet starts as null.
		int status = receData[6] & 0x00ff;
		/**
		 * 0: UDP查询成功 非0: UDP查询失败（查询失败，暂不处理）
		 */
		if (status == 0) {
			OutletDao outletDao = new OutletDao(context);
			// The outlet id is taken from the 12 bytes starting at offset 7 and trimmed. It is the
			// key for every DAO lookup below.
			String uid = StringUtil.bytesToHexString(receData, 7, 12).trim();// 插座的ID
			// On the device activity, an unknown uid gives an Outlet whose outletNo is -1 rather
			// than null. Callers can then tell an unknown outlet apart from the null returned
			// below for a foreign model, and no database row is touched.
			if (WifiOutletApplication.getInstance().getCurrentActivityFlag() == Constant.DEVICEACTIVITY
					&& outletDao.queryOutletByUid(uid) == null) {// 当前界面是设备控制界面，并且未查询到该插座
				outlet = new Outlet();
				outlet.setOutletNo(-1);
				LogUtil.e(TAG, "progressQuery()-设备控制界面，找不到["+uid+"]插座");
				return outlet;// 找不到该插座，直接返回
			}

			// The local password takes the 12 bytes at 19..30, directly after the uid at 7..18.
			String localPassword = StringUtil.bytesToHexString(receData, 19, 12).trim();// 本地密码
			String model = StringUtil.bytesToString(receData, 6, 31);// 产品型号
			String[] productModel_arr = context.getResources().getStringArray(
					R.array.product_model);// 用于区分该数据包是自家的产品还是其他公司的产品发送过来的
			// The first three characters of the decoded model must match the first three of entry
			// index 3 of the product_model array, or the packet is rejected with null before any
			// write. The model must therefore have at least three characters, and the array must
			// have at least four entries.
			String retStr = model.substring(0, 3);
			String wifiStr = productModel_arr[3].substring(0, 3);
			if (!retStr.equals(wifiStr)) {
				LogUtil.e(TAG, "表示是其它产品发送过来的数据model=" + model
						+ ",retStr=" + retStr + ",wifiStr=" + wifiStr);
				return null;// 无法识别的插座
			}
			// The time starts at offset 37 and the channel status sits at 41, four bytes later, so
			// the time field spans 37..40.
			long time = StringUtil.byteTolong(receData, 37);// 当前时间
			// The status variable is reused here. It first held the query result, and from now on
			// it holds the switch-status byte that is stored on the outlet.
			status = receData[41] & 0xff;// 插座通道开关状态：紧紧用来判断插座第一通道的开关状态，最个末尾代表第8通道，依次递减
			LogUtil.d("time", "uid=" + uid + ",model=" + model + ",time=" + time
					+ ",status=" + status);
			OutletVersionDao outletVersionDao = new OutletVersionDao(context);
			// No version row for table 1 is taken to mean the outlet is seen for the first time.
			// Its version rows are created, along with one countdown row whose fields are all zero
			// except command 255, so later reads and updates find existing rows.
			OutletVersion outletVersion = outletVersionDao
					.queryOutletVerionByUidAndTableNo(uid, 1);// 将version表插一条记录
			if (outletVersion == null) {
				outletVersionDao.insOutletVersions(uid);
				// 同时插入一条倒计时记录
				Countdown countdown = new Countdown();
				countdown.setUid(uid);
				countdown.setCommand(255);
				countdown.setOperation(0x00);
				countdown.setSecond(0);
				countdown.setStartTime(0x00);
				CountdownDao countdownDao = new CountdownDao(context);
				countdownDao.insCountdown(countdown);
			}

			// The IP comes from the uid-to-IP map kept by MinaService and can be null if no entry
			// was recorded for this uid.
			String ip = MinaService.outletUidToIpMap.get(uid);// 设备的IP
			// cmd is set to 0 at the top and never changed, so a new Outlet is always built here
			// before the setters run.
			if (cmd == 0) {
				outlet = new Outlet();
			}
			outlet.setUid(uid);
			outlet.setLocalPassword(localPassword);
			outlet.setModel(model);
			outlet.setTime(time);
			outlet.setStatus(status);
			outlet.setUdpIp(ip);
			outlet.setUdpPort(MinaService.udpPort);
			// The returned object and the database row receive the same values in the same call
			// path, so the caller sees what was just persisted.
			outletDao.updOutlet(uid, localPassword, model, time, status, ip,
					MinaService.udpPort);
		}
		LogUtil.d(TAG, "end progressQuery()");
		return outlet;
	}

	/**
	 * 处理登录
	 * 
	 * @param context
	 * @param receData
	 *            从socket获取的数据
	 * @return 登录结果码:0-成功,1-失败,8-插座不在线
	 */
	public static int progressLogin(Context context, byte[] receData) {
		LogUtil.d(TAG, "start progressLogin()");
		// The login reply carries the uid at offset 6 and the session id at 18, with the result at
		// 22 and the switch status at 23.
		String uid = StringUtil.bytesToHexString(receData, 6, 12).trim();// 注意有些有回车换行
		WifiOutletApplication application = WifiOutletApplication.getInstance();
		// The session id is stored only when the socket model for this uid is 2 and the id is
		// nonzero, so a zero id or a reply in another mode never overwrites the current session.
		int sessionId = StringUtil.bytes2Int2(receData, 18);
		int model = SocketModel.getModel(context, uid);
		if(model == 2 && sessionId != 0X0000){// 2: TCP模式
			application.setSessionId(sessionId);
		}
		LogUtil.d(TAG, "sessionId=" + sessionId);
		int result = receData[22] & 0x000000ff;// 登录是否成功:0-成功,1-失败,8-插座不在线(成功和失败都要更新hasRtSocketuid集合)
		int status = receData[23] & 0xff;// 插座开关状态:1-开,0-关,8-插座不在线
		// Result 8 forces the stored status to 2, the same value the read-table handlers write for
		// an offline outlet. For example, result 8 with a status byte of 1 stores 2.
		status = result == 8?2:status;// 不在线状态利用socket包返回值更新
		// The marker map may not exist yet. A fresh map is created when it is null and is written
		// back below, so the first login reply starts it.
		Map<String, Integer> hasRtSockets_map = application.getHasRtSockets_map();// 统计所有已经登录，返回状态未知的插座
		if (hasRtSockets_map == null) {
			hasRtSockets_map = new HashMap<String, Integer>();
		}
		// Result 0 marks the uid with 10. Any other result, including 1 and 8, marks it with 6, so
		// every reply leaves the uid marked as handled.
		if (result == 0) {
			hasRtSockets_map.put(uid, 10);// 登录成功更新该插座状态
		} else {
			hasRtSockets_map.put(uid, 6);// 登录失败标识已处理
		}
		// Setting the map back is what attaches a newly created map to the application, because a
		// map created above is otherwise only local.
		application.setHasRtSockets_map(hasRtSockets_map);

		OutletDao outletDao = new OutletDao(context);
		// The database status is written for every result, including failures, using the value
		// adjusted for result 8.
		outletDao.updOutletStatus(uid, status); // 更新插座状态
		LogUtil.d(TAG,
				"[" + uid + "],result=" + result
						+ ",status=" + status);
		LogUtil.d(TAG, "end progressLogin()");
		return result;
	}

	
	
	/**
	 * 处理TCP登录的插座返回值
	 * 
	 * @param context
	 * @param receData
	 *            从socket获取的数据
	 * @param loginFailOutlets_list
	 *            用于存放验证失败的插座uid
	 * @return 登录返回码，0表示成功
	 */
	public static int progressTcpLogin(Context context, byte[] receData,List<String> loginFailOutlets_list) {
		
		// The packet length at offset 2 bounds the scan for failed uids, and the return code at
		// offset 6 decides whether the scan happens at all.
		int len = StringUtil.byte2Int(receData, 2);//数据包长度
		int loginBackCode = receData[6] & 0xff;//登录返回码
		// Only a zero code stores the session id from offset 7 and rebuilds the failure list. With
		// any other code the list is left as the caller passed it.
		if(loginBackCode == 0){
			int sessionId = StringUtil.bytes2Int2(receData, 7);//socket登录ID
			LogUtil.i(TAG, "有插座登录成功,sessionId="+sessionId);
			WifiOutletApplication.getInstance().setSessionId(sessionId);
			// Clearing the list first keeps only this reply's failures in it, so uids from an
			// earlier login do not linger.
			if(loginFailOutlets_list == null){
				loginFailOutlets_list = new ArrayList<String>();
			}else{
				loginFailOutlets_list.clear();
			}
			//记录验证失败的插座
			int pos = 11;
			// Failed uids follow the session id in 12-byte blocks starting at offset 11. For
			// example, with len 36 the loop reads 11..22 and 23..34, then pos 35 equals len-1 and
			// the loop stops with two uids. The hasBytes check also stops it if the array is
			// shorter than len claims.
			while (pos < len-1 && hasBytes(receData, pos, 12)) {
				LogUtil.d(TAG, "pos="+pos+",len="+len);
				String uid = StringUtil.bytesToHexString(receData, pos, 12).trim();
				pos += 12;
				LogUtil.w(TAG, "["+uid+"]插座验证失败");
				loginFailOutlets_list.add(uid);
			}
		}
		return loginBackCode;
	}
	
	
	
	/**
	 * 处理设备读表（实时版本）
	 * 
	 * @param context
	 * @param handler
	 * @param receData
	 *            从socket获取的数据
	 * @param needSyncOutlets_list
	 *            需要同步数据的插座
	 * @param needReadTables_map
	 *            需要读取的表及其版本号
	 * @param packets_map
	 *            包编号
	 * @return 总是返回-1
	 */
	public static int progressReadTableData(Context context, Handler handler,
			byte[] receData, List<String> needSyncOutlets_list,
			Map<Integer, Integer> needReadTables_map,
			Map<Integer, Integer> packets_map) {
		WifiOutletApplication application = WifiOutletApplication
				.getInstance();
		// The current table and its number come from the application. They are replaced when a
		// version table arrives and passed on to rtNextTable when a table finishes.
		Table currentTable = application.getCurrentTable();// 获取当前读取的表
		int currentTableNo = application.getCurrentTableNo();// 获取当前读取的表编号
		// The length field at offset 2 is the upper bound for every record loop below. Parsing
		// stops once position reaches it.
		int packageLen = StringUtil.byte2Int(receData, 2);// 获取包长
		// 设备uid
		String uid = StringUtil.bytesToHexString(receData, 6, 12).trim();// 注意有些有回车换行
		/**
		 *  0-成功,1-失败,8-插座不在线
		 */
		int status = receData[22] & 0xff;// 是否处理成功
		// Status 8 marks the outlet offline in the database and drops it from the sync list.
		// Status 1 leaves it in the list. Either way rtNextSocket then reports completion or asks
		// the handler to move to the next outlet.
		if (status != 0) {// 插座处理失败或离线
			LogUtil.e(TAG, "[" + uid + "]"
					+ (status == 1 ? "处理失败":"插座不在线"));
			if (status == 8) {
				OutletDao outletDao = new OutletDao(context);
				outletDao.updOutletStatus(uid, 2);// 更新插座为不在线
				needSyncOutlets_list.remove(uid);// 移除该不在线插座
			}
			// 读取下一个插座
			rtNextSocket(application, handler, needSyncOutlets_list);
		} else {
			// The header fields are table number at 23, packet number at 25 and end flag at 27.
			// Records always start at 28, which is why every loop resets position from 28.
			int tableNo = StringUtil.byte2Int2(receData, 23);// 获取表编号
			int packetNo = StringUtil.byte2Int2(receData, 25);// 获取包编号
			int endFlag = receData[27] & 0xff;// 获取该包标志： 0-终止包，1-后续还有数据包
			LogUtil.d(TAG, "packageLen=" + packageLen + ",uid=" + uid
					+ ",tableNo=" + tableNo + ",packetNo=" + packetNo
					+ ",endFlag=" + endFlag);

			// 没有读表超时消息表示已经提示了超时
			if (handler.hasMessages(Constant.READ_TABLES_TIMEOUT_MSG)) {
				// 有包超时信息需要移除
				handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
				// Records are parsed only while READ_TABLES_TIMEOUT_MSG is still queued. Once that
				// timer has fired or been removed, late packets are only logged. The pending
				// packet-loss timer is cleared first and is re-armed further down while the table
				// is incomplete.
				int position = 28;// 初始化数据位置
				/*
				 * 截取插座开关版本（tableNo=1）数据，并更新需要读取的表，
				 * 然后请求读取第一个表的数据
				 */
				
				switch (tableNo) {
				case 1:// 普通版，插座开关版本
					/***************** 获取开关控制的版本号 ********************/
					// 查询出数据库的版本号，判断各个表是否要读取或更新
					OutletVersionDao outletVersionDao = new OutletVersionDao(
							context);
					List<OutletVersion> outletVersions = outletVersionDao
							.queryOutletVerionByUid(uid);
					// The stored versions are keyed by table number so that each incoming record
					// can be checked against them in constant time.
					Map<Integer, Integer> versionMap = new HashMap<Integer, Integer>();// 存数据 库的开关版本集合
					for (OutletVersion outletVersion : outletVersions) {
						versionMap.put(outletVersion.getTableNo(),
								outletVersion.getTableVersion());
					}

					int num = 0;// 循环次数
					int tmpTableNo = 0;// 临时表编号
					int tmpVersion = 0;// 临时插座版本
					// Each version record holds a 2-byte length L, 2 skipped bytes, a 2-byte table
					// number and a 2-byte version, and recordLen is L+2 to cover the length field
					// itself. After each record, position is recomputed as 28 + recordLen*num,
					// which assumes every record has the current record's size. For example, L=6
					// gives recordLen 8, so records sit at 28..35, then 36..43.
					int recordLen = 0;// 每条记录占用字节数
					/************************* 截取一条一条数据 ****************************/
					while (packageLen > position && hasBytes(receData, position, 8)) {
						// 获取每条记录的长度（长度+数据）
						recordLen = StringUtil.byte2Int2(receData, position) + 2;
						// A length that is not positive ends the scan, so the step in the
						// recomputation below is always positive.
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						position += 2; // 位置指向表编号

						tmpTableNo = StringUtil.byte2Int2(receData, position);
						position += 2;// 位置指向表版本号

						tmpVersion = StringUtil
								.byte2Int2(receData, position);
						position += 2;// 位置后移，准备下次截取
						num++;// 递增
						// Position is rebuilt from the record count rather than from the field
						// offsets, so any padding inside a record is skipped.
						position = recordLen * num + 28;

						// 处理数据
						// 如果返回的表版本号和本地版本号一致，跳过该表
						if (versionMap.get(tmpTableNo) != null
								&& versionMap.get(tmpTableNo) == tmpVersion) {
							continue;
						}
						LogUtil.d(TAG, "要读取[ " + tmpTableNo + " ]表,packageLen="
								+ packageLen + ",position=" + position);
						// A table is queued here only if it has no stored version or its version
						// differs. The check above compares an Integer with an int, which unboxes
						// and compares values. The queued value is the device's version, which is
						// saved once the table is fully read.
						needReadTables_map.put(tmpTableNo, tmpVersion);
					}
					outletVersions.clear();// 释放数据
					versionMap.clear();
					// Table 4 is always queued, with version 0 when it was not listed, so the
					// device table is reread on every sync and the map is never empty at the next
					// step.
					if (!needReadTables_map.containsKey(4)) {
						needReadTables_map.put(4, 0);
					}
					LogUtil.d(TAG, "读取完版本号表数据，读取的表" + needReadTables_map);
					// 置开始读的表
					currentTableNo = (Integer) needReadTables_map
							.keySet().toArray()[0];

					// The table read first is the first key of the HashMap key set, so the read
					// order follows the map's iteration order and not the order of the records.
					LogUtil.d(TAG, "当前正在读的表["+ currentTableNo + "]");
					// The Table object tracks the read in progress: operate type 0 and a packet
					// count starting at -1. It is saved in the application so that later packets
					// and rtNextTable use it.
					currentTable = new Table();
					currentTable.setUid(uid);
					currentTable.setTableNo(currentTableNo);
					currentTable.setTableVersion(needReadTables_map
							.get(currentTableNo));
					currentTable.setOperateType(0);// 读表操作
					currentTable.setPacketNo(-1);// 初始化包个数

					// 将当前读取的表保存
					application.setCurrentTable(currentTable);
					application.setCurrentTableNo(currentTableNo);
					// 设置读表超时
					handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
					// The read timeout is restarted so it counts from this request. Sending next
					// requires queryOutletByUid to return an outlet with a non-null UDP IP,
					// because getUdpIp().trim() is called on the result.
					handler.sendEmptyMessageDelayed(Constant.READ_TABLES_TIMEOUT_MSG, DelayTime.READ_TABLES_TIMEOUT_UDP);
					// 根据查询的版本号组成读取表的发送包并向设备请求数据
					if (MinaService.send(
							CmdUtil.getReadTableCmd(currentTable,
									application.getSessionId()),
							new OutletDao(context).queryOutletByUid(uid)
									.getUdpIp().trim()) == 0) {
						// 发送成功，由于发送了读表命令，以前的数据需要删除
						if (currentTableNo == 2) {
							// 删除该设备的电量表
							new PowerDao(context).delPowerByUid(uid);
						} else if (currentTableNo == 3) {
							// 删除该设备的定时表
							new TimingDao(context).delAllTimmingsByUid(uid);
						}
						// A return of 0 from send means success. Only then are the old power or
						// timing rows for this uid deleted, so the packets that follow rebuild
						// those tables from empty and a failed send keeps the previous data.
						LogUtil.d(TAG, "发送成功");
					} else {// 发送失败
						// On a failed send both timers are removed and a toast is shown. Nothing
						// queues another table or outlet, so reading for this outlet stops here.
						handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
						handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
						ToastUtil.showToast(context, R.string.send_fail);
						LogUtil.e(TAG, "发送失败");
					}
					break;
				case 2:// 电量表
						// 存储数据
					List<Power> powers = new ArrayList<Power>();
					// Each power record holds a 2-byte length, a 4-byte w value and a 4-byte time,
					// 10 bytes in all, which the hasBytes check requires before reading.
					int powerNum = 0;
					long w = 0;
					long time = 0;
					Power power = null;// 电量对象
					// The records of one packet are collected and inserted in one batch after the
					// loop. Every packet of table 2 appends to the rows that were cleared when the
					// read was requested.
					while (packageLen > position && hasBytes(receData, position, 10)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						w = StringUtil.bytes2Int2(receData, position, 4);
						position += 4;
						time = StringUtil.bytes2Int2(receData, position, 4);
						position += 4;
						powerNum++;
						position = recordLen * powerNum + 28;

						power = new Power();
						power.setUid(uid);
						power.setW(w);
						power.setTime(time);
						powers.add(power);
					}
					// An empty list, from a packet with no complete record, is still passed to
					// insPowers.
					PowerDao powerDao = new PowerDao(context);
					powerDao.insPowers(powers);
					powers.clear();
					break;
				case 3:// 定时表
						// 记录定时需要占用的字节数
					int timmingNum = 0;
					// A timing record is 30 bytes: length 2, number 2, name 16, value 2, year 2,
					// then month, day, hour, minute, second and week at one byte each
					// (2+2+16+2+2+6=30).
					int timmingNo = 0;
					String name = null;
					int value = 0;
					int year = 0;
					int month = 0;
					int day = 0;
					int hour = 0;
					int minute = 0;
					int second = 0;
					int week = 0;
					byte[] buffer = null;
					List<Timing> timmings = new ArrayList<Timing>();
					Timing timming = null;
					// Requiring 30 bytes before parsing keeps the 16-byte name copy and the
					// single-byte reads inside the array.
					while (packageLen > position && hasBytes(receData, position, 30)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						timmingNo = StringUtil.byte2Int2(receData,
								position);
						position += 2;// 加上定时表编号

						// 读取定时名称
						buffer = new byte[16];
						// The name bytes are copied into their own buffer so that
						// Tools.bytesToString decodes exactly 16 bytes.
						for (int i = 0; i < 16; i++) {
							buffer[i] = receData[position + i];
						}
						name = Tools.bytesToString(buffer);
						position += 16;

						value = StringUtil.byte2Int2(receData, position);
						position += 2;// 加上开关值

						year = StringUtil.byte2Int2(receData, position);
						position += 2;

						month = receData[position] & 0xff;
						position += 1;

						day = receData[position] & 0xff;
						position += 1;

						hour = receData[position] & 0xff;
						position += 1;

						minute = receData[position] & 0xff;
						position += 1;

						second = receData[position] & 0xff;
						position += 1;

						week = receData[position] & 0xff;
						position += 1;

						timmingNum++;
						position = recordLen * timmingNum + 28;

						timming = new Timing();
						timming.setTimmingNo(timmingNo);
						timming.setName(name);
						timming.setValue(value);
						timming.setYear(year);
						timming.setMonth(month);
						timming.setDay(day);
						timming.setHour(hour);
						timming.setMinute(minute);
						timming.setSecond(second);
						timming.setWeek(week);
						timming.setUid(uid);
						// 增加
						timmings.add(timming);
					}
					TimingDao timmingDao = new TimingDao(context);
					// 存储到数据库以便使用
					timmingDao.insTimmings(timmings);
					timmings.clear();
					break;
				case 4:// 设备表
					// A device record is 136 bytes: 2+2+2, uid 12, local password 12, remote
					// password 12, name 16, 2+4+4+4, port 2, IP 4, port 2, domain 40, three 4-byte
					// addresses, and four single bytes. The loop condition checks all of them.
					int outletNum = 0;
					String versionID = null;
					int DST = 0;
					int discoverMode = 0;
					int timeZoneSet = 0;
					int timeZone = 0;
					int sign = 0;
					int outletNo = 0;
					String remotePassword = null;
					int operateType = 0;
					int hardwVersion = 0;
					int firmwareVersion = 0;
					int CC3000FirmwareVersion = 0;
					String localNetMask = null;
					int staticServerPort = 0;
					String staticServerIP = null;
					int domainServerPort = 0;
					String domainName = null;
					String localStaticIP = null;
					String localGateway = null;
					int tempLen = 0;
					String name2 = null;// 定义个中间变量名称
					while (packageLen > position && hasBytes(receData, position, 136)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						outletNo = StringUtil.byte2Int2(receData,
								position); // 表编号
						position += 2;

						versionID = StringUtil.bytesToHexString(receData,
								position, 2); // 表版本号
						position += 2;

						// This assignment overwrites the method's uid. The version update, map
						// removal and next-table calls after the switch therefore use the uid of
						// the last parsed device record.
						uid = StringUtil.bytesToHexString(receData,
								position, 12).trim();
						position += 12;

						String localPassword = StringUtil.bytesToHexString(
								receData, position, 12).trim();
						position += 12;

						remotePassword = StringUtil
								.bytesToString(receData, 12, position).trim();
						position += 12;

						// 读取插座名称
						tempLen = 0;// 初始化为零
						// The 0xFF bytes in the name are counted while copying, so a name made
						// only of 0xFF bytes can be detected below.
						byte[] name3 = new byte[16];
						for (int i = 0; i < 16; i++) {
							name3[i] = receData[position + i];// 将数据包中对应的位置的信息复制到数组里面
							if ((name3[i] & 0xff) == 255) {// 统计值为0xFF的字节
								tempLen++;
							}
						}
						// 读取插座名称
						name2 = Tools.bytesToString(name3).trim();
						// When all 16 bytes are 0xFF, tempLen equals 16 and the name is stored as
						// an empty string instead of decoded text.
						if (name3.length == tempLen) {// 全为0xFF的时候，名称置为空字符串
							name2 = "";
						}
						position += 16;

						operateType = StringUtil.byte2Int2(receData,
								position);

						position += 2;

						hardwVersion = StringUtil.bytes2Int2(receData,
								position);

						position += 4;

						firmwareVersion = StringUtil.bytes2Int2(
								receData, position);
						
						position += 4;
						/**************************** 读取4个字节，组成整形方法 常用 ******************************/
						CC3000FirmwareVersion = StringUtil.bytes2Int2(
								receData, position);
						
						position += 4;

						staticServerPort = StringUtil.byte2Int2(
								receData, position);
						
						position += 2;

						staticServerIP = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						/**************************** 读取2个字节，组成整形方式 常用 ******************************/
						domainServerPort = StringUtil.byte2Int2(
								receData, position);
						
						position += 2;

						byte[] domainName2 = new byte[40];
						for (int i = 0; i < domainName2.length; i++) {
							domainName2[i] = receData[position + i];
						}
						domainName = Tools.bytesToString(domainName2)
								.trim();
						
						position += 40;

						localStaticIP = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						localGateway = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						localNetMask = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						DST = receData[position] & 0xff;
						
						position += 1;

						discoverMode = receData[position] & 0xff;
						
						position += 1;

						timeZoneSet = receData[position] & 0xff;
						
						position += 1;

						// 时区最高位为符号位，负数时高位需要补1
						sign = receData[position] & 0x80;
						
						// The time-zone byte is sign-extended by hand. For example, 0xF8 has the
						// high bit set, so ORing with 0xffffff00 gives 0xFFFFFFF8, which is -8. A
						// byte of 0x08 stays 8.
						if (sign == 0) {// 正数
							timeZone = receData[position] & 0x000000ff;
						} else {// 负数
							timeZone = receData[position] & 0x000000ff;
							timeZone = 0xffffff00 | timeZone;
						}
						position += 1;

						outletNum++;
						// As in the other record loops, position jumps to the start of the next
						// record as 28 + recordLen*count.
						position = recordLen * outletNum + 28;

						// 保存插座对象
						Outlet outlet = new Outlet();
						outlet.setOutletNo(outletNo);
						outlet.setVersionID(versionID);
						outlet.setUid(uid);
						outlet.setLocalPassword(localPassword);
						outlet.setRemotePassword(remotePassword);
						outlet.setName(name2);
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
						LogUtil.d(TAG, "接收到的插座：outlet=" + outlet);

						// 将插座插入数据库
						OutletDao outletDao = new OutletDao(context);
						// Each device record is written with updOutlet as soon as it is parsed,
						// rather than in one batch at the end.
						outletDao.updOutlet(outlet);
					}
					break;
				}
				// Only data tables count packets. The version table's bookkeeping ends once it has
				// queued the reads.
				if (tableNo != 1) {// 非版本号表
					if(packets_map == null){
						packets_map = new HashMap<Integer, Integer>();
					}
					// Packet numbers are stored as keys, so a duplicate packet does not increase
					// the count. Key -1 holds the number of the terminating packet.
					packets_map.put(packetNo, endFlag);
					// 如果是终止包
					if (endFlag == 0) {
						// End flag 0 marks the last packet, and its number becomes the expected
						// packet count.
						packets_map.put(-1, packetNo);
					}
					// 验证是否收完：包个数 = 终止包编号
					LogUtil.i(TAG, "读取完[" + tableNo
							+ "]表下[" + packetNo + "]包。判断是否读取完该表");
					// The table is complete when size-1 (leaving out key -1) equals the
					// terminating number. For example, packets 1 and 2 with 2 as terminator give
					// keys {1,2,-1}, and 3-1=2 completes. If only packet 2 has arrived, 2-1=1 does
					// not, and the packet-loss timer is re-armed.
					if (packets_map.get(-1) == null
							|| packets_map.size() - 1 != packets_map.get(-1)) {// 表示该表数据还没读完
						// 设置包超时
						handler.sendEmptyMessageDelayed(Constant.CHECK_PACKETS_LOSE_MSG, Constant.CHECKPACKETSTIME_UDP);
					} else {// 读完了，需要保存更新后的版本号，如果在这里出现错误，有可能开关不一致
						// 移除超时信息
						handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
						// 更新该表的版本
						OutletVersionDao outletVersionDao = new OutletVersionDao(
								context);
						// The version saved is the one queued from the version table, so the next
						// sync skips this table unless the device's version changes again.
						if (outletVersionDao.updOutletVersion(uid, tableNo,
								needReadTables_map.get(tableNo)) == 0) {// 更新该表的版本
							LogUtil.d(TAG, "更新版本表成功");
						} else {
							LogUtil.e(TAG, "更新版本表失败");
						}
						// 移除该表，读取下一个表数据
						needReadTables_map.remove(tableNo);

						// 判断某个插座是否读取完成，读取完成通知主线程更新界面，没有读完则继续读该插座下一个表
						if (needReadTables_map.size() == 0) {// ** 全部读完 **
							// With no tables left the uid leaves the sync list and rtNextSocket
							// decides the next step. Otherwise rtNextTable requests the next
							// queued table for the same outlet.
							LogUtil.i(TAG, "["+ uid + "]插座下所有表数据已经读取完");

							// 读完后，该插座读取的表数据结束，需要将该插座移除
							needSyncOutlets_list.remove(uid);

							// 查询下一个需要读取的插座
							rtNextSocket(application, handler,
									needSyncOutlets_list);
						} else {
							// 读取下一个表
							rtNextTable(context, application, handler,
									receData, needSyncOutlets_list,
									needReadTables_map, currentTable, uid,
									currentTableNo);
						}
					}
				}
			} else {
				// A packet that arrives after the read timer is gone is ignored here, and its
				// records are not stored.
				LogUtil.d(TAG, "当前的表与返回的表数据的插座uid不一致或者是已经提示了超时");
				LogUtil.d(TAG, "当前的表currentTable="
						+ currentTable);
			}
		}
		// The return value does not depend on the outcome. Callers learn the result through the
		// handler messages and the updated collections.
		return -1;
	}
	
	
	/**
	 * 处理设备读表（普通版）
	 * 
	 * @param context
	 * @param handler
	 * @param receData
	 *            从socket获取的数据
	 * @param readTable_map
	 *            各插座需要读取的表及其包
	 * @param isRtVersion
	 * @return 版本号表返回0，其他情况返回-1
	 */
	public static int readTableData(Context context,Handler handler,
			byte[] receData,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTable_map,
			boolean isRtVersion) {
		OutletVersionDao outletVersionDao = new OutletVersionDao(context);
		WifiOutletApplication application = WifiOutletApplication
				.getInstance();
		// The same header layout as progressReadTableData applies: length at 2, uid at 6, status
		// at 22, table, packet and end flag at 23, 25 and 27.
		int packageLen = StringUtil.byte2Int(receData, 2);// 获取包长
		// 设备uid
		String uid = StringUtil.bytesToHexString(receData, 6, 12).trim();// 注意有些有回车换行
		/**
		 *  0-成功,1-失败,8-插座不在线
		 */
		int status = receData[22] & 0xff;// 是否处理成功
		// A failure removes the uid's whole entry from readTable_map only for status 8.
		// rNextSocket then checks whether any outlet still has tables pending.
		if (status != 0) {// 插座处理失败或离线
			LogUtil.e("readTableData", "[" + uid + "]"
					+ (status == 1 ? "处理失败":"插座不在线"));
			if (status == 8) {
				OutletDao outletDao = new OutletDao(context);
				outletDao.updOutletStatus(uid, 2);// 更新插座为不在线
				readTable_map.remove(uid);// 移除该不在线插座
			}
			// 读取下一个插座
			rNextSocket(application, handler, readTable_map);
		} else {
			int tableNo = StringUtil.byte2Int2(receData, 23);// 获取表编号
			int packetNo = StringUtil.byte2Int2(receData, 25);// 获取包编号
			int endFlag = receData[27] & 0xff;// 获取该包标志： 0-终止包，1-后续还有数据包
			LogUtil.d("readTableData", "packageLen=" + packageLen + ",uid=" + uid
					+ ",tableNo=" + tableNo + ",packetNo=" + packetNo
					+ ",endFlag=" + endFlag);
			// tablesMap maps table number to packetsMap. In packetsMap, key 0 holds the version to
			// save, key -1 the terminating packet number, and every other key a received packet.
			HashMap<Integer, HashMap<Integer,Integer>> tablesMap;
			HashMap<Integer, Integer> packetsMap;
			// 没有读表超时消息表示已经提示了超时
			if (handler
					.hasMessages(Constant.READ_TABLES_TIMEOUT_MSG)) {
				// 有包超时信息需要移除
				handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
				// As in the other flow, records are parsed only while the read-timeout message is
				// pending, and the packet-loss timer is cleared before parsing.
				int position = 28;// 初始化数据位置
				/*
				 * 截取插座开关版本（tableNo=1）数据，并向插座请求读取版本有变化的表
				 */
				switch (tableNo) {
				case 1:// 普通版，插座开关版本
					/***************** 获取开关控制的版本号 ********************/
					// 查询出数据库的版本号，判断各个表是否要读取或更新
					List<OutletVersion> outletVersions = outletVersionDao
							.queryOutletVerionByUid(uid);
					// The stored versions decide which tables are requested. A table whose stored
					// version equals the device version is not requested.
					Map<Integer, Integer> versionMap = new HashMap<Integer, Integer>();// 存数据库的开关版本集合
					for (OutletVersion outletVersion : outletVersions) {
						versionMap.put(outletVersion.getTableNo(),
								outletVersion.getTableVersion());
					}
					// The outlet's UDP IP is read once here and reused for every request this
					// version table triggers, so the outlet row must exist with a non-null IP.
					String ip = new OutletDao(context).queryOutletByUid(uid)
							.getUdpIp().trim();
					// 需要查询和读取的表数据
					tablesMap = readTable_map.get(uid);

					int num = 0;// 循环次数
					int tmpTableNo = 0;// 临时表编号
					int tmpVersion = 0;// 临时插座版本
					// The record layout and the fixed-stride position recalculation are the same
					// as in progressReadTableData.
					int recordLen = 0;// 每条记录占用字节数
					/************************* 截取一条一条数据 ****************************/
					while (packageLen > position && hasBytes(receData, position, 8)) {
						// 获取每条记录的长度（长度+数据）
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						position += 2; // 位置指向表编号

						tmpTableNo = StringUtil.byte2Int2(receData,
								position);
						position += 2;// 位置指向表版本号

						tmpVersion = StringUtil.byte2Int2(receData,
								position);
						position += 2;// 位置后移，准备下次截取
						num++;// 递增
						// Position again moves by whole records from offset 28, so the field reads
						// above only need to stay inside the current record.
						position = recordLen * num + 28;

						// 处理数据
						// 如果返回的表版本号和本地版本号一致，跳过该表
						if (versionMap.get(tmpTableNo) != null
								&& versionMap.get(tmpTableNo) == tmpVersion) {
							continue;
						}
						LogUtil.d("readTableData", "要读取[ " + tmpTableNo
								+ " ]表,packageLen=" + packageLen
								+ ",position=" + position);
						if (tablesMap == null) {
							tablesMap = new HashMap<Integer, HashMap<Integer,Integer>>();
						}
						// 保存需要读取的表和版本号
						packetsMap = new HashMap<Integer, Integer>();
						// 表的版本号存在0键下
						packetsMap.put(0, tmpVersion);
						// Unlike the one-table-at-a-time flow, every changed table is requested
						// inside this loop. All their packets may then arrive interleaved, which
						// is why packets are tracked per table.
						tablesMap.put(tmpTableNo, packetsMap);

						// 根据查询的版本号组成读取表的发送包并向设备请求数据
						byte[] cmd = CmdUtil
								.getReadTableCmd(
										uid,
										application.getSessionId(),
										tmpTableNo,
										tmpVersion, 0,
										0);
						// Old power or timing rows are deleted only when send returns 0, right
						// after that table's request goes out.
						if (MinaService.send(cmd, ip) == 0) {
							// 发送成功，以前的数据需要删除
							if (tmpTableNo == 2) {
								// 删除该设备的电量表
								new PowerDao(context).delPowerByUid(uid);
							} else if (tmpTableNo == 3) {
								// 删除该设备的定时表
								new TimingDao(context).delAllTimmingsByUid(uid);
							}
							LogUtil.d("readTableData", "发送成功");
						}
					}
					// Table 4 is added with version 0 and requested whenever the version table did
					// not list it, so device details are always refreshed.
					if (!tablesMap.containsKey(4)) {
						// 读取设备表数据
						tablesMap.put(4, new HashMap<Integer, Integer>());// 发送读取设备表命令
						tablesMap.get(4).put(0, 0);// 表的版本号存在0键下
						byte[] cmd = CmdUtil.getReadTableCmd(uid,
								application.getSessionId(), 4, 0, 0,
								0);
						if (MinaService.send(cmd, ip) == 0) {
							LogUtil.d("readTableData", "发送成功");
						}
					}
					// 重新设置包超时和读表超时
					handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
					// Both timers are armed with delays chosen by socket type: UDP values for UDP,
					// TCP values otherwise.
					handler.sendEmptyMessageDelayed(Constant.CHECK_PACKETS_LOSE_MSG,
							MinaService.getSocketType() == SocketType.UDP ? Constant.CHECKPACKETSTIME_UDP : Constant.CHECKPACKETSTIME_TCP);
					// 设置读表操作超时
					handler.sendEmptyMessageDelayed(Constant.READ_TABLES_TIMEOUT_MSG,
							MinaService.getSocketType() == SocketType.UDP ? DelayTime.READ_TABLES_TIMEOUT_UDP : DelayTime.READ_TABLES_TIMEOUT_TCP);
					// 当前处理成功
					outletVersions.clear();// 释放数据
					versionMap.clear();
					// Returning 0 here is the only way the method reports that a version table was
					// processed. Every other path returns -1.
					return 0;
				case 2:// 电量表
						// 存储数据
					List<Power> powers = new ArrayList<Power>();
					// Power records are parsed exactly as in progressReadTableData: 10 bytes each,
					// inserted in one batch per packet.
					int powerNum = 0;
					long w;
					long time;
					while (packageLen > position && hasBytes(receData, position, 10)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						w = StringUtil.bytes2Int2(receData, position, 4);
						position += 4;
						time = StringUtil.bytes2Int2(receData, position, 4);
						position += 4;

						powerNum++;
						position = recordLen * powerNum + 28;

						Power power = new Power();
						power.setUid(uid);
						power.setW(w);
						power.setTime(time);
						powers.add(power);

					}
					PowerDao powerDao = new PowerDao(context);
					powerDao.insPowers(powers);
					powers.clear();
					break;
				case 3:// 定时表
						// 记录定时需要占用的字节数
					int timmingNum = 0;
					List<Timing> timmings = new ArrayList<Timing>();
					// Timing records use the same 30-byte layout as in progressReadTableData, with
					// the variables declared per record.
					while (packageLen > position && hasBytes(receData, position, 30)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度
						int timmingNo = StringUtil.byte2Int2(receData,
								position);
						position += 2;// 加上定时表编号
						// 读取定时名称
						byte[] buffer = new byte[16];
						for (int i = 0; i < 16; i++) {
							buffer[i] = receData[position + i];
						}
						String name = Tools.bytesToString(buffer);
						position += 16;

						int value = StringUtil.byte2Int2(receData,
								position);
						position += 2;// 加上开关值
						int year = StringUtil.byte2Int2(receData,
								position);
						position += 2;
						int month = receData[position] & 0xff;
						position += 1;
						int day = receData[position] & 0xff;
						position += 1;
						int hour = receData[position] & 0xff;
						position += 1;
						int minute = receData[position] & 0xff;
						position += 1;
						int second = receData[position] & 0xff;
						position += 1;
						int week = receData[position] & 0xff;
						position += 1;

						timmingNum++;
						position = recordLen * timmingNum + 28;

						Timing timming = new Timing();
						timming.setTimmingNo(timmingNo);
						timming.setName(name);
						timming.setValue(value);
						timming.setYear(year);
						timming.setMonth(month);
						timming.setDay(day);
						timming.setHour(hour);
						timming.setMinute(minute);
						timming.setSecond(second);
						timming.setWeek(week);
						timming.setUid(uid);
						timmings.add(timming);
					}
					TimingDao timmingDao = new TimingDao(context);
					// 存储到数据库以便使用
					timmingDao.insTimmings(timmings);
					timmings.clear();
					break;
				case 4:// 设备表
					int outletNum = 0;
					String versionID;
					int DST;
					int discoverMode;
					int timeZoneSet;
					int timeZone;
					int signal;
					int outletNo;
					String remotePassword;
					int operateType;
					int hardwVersion;
					int firmwareVersion;
					int CC3000FirmwareVersion;
					String localNetMask = null;
					int staticServerPort;
					String staticServerIP;
					int domainServerPort;
					String domainName;
					String localStaticIP;
					String localGateway;
					int tempLen;
					// Device records use the same 136-byte layout as in progressReadTableData.
					while (packageLen > position && hasBytes(receData, position, 136)) {
						recordLen = StringUtil.byte2Int2(receData,
								position) + 2;
						if (recordLen <= 0) {
							break;
						}
						position += 2;// 加上长度

						outletNo = StringUtil.byte2Int2(receData,
								position); // 表编号
						position += 2;

						versionID = StringUtil.bytesToHexString(receData,
								position, 2); // 表版本号
						position += 2;

						// As in the other flow, this overwrites uid, so the bookkeeping after the
						// switch uses the last parsed record's uid.
						uid = StringUtil.bytesToHexString(receData,
								position, 12).trim();
						position += 12;

						String localPassword = StringUtil.bytesToHexString(
								receData, position, 12).trim();
						position += 12;

						remotePassword = StringUtil
								.bytesToString(receData, 12, position).trim();
						position += 12;

						// 读取插座名称
						tempLen = 0;// 初始化为零
						byte[] name = new byte[16];
						for (int i = 0; i < 16; i++) {
							name[i] = receData[position + i];// 将数据包中对应的位置的信息复制到数组里面
							if ((name[i] & 0xff) == 255) {// 统计值为0xFF的字节
								tempLen++;
							}
						}
						// 读取插座名称
						String name2 = Tools.bytesToString(name).trim();
						// A name made only of 0xFF bytes becomes an empty string, matching the
						// other flow.
						if (name.length == tempLen) {// 全为0xFF的时候，名称置为空字符串
							name2 = "";
						}
						position += 16;

						operateType = StringUtil.byte2Int2(receData,
								position);

						position += 2;

						hardwVersion = StringUtil.bytes2Int2(receData,
								position);

						position += 4;

						firmwareVersion = StringUtil.bytes2Int2(
								receData, position);
						
						position += 4;
						/**************************** 读取4个字节，组成整形方法 常用 ******************************/
						CC3000FirmwareVersion = StringUtil.bytes2Int2(
								receData, position);
						
						position += 4;

						staticServerPort = StringUtil.byte2Int2(
								receData, position);
						
						position += 2;

						staticServerIP = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						/**************************** 读取2个字节，组成整形方式 常用 ******************************/
						domainServerPort = StringUtil.byte2Int2(
								receData, position);
						
						position += 2;

						byte[] domainName2 = new byte[40];
						for (int i = 0; i < domainName2.length; i++) {
							domainName2[i] = receData[position + i];
						}
						domainName = Tools.bytesToString(domainName2)
								.trim();
						
						position += 40;

						localStaticIP = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						localGateway = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						localNetMask = StringUtil.bytesToHexString(
								receData, position, 4);
						
						position += 4;

						DST = receData[position] & 0xff;
						
						position += 1;

						discoverMode = receData[position] & 0xff;
						
						position += 1;

						timeZoneSet = receData[position] & 0xff;
						
						position += 1;

						// 时区最高位为符号位，负数时高位需要补1
						signal = receData[position] & 0x80;
						
						// The time zone is sign-extended by hand, for example 0xFE to -2.
						if (signal == 0) {// 正数
							timeZone = receData[position] & 0x000000ff;
						} else {// 负数
							timeZone = receData[position] & 0x000000ff;
							timeZone = 0xffffff00 | timeZone;
						}
						position += 1;

						outletNum++;
						// Position jumps to the next record start as 28 + recordLen*count.
						position = recordLen * outletNum + 28;

						// 保存插座对象
						Outlet outlet = new Outlet();
						outlet.setOutletNo(outletNo);
						outlet.setVersionID(versionID);
						outlet.setUid(uid);
						outlet.setLocalPassword(localPassword);
						outlet.setRemotePassword(remotePassword);
						outlet.setName(name2);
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
						LogUtil.d("readTableData", "接收到的插座：outlet=" + outlet);

						// 将插座插入数据库
						OutletDao outletDao = new OutletDao(context);
						outletDao.updOutlet(outlet);
					}
					break;
				}

				if (tableNo != 1) {// 非版本号表
					
					// 需要查询和读取的表数据
					tablesMap = readTable_map.get(uid);
					// 该表已收到的包
					packetsMap = tablesMap.get(tableNo);
					if (packetsMap == null) {
						packetsMap = new HashMap<Integer, Integer>();
					}
					// Here a packet maps to its own number. The table is complete when size-2
					// equals the terminating number, because keys 0 and -1 are also present. For
					// example, packets 1, 2 and 3 with 3 as terminator give keys {0,1,2,3,-1}, and
					// 5-2=3 completes.
					packetsMap.put(packetNo, packetNo);
					// 如果是终止包
					if (endFlag == 0) {
						packetsMap.put(-1, packetNo);
					}
					LogUtil.d("readTableData", "packetsMap=" + packetsMap);
					LogUtil.d("readTableData", "tablesMap=" + tablesMap);
					LogUtil.d("readTableData", "readTable_map=" + readTable_map);
					// 验证是否收完：包个数 = 终止包编号 + 2（含版本号键和终止包键）
					if (packetsMap.get(-1) != null
							&& packetsMap.size() - 2 == packetsMap.get(-1)) {// 读完了，需要保存更新后的版本号，如果在这里出现错误，有可能开关不一致
						LogUtil.i("readTableData", "读取完[" + tableNo
								+ "]表下[" + packetNo + "]包。判断是否读取完该表");
						// 移除超时信息
						handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
						// 更新该表的版本
						int newVersion = 0;
						// When key 0 is missing the version defaults to 0, so the update below
						// always has a value.
						if (packetsMap.get(0) != null) {
							newVersion = packetsMap.get(0);
						}
						// Unlike the other flow, the result of the version update is not checked
						// here.
						outletVersionDao.updOutletVersion(uid, tableNo, newVersion);
						// 移除该表，读取下一个表数据
						tablesMap.remove(tableNo);
						// 判断某个插座是否读取完成，读取完成通知主线程更新界面，
						// 没有读完则继续读该插座下一个表
						if (tablesMap.size() == 0) {// ** 全部读完 **
							// The outlet is done once no tables remain for it. Its entry is
							// removed before rNextSocket inspects the map size.
							LogUtil.i("readTableData", "["+ uid + "]插座下所有表数据已经读取完");
							// 读完后，该插座读取的表数据结束，需要将该插座移除
							readTable_map.remove(uid);

							// 查询下一个需要读取的插座
							rNextSocket(application, handler,
									readTable_map);
						} else {
							// 读取下一个表
							rNextTable(context, application, handler,
									readTable_map, uid);
						}
					}
					// 重新设置包超时
					handler.removeMessages(Constant.CHECK_PACKETS_LOSE_MSG);
					// The packet-loss timer is re-armed after every data packet, including the one
					// that completes a table, with the delay chosen by socket type.
					handler.sendEmptyMessageDelayed(Constant.CHECK_PACKETS_LOSE_MSG,
							MinaService.getSocketType() == SocketType.UDP ? Constant.CHECKPACKETSTIME_UDP : Constant.CHECKPACKETSTIME_TCP);
				}
			} else {
				// The only effect is this log line; the packet's records are not stored.
				LogUtil.d("readTableData", "当前的表与返回的表数据的插座uid不一致或者是已经提示了超时");
			}
		}
		// 当前处理失败
		return -1;
	}

	/**
	 * 读取其它的表（实时更新）
	 * 
	 * @param context
	 * @param application
	 * @param handler
	 * @param receData
	 * @param needSyncOutlets_list
	 * @param needReadTables_map
	 * @param currentTable
	 * @param uid
	 * @param currentTableNo
	 * @return 总是返回1
	 */
	private static int rtNextTable(Context context,
			WifiOutletApplication application, Handler handler, byte[] receData,
			List<String> needSyncOutlets_list,
			Map<Integer, Integer> needReadTables_map, Table currentTable,
			String uid, int currentTableNo) {
		// 获取需要读取的第一个表
		currentTableNo = (Integer) needReadTables_map
				.keySet().toArray()[0];
		// The parameters currentTableNo and currentTable are reassigned locally. The caller must
		// pass a non-empty map, because the first key of its key set is read without a check.
		LogUtil.d(TAG, "当前正在读的表[" + currentTableNo + "]");
		// The new Table is stored in the application before sending, so packets that answer this
		// request are matched against it.
		currentTable = new Table();
		currentTable.setUid(uid);
		currentTable.setTableNo(currentTableNo);
		currentTable.setTableVersion(needReadTables_map.get(currentTableNo));
		currentTable.setOperateType(0);
		currentTable.setPacketNo(-1);// 初始化包个数

		// 将当前读取的表保存
		application.setCurrentTable(currentTable);
		application.setCurrentTableNo(currentTableNo);

		// 根据查询的版本号组成读取表的发送包并向设备请求数据
		if (MinaService.send(CmdUtil.getReadTableCmd(currentTable, application.getSessionId()), new OutletDao(
				context).queryOutletByUid(uid).getUdpIp().trim()) == 0) {
			// 发送成功，由于发送了读表命令，以前的数据需要删除
			if (currentTableNo == 2) {
				// 删除该设备的电量表
				new PowerDao(context).delPowerByUid(uid);
			} else if (currentTableNo == 3) {
				// 删除该设备的定时表
				new TimingDao(context).delAllTimmingsByUid(uid);
			}
			// 设置超时，放在这个地方可以从重新发送数据开始计算时间
			handler.sendEmptyMessageDelayed(Constant.CHECK_PACKETS_LOSE_MSG,
					MinaService.getSocketType() == SocketType.UDP ? Constant.CHECKPACKETSTIME_UDP : Constant.CHECKPACKETSTIME_TCP);
			// Both timers are started only after a successful send, so the delays run from the new
			// request.
			handler.sendEmptyMessageDelayed(Constant.READ_TABLES_TIMEOUT_MSG,
					MinaService.getSocketType() == SocketType.UDP ? DelayTime.READ_TABLES_TIMEOUT_UDP : DelayTime.READ_TABLES_TIMEOUT_TCP);// 设置读表超时
			LogUtil.d(TAG, "发送成功");
		} else {
			// On a failed send, only the read timer is removed and the table is dropped from the
			// queue without its version being updated.
			handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
			ToastUtil.showToast(context, R.string.send_fail);
			LogUtil.e(TAG, "发送失败，操作下一个表");
			// 发送失败移除第一个需要读取的表
			needReadTables_map.remove(currentTableNo);
			// 判断某个插座是否读取完成，读取完成通知主线程更新界面，没有读完则继续读该插座下一个表
			if (needReadTables_map.size() == 0) {// ** 全部读完 **
				// When the failed table was the last one, the uid leaves the sync list. The rest
				// repeats rtNextSocket's reporting: completion codes for activity 5, 254 for other
				// activities, or 248 while outlets remain.
				LogUtil.i(TAG, "["+ uid + "]插座下所有表数据已经读取完");

				// 读完后，该插座读取的表数据结束，需要将该插座移除
				needSyncOutlets_list.remove(uid);

				if (needSyncOutlets_list.size() <= 0) {// 数据同步完毕
					if (application
							.getCurrentActivityFlag() == 5) {// 如果当前界面是首页，才需要提示数据
						// 同步完毕！
						if (application.getCurrentAciton() == 1) {// 刷新登录
							handler.sendEmptyMessage(253);
						} else if (application.getCurrentAciton() == 2) {// 刷新设备
							handler.sendEmptyMessage(252);
						} else if (application.getCurrentAciton() == 3) {// 搜索刷新
							handler.sendEmptyMessage(247);
						}
					} else {//如果当前界面不是主界面，不提示同步完毕
						handler.sendEmptyMessage(254);
					}
				} else {// 数据同步还没完
					LogUtil.d(TAG, "还有插座没有数据同步," + needSyncOutlets_list);
					// 获取下一个需要读取数据的插座
					handler.sendEmptyMessage(248);
				}
			} else {
				// The method retries with the next queued table. Each recursion removes one table,
				// so the depth is at most the number of queued tables.
				rtNextTable(context, application, handler, receData,
						needSyncOutlets_list, needReadTables_map,
						currentTable, uid, currentTableNo);
			}
		}
		// The constant result carries no information; outcomes travel through the handler and the
		// shared collections.
		return 1;
	}

	/**
	 * 读取其它的表（普通版）
	 * 
	 * @param context
	 * @param application
	 * @param handler
	 * @param readTable_map
	 * @param uid
	 * @return 总是返回1
	 */
	private static int rNextTable(Context context,
			WifiOutletApplication application, Handler handler,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTable_map,
			String uid) {
		// The tablesMap for this uid must exist and hold at least one table, because its first key
		// is read without a check.
		LogUtil.d(TAG, "rNextTable()-读下一个表");
		HashMap<Integer, HashMap<Integer, Integer>> tablesMap = readTable_map
				.get(uid);
		// 获取需要读取的第一个表
		int tableNo = (int) tablesMap.keySet().toArray()[0];
		int tmpVersion = 0;
		if (tablesMap.get(tableNo).get(0) != null) {
			tmpVersion = tablesMap.get(tableNo).get(0);
		}
		// 根据查询的版本号组成读取表的发送包并向设备请求数据
		byte[] cmd = CmdUtil.getReadTableCmd(uid, application
				.getSessionId(), tableNo, tmpVersion,
				0, 0);
		// The request goes to the UDP IP stored for the uid. A return of 0 means success, after
		// which the old power or timing rows are cleared and both timers are armed.
		if (MinaService.send(cmd, new OutletDao(
				context).queryOutletByUid(uid).getUdpIp().trim()) == 0) {
			// 发送成功，由于发送了读表命令，以前的数据需要删除
			if (tableNo == 2) {
				// 删除该设备的电量表
				new PowerDao(context).delPowerByUid(uid);
			} else if (tableNo == 3) {
				// 删除该设备的定时表
				new TimingDao(context).delAllTimmingsByUid(uid);
			}
			// 设置超时，放在这个地方可以从重新发送数据开始计算时间
			handler.sendEmptyMessageDelayed(Constant.CHECK_PACKETS_LOSE_MSG,
					MinaService.getSocketType() == SocketType.UDP ? Constant.CHECKPACKETSTIME_UDP : Constant.CHECKPACKETSTIME_TCP);
			handler.sendEmptyMessageDelayed(Constant.READ_TABLES_TIMEOUT_MSG,
					MinaService.getSocketType() == SocketType.UDP ? DelayTime.READ_TABLES_TIMEOUT_UDP : DelayTime.READ_TABLES_TIMEOUT_TCP);// 设置读表超时
			LogUtil.d(TAG, "发送成功");
		} else {
			// A failed send drops the table from the queue. The next table is then tried, or the
			// outlet is finished when none remain.
			handler.removeMessages(Constant.READ_TABLES_TIMEOUT_MSG);
			ToastUtil.showToast(context, R.string.send_fail);
			LogUtil.e(TAG, "发送失败，操作下一个表");
			// 发送失败移除第一个需要读取的表
			tablesMap.remove(tableNo);
			// 判断某个插座是否读取完成，读取完成通知主线程更新界面，没有读完则继续读该插座下一个表
			if (tablesMap.size() == 0) {// ** 全部读完 **
				LogUtil.i(TAG, "["+ uid + "]插座下所有表数据已经读取完");

				// 读完后，该插座读取的表数据结束，需要将该插座移除
				readTable_map.remove(uid);

				if (readTable_map.size() <= 0) {// 数据同步完毕
					if (application
							.getCurrentActivityFlag() == 5) {// 如果当前界面是首页，才需要提示数据
						// 同步完毕！
						if (application.getCurrentAciton() == 1) {// 刷新登录
							handler.sendEmptyMessage(253);
						} else if (application.getCurrentAciton() == 2) {// 刷新设备
							handler.sendEmptyMessage(252);
						} else if (application.getCurrentAciton() == 3) {// 搜索刷新
							handler.sendEmptyMessage(247);
						}
					} else {//如果当前界面不是主界面，不提示同步完毕
						handler.sendEmptyMessage(254);
					}
				} else {// 数据同步还没完
					LogUtil.d(TAG, "还有插座没有数据同步," + readTable_map);
					// 获取下一个需要读取数据的插座
					handler.sendEmptyMessage(248);
				}
			} else {
				// The recursion removes one table per call, so it ends once the uid has no tables
				// left.
				rNextTable(context, application, handler, readTable_map,
						uid);
			}
		}
		// The constant return value does not reflect whether the send succeeded.
		return 1;
	}

	/**
	 * 解析下一个需要读取表的插座（实时更新）
	 * 
	 * @param application
	 * @param handler
	 * @param needSyncOutlets_list
	 */
	private static void rtNextSocket(WifiOutletApplication application,
			Handler handler, List<String> needSyncOutlets_list) {
		// An empty list means every outlet is synced. On activity 5, current actions 1, 2 and 3
		// send 253, 252 and 247, and any other action sends nothing. Other activities get 254. A
		// non-empty list sends 248 so the handler starts the next outlet.
		if (needSyncOutlets_list.size() <= 0) {// 数据同步完毕
			if (application
					.getCurrentActivityFlag() == 5) {// 如果当前界面是首页，才需要提示数据
				// 同步完毕！
				if (application.getCurrentAciton() == 1) {// 刷新登录
					handler.sendEmptyMessage(253);
				} else if (application.getCurrentAciton() == 2) {// 刷新设备
					handler.sendEmptyMessage(252);
				} else if (application.getCurrentAciton() == 3) {// 搜索刷新
					handler.sendEmptyMessage(247);
				}
			} else {//如果当前界面不是主界面，不提示同步完毕
				handler.sendEmptyMessage(254);
			}
		} else {// 数据同步还没完
			LogUtil.d(TAG, "还有插座没有数据同步," + needSyncOutlets_list);
			// 获取下一个需要读取数据的插座
			handler.sendEmptyMessage(248);
		}
	}

	/**
	 * 解析下一个需要读取表的插座（普通版）
	 * 
	 * @param application
	 * @param handler
	 * @param readTable_map
	 */
	private static void rNextSocket(
			WifiOutletApplication application,
			Handler handler,
			Map<String, HashMap<Integer, HashMap<Integer, Integer>>> readTable_map) {
		// This mirrors rtNextSocket, but completion is judged by the number of uids left in
		// readTable_map.
		if (readTable_map.size() <= 0) {// 数据同步完毕
			if (application
					.getCurrentActivityFlag() == 5) {// 如果当前界面是首页，才需要提示数据
				// 同步完毕！
				if (application.getCurrentAciton() == 1) {// 刷新登录
					handler.sendEmptyMessage(253);
				} else if (application.getCurrentAciton() == 2) {// 刷新设备
					handler.sendEmptyMessage(252);
				} else if (application.getCurrentAciton() == 3) {// 搜索刷新
					handler.sendEmptyMessage(247);
				}
			} else {//如果当前界面不是主界面，不提示同步完毕
				handler.sendEmptyMessage(254);
			}
		} else {// 数据同步还没完
			LogUtil.d(TAG, "还有插座没有数据同步," + readTable_map);
			// 获取下一个需要读取数据的插座
			handler.sendEmptyMessage(248);
		}
	}

	/**
	 * 判断数据包从position开始是否还有count个字节
	 */
	private static boolean hasBytes(byte[] data, int position, int count) {
		// The check is false for null data or a negative position. For example, length 40,
		// position 28 and count 10 gives 38 ≤ 40, which is true, while count 30 gives 58, which is
		// false and ends the record loop.
		return data != null && position >= 0 && position + count <= data.length;
	}

}
