/*
 * Builds outlet list rows: a picture chosen by operate type and status, the name or the newOutlet
 * text when the name is empty, and a lock or unlock icon by discover mode. Rows are recycled
 * through a ViewHolder kept in the view's tag, so the background and every field are set again on
 * each call. setData swaps the list and notifies the view at once.
 */
package com.zenlavex.smartpoint.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.SocketUtil;

import java.util.List;

public class OutletListAdapter extends BaseAdapter {

	private List<Outlet> outlets_list;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Static, like the row size, so every instance reads the count set last by any of them.
	 */
	private static int size;
	private static int itemHeight;
	private static int itemWidth;
	private String nullName;

	public OutletListAdapter(Activity activity, List<Outlet> outletList) {
		this.outlets_list = outletList;
		context = activity;

		layoutInflater = LayoutInflater.from(activity);

		// setData updates size too, so the top, middle and bottom backgrounds follow the list
		// shown.
		size = outletList.size();
		int[] temp = PhoneUtil.getScreenPixels(activity);
		nullName = activity.getString(R.string.newOutlet);

		itemWidth = temp[0];
		// Height example: 89*1920/1136 = 150 on a 1920-pixel-tall screen; width takes the full
		// first screen value.
		itemHeight=89 * temp[1]/1136;;
	}

	public void setData(List<Outlet> list) {
		outlets_list = list;
		size = list.size();

		notifyDataSetChanged();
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.outlet_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth,itemHeight);
			view.setLayoutParams(param);
			viewHolder.outletPic_iv = (ImageView) view
					.findViewById(R.id.outletPic_iv);
			viewHolder.outletName_tv = (TextView) view
					.findViewById(R.id.outletName_tv);
			viewHolder.lock_iv = (ImageView) view.findViewById(R.id.lock_iv);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// With size 1 the lone row gets the center background; with size 4, position 0 gets top, 1
		// and 2 middle, and 3 bottom.
		if (position == 0) {
			if (size == 1) {
				view.setBackgroundResource(R.drawable.item_center_selector);
			} else {
				view.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
			}
		} else {
			if (position == size - 1) {
				view.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
			} else {
				view.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
			}
		}

		//显示图片
		Outlet outlet = outlets_list.get(position);

		try {
			// If the lookup throws NotFoundException the trace is printed, and a recycled row
			// keeps the picture it showed before.
			viewHolder.outletPic_iv.setImageDrawable(context.getResources().getDrawable(SocketUtil.getPicIdByOperatetype(outlet.getOperateType(),outlet.getStatus(),true)));
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		String name = outlet.getName();
		if (name == null || name.length() == 0) {
			name = nullName;
		}
		viewHolder.outletName_tv.setText(name);

		int lockFlag = outlet.getDiscoverMode();

		// discoverMode 0 shows the lock icon; every other value shows the unlock icon.
		if (lockFlag == 0) {
			viewHolder.lock_iv.setImageResource(R.drawable.select_outlet_lock);
		} else {
			viewHolder.lock_iv.setImageResource(R.drawable.select_outlet_unlock);
		}
		return view;
	}

	/**
	 * Holds the row's three views so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		private TextView outletName_tv;
		private ImageView outletPic_iv;
		private ImageView lock_iv;
	}

}
