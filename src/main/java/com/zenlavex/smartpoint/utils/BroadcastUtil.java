/*
 * Wraps LocalBroadcastManager so parts of this app can exchange in-process intents by action
 * string. recBroadcast registers a receiver for one action, and unregisterBroadcast detaches it.
 * The sendBroadcast overloads build an intent for an action and attach int extras under "flag" and
 * "event", a byte array under "receData" or a String under "uid". Senders and receivers share
 * nothing beyond the action string and these extra keys, so a receiver must read the same key
 * names that the chosen overload writes.
 */
package com.zenlavex.smartpoint.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastUtil {

	/**
	 * 注册广播接收者
	 * 
	 * @param receiver
	 * @param context
	 * @param action
	 */
	public static void recBroadcast(BroadcastReceiver receiver,
			Context context, String action) {
		// Each call builds a fresh filter for one action, so a receiver registered several times
		// gets one filter entry per call.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(action);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				filter);
	}

	public static void unregisterBroadcast(
			BroadcastReceiver receiver, Context context) {		
		// Removes every filter this receiver was given through recBroadcast, so it must be the
		// same instance that was passed there.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * 广播action
	 * 
	 * @param context
	 * @param flag
	 * @param actionName
	 */
	public static void sendBroadcast(Context context, int flag,
			String actionName) {
		Intent toService_intent = new Intent(actionName);
		// The int goes under "flag", the key that every overload here except the Intent one
		// writes.
		toService_intent.putExtra("flag", flag);
		LocalBroadcastManager.getInstance(context).sendBroadcast(toService_intent);
	}
	
	//传递收到的数据
	public static void sendBroadcast(Context context, int flag,
			String actionName, byte[] receData) {
		Intent intent = new Intent(actionName);
		intent.putExtra("flag", flag);
		// "receData" carries the raw received bytes next to the flag, for receivers that need the
		// payload itself.
		intent.putExtra("receData", receData);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 广播intent
	 * 
	 * @param context
	 * @param intent
	 */
	public static void sendBroadcast(Context context, Intent intent) {
		
		// Sends the caller's intent as built, so its action and extras are set entirely by the
		// caller.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * 广播action
	 * 
	 * @param context
	 * @param what
	 * @param flag
	 * @param actionName
	 */
	public static void sendBroadcast(Context context, int what, int flag,
			String actionName) {
		Intent toService_intent = new Intent(actionName);
		// "event" and "flag" are separate int extras, so receivers can tell the kind of event
		// apart from its flag.
		toService_intent.putExtra("event", what);
		toService_intent.putExtra("flag", flag);
		LocalBroadcastManager.getInstance(context).sendBroadcast(toService_intent);
	}

	/**
	 * 广播action
	 * 
	 * @param context
	 * @param what
	 * @param flag
	 * @param uid
	 * @param actionName
	 */
	public static void sendBroadcast(Context context, int what, int flag,
			String uid, String actionName) {
		Intent toService_intent = new Intent(actionName);
		toService_intent.putExtra("event", what);
		toService_intent.putExtra("flag", flag);
		// The outlet UID travels as a String under "uid" so a receiver can tell which outlet the
		// event concerns.
		toService_intent.putExtra("uid", uid);
		LocalBroadcastManager.getInstance(context).sendBroadcast(toService_intent);
	}
}
