/*
 * Stores the supplied Context; modifyPassword(Outlet) accepts an outlet and has no statements in
 * its body.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;

import com.zenlavex.smartpoint.bo.Outlet;

/**
 * 修改密码
 * 
 */
public class ModifyPasswordAction {

	private Context context;

	public ModifyPasswordAction(Context context) {
		this.context = context;
	}

	public void modifyPassword(Outlet socket) {
	}

}
