/*
 * Builds the byte packets that the app sends to outlets over UDP and TCP. Each packet begins with
 * the ASCII bytes "hd", then a length field at offsets 2 and 3, then a two-letter ASCII command at
 * offsets 4 and 5. Builders that fill the header by hand put twelve UID bytes at offset 6. Those
 * that carry a session ID usually take its four bytes from Tools.itoReverseb and place them at
 * offset 18. The remaining builders get their header from StringUtil.getCmdBytes and write their
 * payload from offset 18.
 */
package com.zenlavex.smartpoint.utils;

import com.zenlavex.smartpoint.bo.Table;

public class CmdUtil {
	private static final String TAG = "CmdUtil";

	/**
	 * 获取查询所有插座UDP广播指令
	 * 
	 * @return
	 */
	public static byte[] getQueryAllOutletBrodcastCmd() {
		// Builds a new array on each call, so callers may change the returned bytes without
		// affecting later calls.
		byte[] buf = { (byte) 0x68, (byte) 0x64, (byte) 0x00, (byte) 0x06,
				(byte) 0x71, (byte) 0x61 };
		return buf;
	}

	/**
	 * 获取指定插座UDP广播指令
	 * 
	 * @return
	 */
	public static byte[] getQueryAssignOutletCmd(String uid) {
		// 18 bytes: six header bytes plus twelve UID bytes at offsets 6 to 17.
		byte[] buf = new byte[18];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		// This is the high length byte. For any length below 128 the shift leaves 0, so a length
		// of 18 is sent as 0x00 0x12.
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "qg".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		byte[] buff = StringUtil.hexStringToBytes(uid);
		int j = 0;
		// Copies exactly twelve bytes, so the converted UID must yield at least twelve. A shorter
		// array throws ArrayIndexOutOfBoundsException, and any extra bytes are dropped.
		for (int i = 6; i < 18; i++, j++) {
			buf[i] = buff[j];
		}

		return buf;
	}

	/**
	 * 获取UDP登陆指令
	 * 
	 * @param uid
	 *            插座UID
	 * @param localPassword
	 *            插座本地密码
	 * @return
	 */
	public static byte[] getUdpLoginCmd(String uid, String localPassword) {
		byte[] send_arr = null;
		// Returns null when either argument is null, so callers must check before sending.
		if ((uid != null) && (localPassword != null)) {

			// 登陆包（前6位为：包头，命名，包长度）
			send_arr = StringUtil.getCmdBytes("hd", 30, "cl", uid);

			// 插座密码
			byte[] password_arr_temp = StringUtil
					.hexStringToBytes(localPassword);
			int passwordLen = password_arr_temp.length;

			// Password bytes start at offset 18, where the other getCmdBytes-based builders start
			// their payload. Every byte from hexStringToBytes is copied, so all of them must fit
			// in the array that getCmdBytes returns.
			int i = 18;
			for (int j = 0; j < passwordLen; j++, i++) {
				send_arr[i] = password_arr_temp[j];
			}

		}

		return send_arr;
	}

