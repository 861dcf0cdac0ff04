package com.zenlavex.smartpoint.ap.net;

import com.zenlavex.smartpoint.ap.util.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a text as one UDP datagram to the outlet's command port (Constants.PORT) at the address of the system
 * property smartpoint.ap, by default the broadcast address. send returns at once; a thread of its own waits
 * for the answer and hands it to onReceived: a list with the reply, or an empty list after TIMEOUT ms.
 */
public abstract class UdpBroadcast {
	public static final int TIMEOUT = 3000;

	public abstract void onReceived(List<DatagramPacket> datagramPackets);

	public void send(final String text) {
		new Thread("UdpBroadcast") {
			@Override
			public void run() {
				List<DatagramPacket> packets = new ArrayList<DatagramPacket>();
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					// Needed to send to the broadcast address.
					socket.setBroadcast(true);
					socket.setSoTimeout(TIMEOUT);
					byte[] data = text.getBytes("UTF-8");
					// The system property can name a single address in place of 255.255.255.255.
					InetAddress host = InetAddress.getByName(System.getProperty("smartpoint.ap", "255.255.255.255"));
					socket.send(new DatagramPacket(data, data.length, host, Constants.PORT));
					// A reply longer than 512 bytes is cut to 512.
					DatagramPacket reply = new DatagramPacket(new byte[512], 512);
					// Only the first reply is taken. A later one from another outlet is not read.
					socket.receive(reply);
					packets.add(reply);
				} catch (SocketTimeoutException e) {
					// no answer: the empty list tells
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				// Called once per send, on this thread rather than the UI thread, after the socket
				// is closed.
				onReceived(packets);
			}
		}.start();
	}
}
