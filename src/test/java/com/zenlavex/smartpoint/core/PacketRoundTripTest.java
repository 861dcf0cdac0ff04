package com.zenlavex.smartpoint.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.dao.OutletVersionDao;
import com.zenlavex.smartpoint.dao.TimingDao;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.CmdUtil;
import com.zenlavex.smartpoint.utils.TableUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The packets the jobs rest on, built by hand in the outlets' wire layout and run through the app's
 * parsers and builders: uids and local passwords are binary, only the length is big-endian, text is GBK.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRoundTripTest {
	private static final byte[] UID = {(byte) 0xAC, (byte) 0xCF, 0x23, (byte) 0x9A, (byte) 0xB2, (byte) 0xF0, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20};
	private static final Charset GBK = Charset.forName("GBK");
	private final Context context = RuntimeEnvironment.getApplication();

	/** A qa reply becomes an Outlet whose uid and local password give the same bytes back in the LAN login. */
	@Test
	public void qaReplyGivesTheOutletTheLoginNeeds() {
		byte[] pwd = {0x56, 0x34, 0x12, 0x23, (byte) 0xCF, (byte) 0xAC, (byte) 0x80, (byte) 0xFF, 0, 1, 2, 3};
		// Now in seconds plus 2208988800, the seconds from 1900 to 1970; the sum is above 2^31 and
		// checks that the 4 bytes are read unsigned.
		long clock = System.currentTimeMillis() / 1000 + 2208988800L; // seconds since 1900, above 2^31
		byte[] qa = header(42, "qa");
		qa[6] = 0;
		System.arraycopy(UID, 0, qa, 7, 12);
		System.arraycopy(pwd, 0, qa, 19, 12);
		System.arraycopy("SOC002".getBytes(GBK), 0, qa, 31, 6);
		for (int i = 0; i < 4; i++) {
			// The clock is little-endian at 37..40: byte i holds bits 8i..8i+7.
			qa[37 + i] = (byte) (clock >> (8 * i));
		}
		qa[41] = 1;

		MinaService.outletUidToIpMap.put(hex(UID), "127.0.0.1"); // as ReceiveThread does before handing a qa on
		Outlet outlet = ProgressData.progressQuery(context, qa);
		// Cleared so later tests start with no uid mapped.
		MinaService.outletUidToIpMap.clear();

		assertEquals("SOC002", outlet.getModel());
		assertEquals(clock, outlet.getTime());
		assertEquals(1, outlet.getStatus());
		byte[] cl = CmdUtil.getUdpLoginCmd(outlet.getUid(), outlet.getLocalPassword());
		assertArrayEquals(UID, Arrays.copyOfRange(cl, 6, 18));
		assertArrayEquals(pwd, Arrays.copyOfRange(cl, 18, 30));
		// The login is 30 bytes: length big-endian at 2..3, uid at 6..17, password at 18..29.
		assertEquals(30, ((cl[2] & 0xff) << 8) | (cl[3] & 0xff));
	}

	/** Table 3 read back ("rt"): each 30-byte record, numbers little-endian, a GBK name, is stored as a timing. */
	@Test
	public void timerTableReplyIsStoredAsTimings() {
		// Timing 258 is written as bytes 2, 1, so a two-byte little-endian number is checked; its
		// name is empty.
		byte[] rt = rtReply(record(1, "客厅灯", 1, 2015, 12, 31, 23, 59, 58, 0x81), record(258, "", 0, 2016, 1, 2, 0, 5, 0, 0));
		String uid = hex(UID);

		ReadTableManage.progressRTData(context, new Handler(Looper.getMainLooper()), rt, tableThree());

		List<Timing> stored = new TimingDao(context).queryAllTimmingByUid(uid);
		assertEquals(2, stored.size());
		Timing t = new TimingDao(context).queryTimmingByUidAndTimmingNo(uid, 1);
		assertEquals("客厅灯", t.getName());
		assertEquals(Arrays.asList(1, 2015, 12, 31, 23, 59, 58, 0x81), Arrays.asList(t.getValue(), t.getYear(), t.getMonth(),
				t.getDay(), t.getHour(), t.getMinute(), t.getSecond(), t.getWeek()));
		assertEquals(2016, new TimingDao(context).queryTimmingByUidAndTimmingNo(uid, 258).getYear());
	}

	/**
	 * A timing sent with "tm" and read back from the device's table 3 equals the one sent, in every field that
	 * RuleActivity.isEqualTimings compares after a re-read, including the local offFlag it was saved with.
	 */
	@Test
	public void timingWrittenWithTmReadsBackEqual() throws Exception {
		String uid = hex(UID);
		// The tm takes its uid from the current uid, not from the timing (see the short-uid test).
		WifiOutletApplication.getInstance().setCurrentUid(uid);
		Timing sent = new Timing();
		sent.setUid(uid);
		sent.setTimmingNo(3);
		sent.setName("定时");
		sent.setValue(1);
		sent.setYear(2015);
		sent.setMonth(7);
		sent.setDay(9);
		sent.setHour(18);
		sent.setMinute(30);
		sent.setSecond(0);
		sent.setWeek(0xC1);
		sent.setOffFlag(1); // as RuleActivity.save does

		byte[] tm = new TableManager().getModifyTableCmd(0, sent, "timming");
		// 55 bytes: a 25-byte head and the 30-byte record, which is sliced out below.
		assertEquals(55, ((tm[2] & 0xff) << 8) | (tm[3] & 0xff));
		assertEquals(55, tm.length);
		assertArrayEquals(UID, Arrays.copyOfRange(tm, 6, 18));
		ReadTableManage.progressRTData(context, new Handler(Looper.getMainLooper()), rtReply(Arrays.copyOfRange(tm, 25, 55)),
				tableThree());

		Timing back = new TimingDao(context).queryTimmingByUidAndTimmingNo(uid, 3);
		// toString compares every field at once, offFlag included.
		assertEquals(sent.toString(), back.toString());
	}

	/** Table 5, the countdown table, maps back from its name to its number. */
	@Test
	public void countdownTableNameGivesItsNumber() {
		assertEquals(5, TableUtil.getTableNoByTableName(TableUtil.getTableNameByTableNo(5)));
	}

	/** A tm for a uid that gives fewer than 12 bytes keeps its 27 bytes, the rest of the uid field zeros. */
	@Test
	public void tmForAShortUidIsZeroFilled() throws Exception {
		WifiOutletApplication.getInstance().setCurrentUid(hex(Arrays.copyOf(UID, 6))); // the mac alone
		byte[] tm = new TableManager().getModifyTableCmd(2, 3, "timming");
		// The command's length stays 27 whatever the uid's length.
		assertEquals(27, tm.length);
		assertArrayEquals(Arrays.copyOf(UID, 6), Arrays.copyOfRange(tm, 6, 12));
		assertArrayEquals(new byte[10], Arrays.copyOfRange(tm, 12, 22));
		// Byte 22 holds the 3 passed in.
		assertEquals(3, tm[22]);
	}

	/** Table 2 in two packets, the tail first: the outlet's read ends when the lost first packet comes. */
	@Test
	public void aReadEndsWhenTheLostPacketComesAfterTheTail() {
		String uid = hex(UID);
		Map<String, HashMap<Integer, HashMap<Integer, Integer>>> read = new HashMap<String, HashMap<Integer, HashMap<Integer, Integer>>>();
		read.put(uid, new HashMap<Integer, HashMap<Integer, Integer>>());
		read.get(uid).put(2, new HashMap<Integer, Integer>());
		read.get(uid).get(2).put(0, 5);
		Map<String, Integer> flags = new HashMap<String, Integer>();
		// Any value but 0xff marks the outlet's read as still running.
		flags.put(uid, 13);
		byte[] tail = rtReply(new byte[] {8, 0, 60, 0, 0, 0, 1, 0, 0, 0}); // a power record: 60 W, time 1
		// Table 2, packet 2; without byte 27 set, it is the tail.
		tail[23] = 2;
		tail[25] = 2;
		byte[] first = tail.clone();
		first[25] = 1;
		first[27] = 1; // more packets follow
		Handler handler = new Handler(Looper.getMainLooper());

		ReadTableManage.progressReadTableData(context, handler, tail, read, flags);
		// 255 means every packet of the outlet's read has come.
		assertEquals(255, ReadTableManage.progressReadTableData(context, handler, first, read, flags));
		assertEquals(0xff, (int) flags.get(uid));
	}

	/** Every table version unchanged: only table 4 is read, and its one packet ends the outlet's read. */
	@Test
	public void anOutletWithUnchangedVersionsIsDoneWithItsDeviceTable() {
		String uid = hex(UID);
		Outlet stored = new Outlet();
		stored.setUid(uid);
		stored.setModel("SOC005");
		stored.setUdpIp("");
		new OutletDao(context).insOutlet(stored);
		new OutletVersionDao(context).insOutletVersions(uid);
		Map<String, HashMap<Integer, HashMap<Integer, Integer>>> read = new HashMap<String, HashMap<Integer, HashMap<Integer, Integer>>>();
		read.put(uid, new HashMap<Integer, HashMap<Integer, Integer>>());
		Handler handler = new Handler(Looper.getMainLooper());
		handler.sendEmptyMessageDelayed(15, 60000); // the read is in its time
		byte[][] records = new byte[4][];
		for (int t = 1; t <= 4; t++) {
			// A record's first byte is its length minus 2: 8 bytes give 6, the 30-byte timing 28,
			// the 136-byte device record 134.
			records[t - 1] = new byte[] {6, 0, (byte) t, 0, (byte) t, 0, 0, 0}; // table t at version 0, as stored
		}
		byte[] versions = rtReply(records);
		// The reply carries table 1, whose records list each table's version.
		versions[23] = 1;
		byte[] record = new byte[136];
		record[0] = (byte) 134;
		// The device record carries the outlet's uid at offset 6.
		System.arraycopy(UID, 0, record, 6, 12);
		byte[] device = rtReply(record);
		device[23] = 4;

		ProgressData.readTableData(context, handler, versions, read, true);
		// Only table 4 is left to read.
		assertEquals(1, read.get(uid).size());
		ProgressData.readTableData(context, handler, device, read, true);
		// The outlet leaves the map once its last table is read.
		assertTrue(read.isEmpty());
	}

	private static Map<Integer, HashMap<Integer, Integer>> tableThree() {
		Map<Integer, HashMap<Integer, Integer>> tables = new HashMap<Integer, HashMap<Integer, Integer>>();
		tables.put(3, new HashMap<Integer, Integer>());
		// Key 0 is table 3's version.
		tables.get(3).put(0, 5);
		return tables;
	}

	/** The only (tail) packet, number 1, of table 3 carrying the records. */
	private static byte[] rtReply(byte[]... records) {
		// 28 header bytes come before the records; two 30-byte records give 88.
		int len = 28;
		for (byte[] r : records) {
			len += r.length;
		}
		byte[] rt = header(len, "rt");
		System.arraycopy(UID, 0, rt, 6, 12);
		rt[23] = 3;
		rt[25] = 1;
		int pos = 28;
		for (byte[] r : records) {
			System.arraycopy(r, 0, rt, pos, r.length);
			pos += r.length;
		}
		return rt;
	}

	private static byte[] record(int no, String name, int value, int year, int month, int day, int hour, int minute,
			int second, int week) {
		byte[] r = new byte[30];
		r[0] = 28;
		r[2] = (byte) no;
		// Numbers are little-endian: 258 gives 2 then 1.
		r[3] = (byte) (no >> 8);
		byte[] n = name.getBytes(GBK);
		System.arraycopy(n, 0, r, 4, n.length);
		r[20] = (byte) value;
		r[22] = (byte) year;
		// 2015 is 0x07DF, giving 0xDF then 0x07.
		r[23] = (byte) (year >> 8);
		byte[] rest = {(byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second, (byte) week};
		System.arraycopy(rest, 0, r, 24, 6);
		return r;
	}

	private static byte[] header(int len, String cmd) {
		byte[] b = new byte[len];
		b[0] = 'h';
		b[1] = 'd';
		// Only the length is big-endian: 42 gives 0, 42 and 300 gives 1, 44.
		b[2] = (byte) (len >> 8);
		b[3] = (byte) len;
		b[4] = (byte) cmd.charAt(0);
		b[5] = (byte) cmd.charAt(1);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masked to 0..255, so each byte gives exactly two upper-case digits.
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}
}
