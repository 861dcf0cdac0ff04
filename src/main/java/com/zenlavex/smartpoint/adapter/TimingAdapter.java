/*
 * Feeds a list view with timing rows grouped under outlet headings. An entry whose timing number
 * is -1 is drawn as a header showing the outlet's name. That name is looked up by uid in a map
 * built once in the constructor from every stored outlet. Every other entry is drawn as a timing
 * row with its time, its weekday text and an on or off icon. Each timing row picks a top, middle,
 * bottom or lone background by checking whether its neighbours are headers, using the static size
 * field that the constructor and setData set from the list length. Screen-derived sizes are also
 * static, so all instances share the values computed by the last constructor call.
 */
package com.zenlavex.smartpoint.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	/** 定时列表 */
	private List<Timing> timmings_list;
	/** item默认的宽高 */
	private static int itemWidth, itemHeight;
	/** 定时列表的大小 */
	private static int size;
	private Context context;
	/**
	 * Left padding for header text, taken from the first screen value at 35/640.
	 */
	private static int paddingLeft;
	/**
	 * Maps outlet uid to display name; it is filled only in the constructor and read only for
	 * header rows.
	 */
	private Map<String, String> uidToOutletName_map;
	private String everyDay;

	public TimingAdapter(Activity context, List<Timing> timmings_list) {
		this.timmings_list = timmings_list;
		OutletDao outletDao = new OutletDao(context);
		List<Outlet> outlets = outletDao.queryAllOutlets();
		uidToOutletName_map = new HashMap<String, String>();
		for (Outlet outlet : outlets) {
			// A later outlet with the same uid overwrites the earlier name.
			uidToOutletName_map.put(outlet.getUid(), outlet.getName());
		}
		// 移除局部变量使用的缓存列表
		outlets.clear();
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		size = timmings_list.size();
		int[] temp = PhoneUtil.getScreenPixels(context);
		itemWidth = temp[0];
		// Integer math multiplies before dividing: a second value of 1280 gives 1280 * 89 / 1136 =
		// 100, and a first value of 720 gives a padding of 720 * 35 / 640 = 39.
		itemHeight = temp[1] * 89 / 1136;
		paddingLeft = temp[0] * 35 / 640;
		everyDay = context.getString(R.string.everyDay);
	}

	/**
	 * Replaces the list and recomputes size, which getView uses to find the last row; a null list
	 * sets size to 0.
	 */
	public void setData(List<Timing> timmings_list) {
		this.timmings_list = timmings_list;
		size = timmings_list == null ? 0 : timmings_list.size();
	}

	@Override
	public int getCount() {
		return timmings_list.size();
	}

	@Override
	public Object getItem(int position) {
		return timmings_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Rows are recycled, so the holder caches the child views once per inflated row, and each
		// branch below resets the visibility and background left by a previous use.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.timing_item, null);
			// Inflating with a null parent leaves the row without layout params, so the fixed size
			// from the constructor is applied here.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					itemWidth, itemHeight);
			convertView.setLayoutParams(param);
			holder.outletName_tv = (TextView) convertView
					.findViewById(R.id.outletName_tv);
			holder.timmingItem_rl = (RelativeLayout) convertView
					.findViewById(R.id.timmingItem_rl);
			holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.date_tv = (TextView) convertView.findViewById(R.id.date_tv);
			holder.onOff_iv = (ImageView) convertView
					.findViewById(R.id.onOff_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Timing timming = timmings_list.get(position);
		int timmingNo = timming.getTimmingNo();
		// 定时号为-1表示插座标题项
		if (timmingNo == -1) {
			String outletName = uidToOutletName_map.get(timming.getUid());
			if (outletName == null || outletName.length() == 0) {
				// With no stored name for the uid, the header shows the new-outlet string.
				outletName = context.getString(R.string.newOutlet);

			}
			System.out.println("定时：插座名称=" + outletName);
			// A header hides the timing block and uses a transparent background.
			holder.timmingItem_rl.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.tran_bg);
			holder.outletName_tv.setVisibility(View.VISIBLE);
			holder.outletName_tv.setText(outletName);
			holder.outletName_tv.setPadding(paddingLeft, 0, 0, 0);
		} else {
			holder.outletName_tv.setVisibility(View.GONE);
			holder.timmingItem_rl.setVisibility(View.VISIBLE);
			String time = getTime(timming.getYear(), timming.getMonth(),
					timming.getDay(), timming.getHour(), timming.getMinute(),
					timming.getSecond(), timming.getWeek());
			String week = getWeeks(timming.getWeek());
			holder.time_tv.setText(time);
			holder.date_tv.setText(week);
			// A value of 0 shows the off icon with gray weekday text; any other value shows the on
			// icon with blue text.
			if (timming.getValue() == 0) {
				holder.onOff_iv.setImageResource(R.drawable.off_n);
				holder.date_tv.setTextColor(context.getResources().getColor(
						R.color.gray));
			} else {
				holder.onOff_iv.setImageResource(R.drawable.on_p);
				holder.date_tv.setTextColor(context.getResources().getColor(
						R.color.blue));
			}
			// bgFlag is 0 for top, 1 for middle, 2 for bottom and 3 for the only timing under its
			// header, and any neighbour with a timing number of 0 or less counts as a header. For
			// entries [header, A, B, header, C], A gets 0 because B follows it, B gets 2 because a
			// header follows it, and C, the last entry and preceded by a header, gets 3.
			int bgFlag = 1;
			// Position 1 is treated as sitting directly under the first header, so it can only be
			// top or lone.
			if (position == 1) {
				if (position == size - 1) {
					// 只有一项定时
					bgFlag = 3;
				} else {
					if (timmings_list.get(position + 1).getTimmingNo() <= 0) {
						bgFlag = 3;
					} else {
						// 位第一项
						bgFlag = 0;
					}
				}
			} else if (size - 1 == position) {
				// 最后一项
				if (timmings_list.get(position - 1).getTimmingNo() <= 0) {
					bgFlag = 3;
				} else {
					bgFlag = 2;
				}

			} else if (position == 0) {
				// 是标题，位置不用管
			} else {
				// The both-headers check runs last, so it overrides the single-side results above
				// it.
				int lastNo = timmings_list.get(position - 1).getTimmingNo();
				int nextNo = timmings_list.get(position + 1).getTimmingNo();
				if (lastNo <= 0) {
					// 上一项是标题，那么这一项为第一项
					bgFlag = 0;
				}
				if (nextNo <= 0) {
					// 下一项是标题，说明这一项此插座下的最后一项
					bgFlag = 2;
				}
				if (lastNo <= 0 && nextNo <= 0) {
					// 上一次是标题并且下一项也是标题，说明这只有一项定时
					bgFlag = 3;
				}
			}
			if (bgFlag == 0) {
				convertView
						.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
			} else if (bgFlag == 1) {
				convertView
						.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
			} else if (bgFlag == 2) {
				convertView
						.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
			} else if (bgFlag == 3) {
				convertView.setBackgroundResource(R.drawable.item_center_selector);
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		private RelativeLayout timmingItem_rl;
		private TextView time_tv;
		private TextView date_tv;
		private TextView outletName_tv;
		private ImageView onOff_iv;
	}

	/**
	 * Each field below 10 gets a leading zero, so hour 9, minute 5 and second 0 give 09:05:00. A
	 * week mask of 0 puts year, month and day in front; any other mask shows only the time.
	 */
	private String getTime(int year, int month, int day, int hour, int min,
			int sec, int week) {
		String mon = "" + month;
		if (month < 10) {
			mon = "0" + month;
		}
		String d = "" + day;
		if (day < 10) {
			d = "0" + day;
		}
		String h = "" + hour;
		if (hour < 10) {
			h = "0" + hour;
		}
		String m = "" + min;
		if (min < 10) {
			m = "0" + min;
		}
		String s = "" + sec;
		if (sec < 10) {
			s = "0" + sec;
		}
		String ret;
		if (week == 0) {
			ret = year + "-" + mon + "-" + d + " " + h + ":" + m + ":" + s;
		} else {
			ret = h + ":" + m + ":" + s;
		}
		return ret;
	}

	/**
	 * 获取列表文字显示的周
	 */
	private String getWeeks(int week) {
		String s;
		Log.d("TimingAdapter", "week=" + week);
		// 255表示每天
		if (week == 255) {
			s = everyDay;
		} else {
			String[] weekArr = context.getResources().getStringArray(
					R.array.weeks);
			for (String weekStr : weekArr) {
				System.out.print(weekStr + ",");
			}
			System.out.println();
			// A character at index i, counted from 1, that reads '1' adds weekArr[7 - i]. In an
			// eight-character string, index 7 maps to weekArr[0] and index 1 to weekArr[6]; index
			// 0 is skipped.
			String weekStr = StringUtil.byte2BinaryString((byte) week);
			byte[] weeks = weekStr.getBytes();
			StringBuilder stringBuilder = new StringBuilder();
			LogUtil.d("TimingAdapter", "week=" + week + ",weekStr=" + weekStr);
			int len = weeks.length;
			for (int i = 1; i < len; i++) {
				if ((char) weeks[i] == '1') {
					stringBuilder.append(weekArr[7 - i] + ",");
					LogUtil.d("TimingAdapter", weekArr[7 - i] + ",i=" + i);
				}
			}

			// The trailing comma is cut off; if no day was added, the single string is shown
			// instead.
			String weeksStr = stringBuilder.toString();
			int strLen = weeksStr.length();
			if (strLen > 0) {
				s = stringBuilder.toString().substring(0, strLen - 1);

				// When the en resource reads cn, every 星期 is removed and one is put in front, so
				// the days read as one prefixed list.
				if (context.getString(R.string.en).equals("cn")) {
					s = "星期" + s.replaceAll("星期", "");
				}
			} else {
				s = context.getString(R.string.single);
			}
		}
		return s;
	}
}
