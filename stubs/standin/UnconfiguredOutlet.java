package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

/**
 * Stand-in (not part of the product) for a new outlet that is not yet on the home Wi-Fi and waits
 * for its settings from the two smart-config library stand-ins (com.lsd.smartconfig.lib
 * .SmartConfigActivity and com.integrity_project.smartconfiglib.FirstTimeConfig). Plain Java.
 *
 * Wire format (plain UDP, UTF-8 text), on address:PORT (the address the libraries send to, their
 * system property smartpoint.smartconfig, else smartpoint.broadcast):
 *   settings "SETUP\n" + ssid + "\n" + password
 *   answer   "READY\n" + mac (12 hex digits), to the sender's address and port
 * It answers every settings datagram; at the first one it hands (ssid, password) to the hook before
 * answering, so that the outlet stand-in can add it as a LAN outlet that answers discovery from then on.
 */
public class UnconfiguredOutlet implements Closeable {
	public static final int PORT = 10005;

	public final String mac;
	private boolean configured;
	private final DatagramSocket socket;
	private final BiConsumer<String, String> onConfigured;

	public UnconfiguredOutlet(String address, String mac, BiConsumer<String, String> onConfigured) throws IOException {
		this.mac = mac;
		this.onConfigured = onConfigured;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, PORT));
		Thread t = new Thread(this::serve, "unconfigured outlet " + mac);
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		byte[] buf = new byte[512];
		byte[] answer = ("READY\n" + mac).getBytes(StandardCharsets.UTF_8);
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String[] a = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).split("\n", -1);
				if (a.length < 3 || !a[0].equals("SETUP")) {
					continue;
				}
				if (!configured) {
					configured = true;
					onConfigured.accept(a[1], a[2]);
				}
				socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed, or one answer lost: the sender repeats its settings
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
