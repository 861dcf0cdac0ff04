/*
 * Screen built on the smart-config library's SmartConfigActivity. It fills the inherited view
 * fields and tip texts from its own layout and string resources, then reports a finished
 * configuration or a timeout as a long toast.
 */
package com.zenlavex.smartpoint.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lsd.smartconfig.lib.ConfigStatus;
import com.lsd.smartconfig.lib.SmartConfigActivity;
import com.zenlavex.smartpoint.R;

/**
 * Demo测试：the smart-config library's plain screen (MoreActivity.configDemo). The library does the
 * work; this screen binds its fields and shows the result in a toast.
 */
public class SmartConfigActivityDemo extends SmartConfigActivity {

	@Override
	protected void renderView(Bundle savedInstanceState) {
		setContentView(R.layout.smart_config);
		// These inherited tip strings are replaced with localized resource texts, so the messages
		// follow the app's language.
		TIP_CONFIGURING_DEVICE = getString(R.string.configAbout);
		TIP_DEVICE_CONFIG_SUCCESS = getString(R.string.connect_success);
		TIP_WIFI_NOT_CONNECTED = getString(R.string.not_wifi);
		// Each cast must match the view type in R.layout.smart_config, or it throws
		// ClassCastException.
		connectBtn = (Button) findViewById(R.id.connect);
		ssidEt = (TextView) findViewById(R.id.ssid);
		pwdEt = (EditText) findViewById(R.id.pwd);
		showPwd = (CheckBox) findViewById(R.id.showPwd);
		deviceCountGroup = (RadioGroup) findViewById(R.id.deviceCountGroup);
	}

	@Override
	protected void onSuccess(ConfigStatus status) {
		// With deviceCountMode 1 the text ends with the device's MAC; any other mode adds the
		// success count, for example " (3)".
		String text = TIP_DEVICE_CONFIG_SUCCESS + (deviceCountMode == 1 ? " " + status.mac : " (" + status.successAmount + ")");
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onSingleConfigTimeout() {
		Toast.makeText(this, R.string.connect_timeout, Toast.LENGTH_LONG).show();
	}
}
