/*
 * Shows each outlet as a row with on and off check boxes for choosing which outlets a timing
 * applies to and which state each gets. The selection lives in a map owned by the caller, keyed by
 * list position, where 0 means off and any other value means on. getView only reads that map. Each
 * check box carries a tag with its row position and state, so the row can be identified from the
 * box alone.
 */
package com.zenlavex.smartpoint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.Outlet;

import java.util.List;
import java.util.Map;

public class TimingSelectDeviceAdapter extends BaseAdapter {
	/** 插座信息列表 */
	private List<Outlet> outlets_list;
	/** 用户选择了那些设备，选中了某个设备，就会把这个放进HashMap中 */
	private Map<Integer, Integer> selectedDevice_map;
	private LayoutInflater inflater;
	private String nullName;

	public TimingSelectDeviceAdapter(Context context,
			List<Outlet> outlets_list,
			Map<Integer, Integer> selectedDevice_map, int itemHeigh,
			int itemWidth) {
		this.outlets_list = outlets_list;
		// The map is the caller's object, so selections changed elsewhere show on the next redraw.
		this.selectedDevice_map = selectedDevice_map;
		inflater = LayoutInflater.from(context);
		nullName = context.getString(R.string.newOutlet);
	}

	@Override
	public int getCount() {
		return outlets_list.size();
	}

	@Override
	public Object getItem(int position) {
		return outlets_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call instead of reusing convertView, so no check state
		// carries over between rows.
		View view = inflater.inflate(R.layout.timing_select_device_item, null);
		Outlet outlet = outlets_list.get(position);
		TextView deviceName_tv = (TextView) view
				.findViewById(R.id.outletName_tv);

		String nameString = outlet.getName();
		if (nameString == null || nameString.length() == 0) {
			nameString = nullName;
		}
		deviceName_tv.setText(nameString);
		// 获取界面上开关checkbox
		CheckBox on_cb = (CheckBox) view.findViewById(R.id.on_cb);
		CheckBox off_cb = (CheckBox) view.findViewById(R.id.off_cb);
		// 把插座号和开关号保存到checkBox的tag中，有点作用是当用户点击了界面上checkBox中，可以通过tag找回来。
		on_cb.setTag(position + "|" + 1);
		off_cb.setTag(position + "|" + 0);
		// 更具position判断用户是否选择了这个插座
		if (selectedDevice_map.containsKey(position)) {
			// 对应的开关值
			int value = selectedDevice_map.get(position);
			// A selected outlet gets exactly one box checked and the pressed background; an
			// unselected row clears both boxes.
			if (value == 0) {
				on_cb.setChecked(false);
				off_cb.setChecked(true);
			} else {
				on_cb.setChecked(true);
				off_cb.setChecked(false);
			}
			// 背景切换为已选择
			view.setBackgroundResource(R.drawable.timming_select_device_item_p);
		} else {
			on_cb.setChecked(false);
			off_cb.setChecked(false);
			view.setBackgroundResource(R.drawable.timming_select_device_item_n);
		}
		return view;
	}

}
