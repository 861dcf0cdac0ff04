/*
 * Stand-in for the smart outlets (and the remote server) the app talks to over UDP port 10000.
 * Test and run support only, not the product: plain Java, state in memory, frames laid out as the
 * app's own code builds and parses them. The LAN side binds
 * smartpoint.broadcast (default 127.0.0.2), the server side smartpoint.server (default 127.0.0.3),
 * both :10000 with SO_REUSEADDR beside the app's 0.0.0.0:10000. Replies go to the sender; the
 * app keeps the source address of a qa/qg reply as the outlet's address, so later unicasts come
 * back here. Run on its own: java standin.OutletStandIn [uid localPwdHex remotePwd name]...
 */
package standin;

import java.io.IOException;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class OutletStandIn {
	public static final int PORT = 10000;
	static final long EPOCH_1900 = 2208988800L;
	static final Charset TEXT = Charset.forName("GBK"); // the app's text encoding

	/** One outlet: identity, relay, clock, countdown and the tables it serves. */
	public static class Outlet {
		final byte[] uid, localPwd;
		final String model;
		String remotePwd;
		int relay, cdCommand = 255;
		long clockDelta, cdEnd;
		ScheduledFuture<?> cdTask;
		volatile boolean online = true;
		volatile boolean tablesLost;
		volatile String ignored;
		boolean viaServer;
		/** Table 4 record without its length field: 138 bytes (offsets are table offsets - 2). */
		final byte[] rec = new byte[138];
		/** Table 3: timing index to whole 30-byte record; table 2: 10-byte records. */
		final TreeMap<Integer, byte[]> timings = new TreeMap<Integer, byte[]>();
		final List<byte[]> power = new ArrayList<byte[]>();
		final int[] versions = {0, 0, 1, 1, 1};
		final List<String> log = new ArrayList<String>();
		final Map<String, Deque<Integer>> answers = new HashMap<String, Deque<Integer>>();

		Outlet(String uidHex, String localPwdHex, String remotePwd, String name, String model) {
			uid = hex(uidHex);
			localPwd = hex(localPwdHex);
			this.remotePwd = remotePwd;
			this.model = model;
			rec[0] = 1; // outletNo 1
			rec[3] = 1; // versionID
			Arrays.fill(rec, 78, 118, (byte) 0x20); // domain name
			setName(name);
			int off = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
			setZone(off / 60, off % 60 != 0 ? 3 : 1);
			rec[131] = 1; // discoverMode: unlocked
		}

		public synchronized int relay() { return relay; }
		/** Changes the relay without telling the app (use sendSf to tell it). */
		public synchronized void setRelay(int on) { relay = on; }
		public synchronized String name() { return text(rec, 40, 16); }
		public synchronized void setName(String n) { put(rec, 40, pad(n, 16)); }
		public synchronized int iconType() { return le(rec, 56); }
		public synchronized int lock() { return rec[131] & 0xff; }
		public synchronized int dst() { return rec[130] & 0xff; }
		public synchronized int timeZone() { return rec[133]; }
		public synchronized void setZone(int tz, int dst) { rec[130] = (byte) dst; rec[133] = (byte) tz; }
		public synchronized String remotePassword() { return remotePwd; }
		/** Clock in seconds since 1900, as the app reads it. */
		public synchronized long clock() { return System.currentTimeMillis() / 1000 + EPOCH_1900 + clockDelta; }
		public synchronized void setClockOffset(long seconds) { clockDelta = seconds; }
		public synchronized int countdownCommand() { return cdCommand; }
		/** The countdown type table 4 reports: 0 none, 1 a countdown kept in the table. */
		public synchronized void setCountdownType(int type) { rec[134] = (byte) type; }
		public synchronized int countdownSeconds() {
			return cdCommand == 255 ? 0 : (int) Math.max(0, (cdEnd - System.currentTimeMillis() + 999) / 1000);
		}
		/** Its next frames of this command, in turn, get this status and no effect, or no answer for -1. */
		public synchronized void answerNext(String cmd, Integer... statuses) {
			answers.computeIfAbsent(cmd, k -> new ArrayDeque<Integer>()).addAll(Arrays.asList(statuses));
		}
		/** Offline: silent on the LAN, reported offline (8) by the server. */
		public void setOnline(boolean on) { online = on; }
		/** Answers the version table (1) only: reads of its other tables go unanswered. */
		public void loseTables() { tablesLost = true; }
		/** Leaves the frames of one command unanswered (still counted), e.g. "dc"; null answers all. */
		public void ignore(String cmd) { ignored = cmd; }
		/** How many frames of this command reached it, offline too ("server:xx" when through the server). */
		public synchronized int count(String cmd) { return Collections.frequency(log, cmd); }
		/** Timings by index: {value, year, month, day, hour, minute, second, week}. */
		public synchronized Map<Integer, int[]> timings() {
			Map<Integer, int[]> m = new TreeMap<Integer, int[]>();
			for (Map.Entry<Integer, byte[]> e : timings.entrySet()) {
				byte[] r = e.getValue();
				m.put(e.getKey(), new int[] {le(r, 20), le(r, 22), r[24], r[25], r[26], r[27], r[28], r[29] & 0xff});
			}
			return m;
		}
		public synchronized void addTiming(int index, int value, int year, int month, int day, int hour, int minute, int week) {
			byte[] r = new byte[30];
			r[0] = 28; r[2] = (byte) index; r[3] = (byte) (index >> 8);
			put(r, 4, pad("", 16));
			r[20] = (byte) value; r[22] = (byte) year; r[23] = (byte) (year >> 8);
			r[24] = (byte) month; r[25] = (byte) day; r[26] = (byte) hour; r[27] = (byte) minute; r[29] = (byte) week;
			timings.put(index, r);
			versions[3]++;
		}
	}

	private final List<Outlet> outlets = new CopyOnWriteArrayList<Outlet>();
	private DatagramSocket lan, server;
	private volatile SocketAddress lanApp = new InetSocketAddress("127.0.0.1", PORT), serverApp = lanApp;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "outlet-standin-timer");
		t.setDaemon(true);
		return t;
	});
	private int nextSid = 0x1001;

	public Outlet add(String uidHex, String localPwdHex, String remotePwd, String name) {
		return add(uidHex, localPwdHex, remotePwd, name, "SOC005");
	}

	public Outlet add(String uidHex, String localPwdHex, String remotePwd, String name, String model) {
		Outlet o = new Outlet(uidHex, localPwdHex, remotePwd, name, model);
		outlets.add(o);
		return o;
	}

	public Outlet get(String uidHex) {
		byte[] u = hex(uidHex);
		for (Outlet o : outlets)
			if (Arrays.equals(o.uid, u)) return o;
		return null;
	}

	public OutletStandIn start() throws IOException {
		lan = bind(System.getProperty("smartpoint.broadcast", "127.0.0.2"), false);
		server = bind(System.getProperty("smartpoint.server", "127.0.0.3"), true);
		return this;
	}

	public void stop() {
		if (lan != null) lan.close();
		if (server != null) server.close();
		timer.shutdownNow();
	}

	/** Unsolicited state feedback, sent the way the app last logged in to the outlet. */
	public void sendSf(String uidHex) {
		Outlet o = get(uidHex);
		synchronized (o) {
			sf(o, o.viaServer);
		}
	}

	/** Starts the outlet's countdown (command 1 on, 0 off; 255 cancels), as a cd from any phone would. */
	public void setCountdown(String uidHex, int command, int seconds) {
		Outlet o = get(uidHex);
		synchronized (o) {
			countdown(o, command, seconds);
		}
	}

	/** Device network status from the server: online or offline. */
	public void sendDn(String uidHex, boolean online) {
		byte[] f = frame("dn", 19, get(uidHex));
		f[18] = (byte) (online ? 1 : 0);
		send(true, f, serverApp);
	}

	private DatagramSocket bind(String host, final boolean isServer) throws IOException {
		final DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(host, PORT));
		Thread t = new Thread(() -> {
			byte[] buf = new byte[1024];
			while (!s.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					handle(Arrays.copyOf(buf, p.getLength()), p.getSocketAddress(), isServer);
				} catch (Exception e) {
					if (!s.isClosed()) e.printStackTrace();
				}
			}
		}, "outlet-standin-" + (isServer ? "server" : "lan"));
		t.setDaemon(true);
		t.start();
		return s;
	}

	private void handle(byte[] b, SocketAddress from, boolean isServer) {
		if (b.length < 6 || b[0] != 'h' || b[1] != 'd') return;
		String cmd = new String(b, 4, 2, StandardCharsets.ISO_8859_1);
		if (isServer) serverApp = from; else lanApp = from;
		if (cmd.equals("qa") && !isServer) {
			for (Outlet o : outlets)
				if (o.online) send(false, describe(o, "qa"), from);
			return;
		}
		if (cmd.equals("lt") && b.length == 10) { // remote logout carries only the session id
			for (Outlet o : outlets) synchronized (o) { o.log.add("server:lt"); }
			return;
		}
		if (b.length < 18) return;
		Outlet o = null;
		for (Outlet x : outlets)
			if (Arrays.equals(x.uid, Arrays.copyOfRange(b, 6, 18))) o = x;
		if (o == null) return;
		synchronized (o) {
			o.log.add(isServer ? "server:" + cmd : cmd);
			if (cmd.equals(o.ignored)) return;
			if (!o.online) {
				if (isServer && (cmd.equals("cl") || cmd.equals("rt"))) {
					byte[] f = frame(cmd, cmd.equals("cl") ? 24 : 28, o);
					f[22] = 8;
					send(true, f, from);
				}
				return;
			}
			Integer answer = o.answers.containsKey(cmd) ? o.answers.get(cmd).poll() : null;
			if (answer != null) {
				if (answer >= 0) send(isServer, status(o, cmd, answer), from);
				return;
			}
			byte[] r = null;
			switch (cmd) {
			case "qg":
				if (!isServer && b.length == 18) r = describe(o, "qg");
				break;
			case "cl":
				r = frame("cl", 24, o);
				boolean ok = isServer ? text(b, 18, 12).equals(o.remotePwd)
						: Arrays.equals(Arrays.copyOfRange(b, 18, 30), o.localPwd);
				if (ok && isServer) putLe(r, 18, nextSid++, 4);
				if (ok) o.viaServer = isServer;
				r[22] = (byte) (ok ? 0 : 1);
				r[23] = (byte) o.relay;
				break;
			case "hb":
				r = frame("hb", 23, o);
				break;
			case "rt":
				if (o.tablesLost && le(b, 22) != 1) break;
				for (byte[] p : table(o, le(b, 22), b[26] == 1 ? le(b, 27) : 0))
					send(isServer, p, from);
				break;
			case "dc":
				o.relay = b[22] != 0 ? 1 : 0;
				sf(o, isServer);
				break;
			case "cd":
				if (isServer && b[22] != 1) break;
				if (b[22] == 0) countdown(o, b[23] & 0xff, le(b, 24));
				r = frame("cd", 26, o);
				r[23] = (byte) o.cdCommand;
				if (o.cdCommand != 255) putLe(r, 24, o.countdownSeconds() + 1, 2); // the app takes 1 off
				break;
			case "tm":
				if (!isServer) r = status(o, "tm", modify(o, b));
				break;
			case "cs":
				if (!isServer) {
					o.clockDelta = (le(b, 22) + ((long) le(b, 24) << 16)) - EPOCH_1900 - System.currentTimeMillis() / 1000;
					r = status(o, "cs", 0);
				}
				break;
			case "mp":
				if (!isServer && b.length >= 46) {
					boolean right = text(b, 22, 12).equals(o.remotePwd);
					if (right) { o.remotePwd = text(b, 34, 12); o.versions[4]++; }
					r = status(o, "mp", right ? 0 : 6);
				}
				break;
			default: // lt and anything else: no reply
			}
			if (r != null) send(isServer, r, from);
		}
	}

	/** tm: table 3 add/modify/delete a timing, table 4 modify the outlet record; returns the status. */
	private int modify(Outlet o, byte[] b) {
		int table = le(b, 22), type = b[24];
		if (table == 3) {
			int index = le(b, 27 - (type == 2 ? 2 : 0));
			if (type == 2 || type == 1) {
				if (o.timings.remove(index) == null) return 250;
			} else if (o.timings.containsKey(index)) {
				return 251;
			}
			if (type != 2) o.timings.put(index, Arrays.copyOfRange(b, 25, 55));
		} else if (table == 4 && b.length >= 25 + 136) {
			System.arraycopy(b, 25 + 42, o.rec, 40, 18); // name, operateType
			System.arraycopy(b, 25 + 132, o.rec, 130, 4); // DST, discoverMode, timeZoneSet, timeZone
		} else {
			return 253;
		}
		o.versions[table]++;
		return 0;
	}

	private void countdown(final Outlet o, int command, int seconds) {
		if (o.cdTask != null) o.cdTask.cancel(false);
		o.cdCommand = seconds > 0 && command != 255 ? command : 255;
		if (o.cdCommand == 255) return;
		o.cdEnd = System.currentTimeMillis() + seconds * 1000L;
		o.cdTask = timer.schedule(() -> {
			synchronized (o) {
				o.relay = o.cdCommand;
				o.cdCommand = 255;
				sf(o, o.viaServer);
			}
		}, seconds, TimeUnit.SECONDS);
	}

	/** qa/qg reply, 42 bytes: status 0, uid at 7, local password, model, clock, relay. */
	private static byte[] describe(Outlet o, String cmd) {
		byte[] f = frame(cmd, 42, null);
		put(f, 7, o.uid);
		put(f, 19, o.localPwd);
		put(f, 31, pad(o.model, 6));
		putLe(f, 37, o.clock(), 4);
		f[41] = (byte) o.relay;
		return f;
	}

	/** rt reply packets: table 1 in one packet, others numbered from 1 with end flag 0 on the last. */
	private static List<byte[]> table(Outlet o, int table, int only) {
		List<byte[]> recs = new ArrayList<byte[]>();
		if (table == 1) {
			for (int t = 1; t <= 4; t++)
				recs.add(new byte[] {6, 0, (byte) t, 0, (byte) t, 0, (byte) o.versions[t], (byte) (o.versions[t] >> 8)});
		} else if (table == 2) {
			recs.addAll(o.power);
		} else if (table == 3) {
			recs.addAll(o.timings.values());
		} else if (table == 4) {
			boolean tail = Integer.parseInt(o.model.substring(4)) > 0;
			byte[] r = new byte[tail ? 140 : 136];
			r[0] = (byte) (r.length - 2);
			System.arraycopy(o.rec, 0, r, 2, r.length - 2);
			put(r, 6, o.uid);
			put(r, 18, o.localPwd);
			put(r, 30, pad(o.remotePwd, 12));
			if (tail) {
				r[136] = o.rec[134];
				r[137] = (byte) o.cdCommand;
				putLe(r, 138, o.countdownSeconds(), 2);
			}
			recs.add(r);
		} else {
			return recs;
		}
		int per = table == 1 || recs.isEmpty() ? Math.max(1, recs.size()) : (1024 - 28) / recs.get(0).length;
		int n = Math.max(1, (recs.size() + per - 1) / per);
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int p = 1; p <= n; p++) {
			if (only > 0 && p != only) continue;
			List<byte[]> part = recs.subList(Math.min(recs.size(), (p - 1) * per), Math.min(recs.size(), p * per));
			int len = 28;
			for (byte[] r : part) len += r.length;
			byte[] f = frame("rt", len, o);
			putLe(f, 23, table, 2);
			putLe(f, 25, p, 2);
			f[27] = (byte) (p == n ? 0 : 1);
			int pos = 28;
			for (byte[] r : part) { put(f, pos, r); pos += r.length; }
			packets.add(f);
		}
		return packets;
	}

	private void sf(Outlet o, boolean viaServer) {
		byte[] f = frame("sf", 23, o);
		f[22] = (byte) o.relay;
		send(viaServer, f, viaServer ? serverApp : lanApp);
	}

	private static byte[] status(Outlet o, String cmd, int status) {
		byte[] f = frame(cmd, 23, o);
		f[22] = (byte) status;
		return f;
	}

	/** "hd", BE total length, command, uid at 6. */
	private static byte[] frame(String cmd, int len, Outlet o) {
		byte[] f = new byte[len];
		f[0] = 'h'; f[1] = 'd'; f[2] = (byte) (len >> 8); f[3] = (byte) len;
		f[4] = (byte) cmd.charAt(0); f[5] = (byte) cmd.charAt(1);
		if (o != null) put(f, 6, o.uid);
		return f;
	}

	private void send(boolean viaServer, byte[] f, SocketAddress to) {
		try {
			(viaServer ? server : lan).send(new DatagramPacket(f, f.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] pad(String s, int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) 0x20);
		byte[] t = s.getBytes(TEXT);
		System.arraycopy(t, 0, b, 0, Math.min(n, t.length));
		return b;
	}

	static String text(byte[] b, int off, int n) {
		return new String(b, off, n, TEXT).trim();
	}

	static int le(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	static void putLe(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> (8 * i));
	}

	static void put(byte[] b, int off, byte[] src) {
		System.arraycopy(src, 0, b, off, src.length);
	}

	public static void main(String[] args) throws Exception {
		OutletStandIn s = new OutletStandIn();
		if (args.length < 4) args = new String[] {"ACCF23123456202020202020", "563412231CFA202020202020", "888888", "Lamp"};
		for (int i = 0; i + 3 < args.length; i += 4) s.add(args[i], args[i + 1], args[i + 2], args[i + 3]);
		s.start();
		System.out.println("outlet stand-in: LAN " + s.lan.getLocalSocketAddress() + ", server " + s.server.getLocalSocketAddress());
		Thread.currentThread().join();
	}
}