	/**
	 * 获取登陆指令(多个UID)
	 * 
	 * @param uidAndRemotePassword_arr
	 *            插座UID和远程密码
	 * @return
	 * 
	 *         例子：1234567890AB 123456789100 ......
	 */
	public static byte[] getTcpLoginCmd(String[] uidAndRemotePassword_arr) {
		// A null or empty array yields null.
		if ((uidAndRemotePassword_arr != null)
				&& (uidAndRemotePassword_arr.length != 0)) {
			final int uidAndPwdNum = uidAndRemotePassword_arr.length;

			// Each entry takes twelve bytes after the six-byte header. For example, one UID and
			// password pair gives 6 + 2 * 12 = 30 bytes, the same length the single-UID login
			// below requests.
			int byteLen = 6 + (uidAndPwdNum * 12);

			byte[] send_arr = new byte[byteLen];
			LogUtil.e(TAG, "byteLen=" + byteLen + ",uidAndPwdNum="
					+ uidAndPwdNum);

			char[] head_char = "hd".toCharArray();
			send_arr[0] = (byte) head_char[0];
			send_arr[1] = (byte) head_char[1];

			// Stores byteLen in the length field at offset 2.
			StringUtil.intTobyte(send_arr, byteLen, 2);

			char[] cmd_char = "cl".toCharArray();
			send_arr[4] = (byte) cmd_char[0];
			send_arr[5] = (byte) cmd_char[1];

			byte[] buf;
			String uidOrPwd;
			int len;
			int m;
			int successfulSetNum = 0;
			for (int i = 0; i < uidAndPwdNum; i++) {
				uidOrPwd = uidAndRemotePassword_arr[i];
				// Entries alternate: even indexes are UIDs parsed as hex, and odd indexes are
				// remote passwords converted as text, each to twelve bytes. An odd count ends with
				// a UID that has no password.
				if ((i % 2) == 0) {
					// uid
					buf = StringUtil.hexStringToBytes(uidOrPwd, 12);
					LogUtil.d(TAG, "getTcpLoginCmd()-uid=" + uidOrPwd);
				} else {
					// remotePassword
					buf = Tools.StringToBytes(uidOrPwd, 12);
					// Only a mask is logged, so the password text stays out of the log.
					LogUtil.d(TAG, "getTcpLoginCmd()-pwd=***");
				}

				len = buf.length;

				// Entry i starts at 6 + 12 * i, so the second entry (i = 1) starts at offset 18.
				// buf must hold at most twelve bytes, or it writes into the next slot or past the
				// end of the array.
				m = (i * 12) + 6;// 6要是加上恢复的前6字节
				for (int n = 0; n < len; n++, m++) {
					send_arr[m] = buf[n];
				}
				successfulSetNum++;
			}

			len = 6 + (successfulSetNum * 12);
			StringUtil.intTobyte(send_arr, len, 2);

			return send_arr;
		}

		return null;
	}

	/**
	 * 获取登陆指令
	 * 
	 * @param uid
	 *            插座UID
	 * @param remotePassword
	 *            远程密码
	 * @return
	 */
	public static byte[] getTcpLoginCmd(String uid, String remotePassword) {
		byte[] send_arr = null;

		if ((uid != null) && (remotePassword != null)) {
			// 登陆包（前6位为：包头，命名，包长度）
			send_arr = StringUtil.getCmdBytes("hd", 30, "cl", uid);

			// 远程密码
			byte[] buf = Tools.StringToBytes(remotePassword, 12);
			LogUtil.d(TAG, "getTcpLoginCmd()-remotePassword=***");
			int passwordLen = buf.length;
			int i = 18;
			for (int j = 0; j < passwordLen; j++, i++) {
				send_arr[i] = buf[j];
			}

		}
		return send_arr;
	}

	/**
	 * 获取插座开关指令
	 * 
	 * @param uid
	 * @param onOffFlag
	 *            开关
	 * @param sessionId
	 * @return
	 */
	public static byte[] getCtrlOutletOnOffCmd(String uid, int onOffFlag,
			int sessionId) {
		// 23 bytes: header 6, UID 12, session ID 4, on/off flag 1.
		byte[] buf = new byte[23];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "dc".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		// uid
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;

		int i = 6;
		for (int j = 0; j < 12; i++, j++) {
			// UIDs shorter than twelve bytes are padded with 0x20 instead of failing, and longer
			// ones are cut to twelve.
			if (uidLen <= j) {
				buf[i] = (byte) 0x20;
			} else {
				buf[i] = buff[j];
			}
		}

		// 会话ID
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		// The four session bytes go to offsets 18 to 21 in the order itoReverseb returns them.
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];

		// 开关
		buf[i++] = (byte) onOffFlag;

