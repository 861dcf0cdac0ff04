/*
 * Shows the day names from the week array as rows with alternating backgrounds and a circle
 * marker. A day is highlighted when its position is a key in the caller's map. Only key presence
 * is read; the stored values do not change the view.
 */
package com.zenlavex.smartpoint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;

import java.util.Map;

public class WeekAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] weeksArr;
	/** 用户选择了哪些天进行定时，这里key代表位置，0代表星期天，依次下去，6代表星期六 */
	private Map<Integer, Integer> selectedWeek_map;

	/**
	 * 周适配器
	 */
	public WeekAdapter(Context context, Map<Integer, Integer> selectedWeek_map) {
		this.context = context;
		// The map is the caller's object, so selections made elsewhere show once the list redraws.
		this.selectedWeek_map = selectedWeek_map;
		// 获取星期列表
		weeksArr = context.getResources().getStringArray(R.array.week);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return weeksArr.length;
	}

	@Override
	public Object getItem(int position) {
		return weeksArr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, so nothing carries over from earlier rows.
		View view = inflater.inflate(R.layout.week_item, null);
		// 替换item的背景
		if (position % 2 == 0) {
			view.setBackgroundResource(R.drawable.week_bg1);
		} else {
			view.setBackgroundResource(R.drawable.week_bg2);
		}
		TextView week_tv = (TextView) view.findViewById(R.id.week_tv);
		week_tv.setText(weeksArr[position]);
		ImageView selectWeek_iv = (ImageView) view
				.findViewById(R.id.selectWeek_iv);

		// 这里的展位是通过设置字体颜色和圈的颜色
		if (selectedWeek_map.containsKey(position)) {
			// 设置字体颜色
			if (position == 0) {
				week_tv.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				week_tv.setTextColor(context.getResources().getColor(R.color.blue));
			}
			// 设置圈的颜色
			selectWeek_iv.setImageDrawable(context.getResources().getDrawable(
					R.drawable.select_week_p));
		} else {
			selectWeek_iv.setImageDrawable(context.getResources().getDrawable(
					R.drawable.select_week_n));
			week_tv.setTextColor(context.getResources().getColor(R.color.gray));
		}
		return view;
	}

}
