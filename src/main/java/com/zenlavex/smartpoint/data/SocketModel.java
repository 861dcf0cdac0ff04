/*
 * Stores and reads each socket's model number in the private "wiwo" SharedPreferences file. The
 * preference key is the socket uid itself, so saving and reading use one shared key space.
 */
package com.zenlavex.smartpoint.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.List;

/**
 * Description:保存在软件包中<br>
 *
 */
public class SocketModel {
	private static final String TAG = SocketModel.class.getSimpleName();
	/**
	 * 保存插座类型到本地
	 */
	public static void saveModel(Context context, String uid, int model) {
		LogUtil.d(TAG, "saveModel()-uid=" + uid + ",model=" + model);
		SharedPreferences sp = context.getSharedPreferences("wiwo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Saving the same uid again overwrites the earlier model, and commit() writes before
		// returning.
		editor.putInt(uid, model);
		editor.commit();
	}
	
	/**
	 * 保存插座类型到本地
	 */
	public static void saveModels(Context context, String[] uids, int model) {
		LogUtil.d(TAG, "saveModels()-model=" + model);
		SharedPreferences sp = context.getSharedPreferences("wiwo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String uid : uids) {
			// All uids go into one editor, so the whole batch is written by a single commit.
			editor.putInt(uid, model);
		}
		editor.commit();
	}
	
	/**
	 * 保存插座类型到本地
	 */
	public static void saveModels(Context context, List<Outlet> sockets, int model) {
		LogUtil.d(TAG, "saveModels()");
		SharedPreferences sp = context.getSharedPreferences("wiwo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (Outlet socket : sockets) {
			editor.putInt(socket.getUid(), model);
		}
		editor.commit();
	}
	
	/**
	 * 读取插座类型
	 */
	public static int getModel(Context context, String uid) {
		SharedPreferences settings = context.getSharedPreferences("wiwo",
				Context.MODE_PRIVATE);
		// A uid that was never saved reads as model 1.
		return settings.getInt(uid, 1);
	}

}