		return buf;
	}

	/**
	 * 获取插座倒计时指令
	 * 
	 * @param operation
	 *            操作
	 * @param command
	 *            命令
	 * @param second
	 * @param sessionId
	 * @return
	 */
	public static byte[] getCoutdownCmd(String uid, int operation,
			int command, int second, int sessionId) {
		System.out.println("获取倒计时指令：uid=" + uid + ",operation=" + operation
				+ ",command=" + command + ",second=" + second);
		// 26 bytes: header 6, UID 12, session ID 4, operation 1, command 1, seconds 2.
		byte[] buf = new byte[26];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "cd".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		// uid
		byte[] buff = StringUtil.hexStringToBytes(uid);

		int i = 6;
		// Unlike the on/off command there is no padding here, so the UID must convert to at least
		// twelve bytes.
		for (int j = 0; j < 12; i++, j++) {
			buf[i] = buff[j];
		}
		// 会话ID
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];

		// 操作
		buf[i++] = (byte) operation;

		// 命令
		buf[i++] = (byte) command;

		// 秒
		byte[] secBuf = Tools.itoReverseb(second, 2);
		// The two bytes for the second count fill offsets 24 and 25, the last two of the packet.
		buf[i++] = secBuf[0];
		buf[i++] = secBuf[1];
		return buf;
	}

	/**
	 * 获取插座恢复出厂设置指令
	 * 
	 * @param Uid
	 * @return
	 */
	public static byte[] getResetCmd(String uid) {
		int i = 6;

		// 22 bytes: header 6, UID 12, then four zero bytes in the slot where session-bearing
		// commands put the session ID.
		byte[] buf = new byte[22];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "rs".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		byte[] buff = StringUtil.hexStringToBytes(uid);

		// i初始值为6
		for (int j = 0; (j < 12); j++, i++) {
			buf[i] = buff[j];
		}

		for (int h = 0; h < 4; h++, i++) {
			buf[i] = (byte) 0x00;
		}
		return buf;
	}

	/**
	 * 获取心跳指令
	 * 
	 * @param Uid
	 * @param sessionId
	 * @return
	 */
	public static byte[] getHeartBeetCmd(String uid, int sessionId) {
		// 22 bytes: header 6, UID 12, session ID 4.
		byte[] buf = new byte[22];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "hb".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		// uid
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int i = 6;
		for (int j = 0; j < 12; i++, j++) {
			buf[i] = buff[j];
		}

		// 会话ID
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];

		return buf;
	}

	/**
	 * 获取查询表命令
	 * 
	 * @param sessionId
	 * @param tableNo
	 * @param version
	 * @param operateType
	 * @param packageNo
	 * @return
	 */
	public static byte[] getReadTableCmd(String uid, int sessionId,
			int tableNo, int version, int operateType, int packageNo) {
		// getCmdBytes is asked for 29 bytes. After offset 18 come session ID 4, table number 2,
		// version 2, operation type 1 and packet number 2, which ends at 18 + 11 = 29.
		byte[] buf = StringUtil.getCmdBytes("hd", 29, "rt", uid);

		// 会话ID
		int position = 18;
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[position++] = sessionIdBuf[0];
		buf[position++] = sessionIdBuf[1];
		buf[position++] = sessionIdBuf[2];
		buf[position++] = sessionIdBuf[3];

		// 表编号
		StringUtil.intTobyte2(buf, tableNo, position);
		position += 2;

		// 表版本
		StringUtil.intTobyte2(buf, version, position);
		position += 2;

		// 操作类型
		buf[position++] = (byte) (operateType & 0xff);

		// 包编号
		StringUtil.intTobyte2(buf, packageNo, position);
		position += 2;
		return buf;
	}

	/**
	 * 获取查询表命令
	 * 
	 * @param table
	 *            表
	 * 
	 * @param sessionId
	 * @return
	 */
	public static byte[] getReadTableCmd(Table table, int sessionId) {
		// Same layout as the overload above, with every field taken from the Table, so table must
		// not be null.
		byte[] buf = StringUtil.getCmdBytes("hd", 29, "rt", table.getUid());

		// 会话ID
		int position = 18;
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[position++] = sessionIdBuf[0];
		buf[position++] = sessionIdBuf[1];
		buf[position++] = sessionIdBuf[2];
		buf[position++] = sessionIdBuf[3];

		// 表编号
		StringUtil.intTobyte2(buf, table.getTableNo(), position);
		position += 2;

		// 表版本
		StringUtil.intTobyte2(buf, table.getTableVersion(), position);
		position += 2;

		// 操作类型
		buf[position++] = (byte) (table.getOperateType() & 0xff);

		// 包编号
		StringUtil.intTobyte2(buf, table.getPacketNo(), position);
		position += 2;
		return buf;
	}

	/**
	 * 获取同步时钟指令
	 * 
	 * @param uid
	 * @param sessionId
	 *            会话ID
	 * @param phoneTime
	 * @return
	 */
	public static byte[] getClockSynchronizationCmd(String uid, int sessionId,
			long phoneTime) {
		// 26 bytes: header 6, UID 12, session ID 4, time 4.
		byte[] buf = new byte[26];
		int length = buf.length;
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "cs".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];

		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;

		int i = 6;
		// Copies every converted UID byte, so only a twelve-byte UID puts the session ID at offset
		// 18 as the 26-byte size expects.
		for (int j = 0; j < uidLen; i++, j++) {
			buf[i] = buff[j];
		}

		// 会话ID
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];

		// 时间
		buf[i++] = (byte) (phoneTime & 0xff);
		buf[i++] = (byte) ((phoneTime >> 8) & 0xff);
		buf[i++] = (byte) ((phoneTime >> 16) & 0xff);
		buf[i++] = (byte) ((phoneTime >> 24) & 0xff);
		return buf;
	}

	/**
	 * 修改远程密码
	 * 
	 * @param uid
	 * @param oldPwd
	 * @param newPwd
	 * @param sessionId
	 * @return
	 */
	public static byte[] getModifyRemotePasswordCmd(String uid, String oldPwd,
			String newPwd, int sessionId) {
		// 46 bytes: header and UID, session ID 4 at offset 18, old password 12 at offsets 22 to
		// 33, new password 12 at offsets 34 to 45.
		byte[] buf = StringUtil.getCmdBytes("hd", 46, "mp", uid);

		// 会话ID
		int position = 18;
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[position++] = sessionIdBuf[0];
		buf[position++] = sessionIdBuf[1];
		buf[position++] = sessionIdBuf[2];
		buf[position++] = sessionIdBuf[3];

		// 旧密码
		byte[] pwdBuf = Tools.StringToBytes(oldPwd, 12);
		// Writes at fixed offsets, so StringToBytes must return at least twelve bytes for each
		// password.
		for (int i = 0; i < 12; i++) {
			buf[i + 22] = pwdBuf[i];
		}
		position += 12;

		// 新密码
		pwdBuf = Tools.StringToBytes(newPwd, 12);
		for (int i = 0; i < 12; i++) {
			buf[i + 34] = pwdBuf[i];
		}
		position += 12;

		return buf;
	}

	/**
	 * Tcp注销指令
	 * 
	 * @return
	 */
	public static byte[] getTcpLogoutCmd(int sessionId) {

		// Carries no UID: 10 bytes, made of the header and the session ID at offsets 6 to 9.
		int length = 10;
		byte[] buf = new byte[length];
		char[] head_char = "hd".toCharArray();
		buf[0] = (byte) head_char[0];
		buf[1] = (byte) head_char[1];
		buf[2] = (byte) ((byte) length >> 8);
		buf[3] = (byte) length;
		char[] cmd_char = "lt".toCharArray();
		buf[4] = (byte) cmd_char[0];
		buf[5] = (byte) cmd_char[1];
		// 会话ID
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[6] = sessionIdBuf[0];
		buf[7] = sessionIdBuf[1];
		buf[8] = sessionIdBuf[2];
		buf[9] = sessionIdBuf[3];
		return buf;
	}

	/**
	 * Udp的注销指令
	 * 
	 * @param uid
	 * @return
	 */
	public static byte[] getUdpLogoutCmd(String uid) {

		// 注销包（前6位为：包头，命名，包长度）
		return StringUtil.getCmdBytes("hd", 18, "lt", uid);
	}

}
