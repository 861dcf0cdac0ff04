package com.zenlavex.smartpoint.ap.net;

import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends each string as a UDP broadcast and then waits for a reply.
 */
public class RetryUdpBroadcast {
	private Object lock = new Object();
	/**
	 * Any received packets go to onReceived and wake the thread that is waiting after a send.
	 */
	private UdpBroadcast udpBroadcast = new UdpBroadcast() {
		@Override
		public void onReceived(List<DatagramPacket> datagramPackets) {
			RetryUdpBroadcast.this.onReceived(datagramPackets);
			synchronized (lock) {
				lock.notify();
			}
		}
	};
	private Timer timer;
	/**
	 * Runs on the thread that owns this handler. After sending, that thread waits until a reply
	 * arrives, at most UdpBroadcast.TIMEOUT ms, so later messages queue behind it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			udpBroadcast.send(msg.obj.toString());
			synchronized (lock) {
				try {
					lock.wait(UdpBroadcast.TIMEOUT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
		}
	};

	public void onReceived(List<DatagramPacket> datagramPackets) {
	}

	/**
	 * Queues the data for the handler rather than sending it on the caller's thread.
	 */
	public void send(String data) {
		Message message = handler.obtainMessage();
		message.obj = data;
		handler.sendMessage(message);
	}
}
