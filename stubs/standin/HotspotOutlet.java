package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for an outlet in hotspot (AP) mode (not part of the product), on a loopback address: it answers the
 * AT commands of ap.WifiActivity (listed there) on a UDP port, "OK" to each it takes and "ERROR" to the rest
 * (anything before AT+CMD, an unknown command). After AT+RESET that follows AT+MODE=STA it stops answering, as
 * the outlet leaves its hotspot, and hands the network it was given (ssid, key) to the hook, where the LAN
 * outlet stand-in takes it up. Every command received is kept in {@link #received}.
 */
public class HotspotOutlet implements Closeable {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final DatagramSocket socket;
	private final BiConsumer<String, String> joined;
	private boolean commandMode, station;
	private String ssid, key;

	public HotspotOutlet(String host, int port, BiConsumer<String, String> joined) throws IOException {
		this.joined = joined;
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread thread = new Thread(this::serve, "HotspotOutlet");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buffer = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				String command = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				received.add(command);
				boolean join = station && command.equals("AT+RESET");
				byte[] answer = (take(command) ? "OK" : "ERROR").getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
				if (join) {
					close();
					joined.accept(ssid, key);
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private boolean take(String command) {
		if (command.equals("AT+CMD")) {
			return commandMode = true;
		} else if (!commandMode) {
			return false;
		} else if (command.startsWith("AT+SSID=")) {
			ssid = command.substring(8);
			return true;
		} else if (command.startsWith("AT+KEY=") && command.indexOf(',') > 0) {
			key = command.substring(command.indexOf(',') + 1);
			return true;
		} else if (command.equals("AT+MODE=STA")) {
			return station = ssid != null;
		} else if (command.equals("AT+RESET")) {
			commandMode = false;
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		socket.close();
	}
}
