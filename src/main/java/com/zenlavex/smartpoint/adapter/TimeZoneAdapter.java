/*
 * Lists time zones, each with an area name, a zone label and a radio button checked only on the
 * row whose id equals tzId. Drawing the checked row also saves its position through TimeZoneUtil.
 * refresh replaces tzId and notifies the list, so the visible rows recheck their buttons. Rows are
 * recycled through a ViewHolder kept in the view's tag.
 */
package com.zenlavex.smartpoint.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.MyTimeZone;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.TimeZoneUtil;

import java.util.HashMap;
import java.util.List;

public class TimeZoneAdapter extends BaseAdapter {

	private final String TAG = "TimeZoneAdapter";
	
	private static int size;
	private static int itemHeight;
	private static int itemWidth;

	private List<MyTimeZone> timezone_listMap;
	private Context context;
	private LayoutInflater layoutInflater;
	
	private String tzId;

	HashMap<String, Boolean> states = new HashMap<String, Boolean>();

	public TimeZoneAdapter(Activity activity, List<MyTimeZone> timezone_list,String tzId) {
		
		timezone_listMap = timezone_list;
		this.context = activity;
		this.tzId=tzId;
		layoutInflater = LayoutInflater.from(context);

		size = timezone_list.size();
		int[] temp = PhoneUtil.getScreenPixels(activity);
		// Width scales from a 640-pixel design: a 1080-wide screen gives 1080*578/640 = 975 after
		// integer division; height uses 89 of 1136 as the other adapters do.
		itemWidth = temp[0] * 578/640;
		itemHeight=89 * temp[1]/1136;
	}

	@Override
	public int getCount() {
		return timezone_listMap.size();
	}

	@Override
	public Object getItem(int position) {
		return timezone_listMap.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LogUtil.d(TAG,"getView()　－　position　= " + position );
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.timezone_lv_item, null);
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					itemWidth,itemHeight);
			view.setLayoutParams(param);

			viewHolder.area_tv = (TextView) view.findViewById(R.id.area_tv);
			viewHolder.timezone_tv = (TextView) view.findViewById(R.id.timezone_tv);

		    viewHolder.onOff_rb = (RadioButton)view.findViewById( R.id.onOff_rb);
		    

		    view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		MyTimeZone cTimeZone = timezone_listMap.get(position);
		
		if (size == 0) {

			view  = null;
		}else{
			viewHolder.area_tv.setText(cTimeZone.getDisplayName());
			viewHolder.timezone_tv.setText(cTimeZone.getTimezone());		
			
			LogUtil.d(TAG,"getView()　－　checked id = " + tzId +" 获取的tzId = " +cTimeZone.getId());
			// setChecked runs in both branches, so a recycled row does not keep the previous row's
			// check.
			if(cTimeZone.getId().equals(tzId)){
				viewHolder.onOff_rb.setChecked(true);
				LogUtil.d(TAG,"getView()　－　checked TimeZone = " + cTimeZone );
				// The position is saved only when the matching row is drawn, so this adapter saves
				// nothing until that row comes into view.
				TimeZoneUtil.savePosition(context, position);
			}else{
				viewHolder.onOff_rb.setChecked(false);
			}
			// A lone row uses the middle background here; otherwise the first row gets top, the
			// last gets down and the rest get middle.
			if (position == 0) {
				if (size == 1) {
					view.setBackgroundResource(R.drawable.list_item_middle_selector);
				} else {
					view.setBackgroundResource(R.drawable.list_item_top_selector);
				}
			} else {

				if (position == size - 1) {
					view.setBackgroundResource(R.drawable.list_item_down_selector);
				} else {
					view.setBackgroundResource(R.drawable.list_item_middle_selector);
				}
			}

		}
	

		return view;
	}
	
	public void refresh(String tzId){
		this.tzId=tzId;
		LogUtil.d(TAG,"refresh()　－　tzId　= " +tzId);
		notifyDataSetChanged();
	}
	


	private static class ViewHolder {
		private TextView area_tv;
		private TextView timezone_tv;
		private RadioButton onOff_rb;
		
	}


}
