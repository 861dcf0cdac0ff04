package com.zenlavex.smartpoint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.utils.DateUtil;
import com.zenlavex.smartpoint.utils.TimeZoneUtil;

import java.util.List;
import java.util.Map;

/**
 * Rows of the clock-sync popup: each outlet whose clock is to be set, with what differs from the
 * phone (its clock when more than 5 minutes off, its time zone when that or DST differs), by the
 * same rules as SyncClockAction.init.
 */
public class SyncClockOutletsAdapter extends BaseAdapter {
	private Context context;
	private List<Outlet> outlets;
	private int phoneTimeZone;
	private int phoneDST;

	/**
	 * The phone's zone and DST are read once here, so every row is compared against the same
	 * values.
	 */
	public SyncClockOutletsAdapter(Context context, List<Outlet> outlets) {
		this.context = context;
		this.outlets = outlets;
		phoneTimeZone = TimeZoneUtil.getTimeZoneInt(context);
		phoneDST = TimeZoneUtil.getDST(context);
		// -13: no zone saved, so the phone's own zone counts (a half-hour zone is marked as DST 3)
		if (phoneTimeZone == -13) {
			Map<String, Integer> tz = DateUtil.getTimeZoneMapById(DateUtil.getTimeZoneIdDefault());
			phoneTimeZone = tz.get("tzInteger");
			if (tz.get("tzdecimal") != 0) {
				phoneDST = 3;
			}
		}
	}

	@Override
	public int getCount() {
		// A null list shows as no rows.
		return outlets == null ? 0 : outlets.size();
	}

	@Override
	public Object getItem(int position) {
		return outlets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.sync_clock_outlet_item, parent, false);
		}
		Outlet outlet = outlets.get(position);
		// A null or blank name shows as R.string.newOutlet.
		String name = outlet.getName();
		((TextView) view.findViewById(R.id.outletName_tv)).setText(
				name == null || name.trim().length() == 0 ? context.getString(R.string.newOutlet) : name);

		StringBuilder differs = new StringBuilder();
		long time = outlet.getTime() - Constant.ADD_SYNC_CLOCK; // 1900 -> Unix
		// Both sides are in Unix seconds. The clock is listed only when it is more than 300 s off
		// either way, e.g. 301 s slow or fast.
		if (Math.abs(time - System.currentTimeMillis() / 1000) > 60 * 5) {
			differs.append(DateUtil.millisecondToDateStr(time * 1000));
		}
		if (outlet.getTimeZone() != phoneTimeZone || outlet.getDST() != phoneDST) {
			int tz = outlet.getTimeZone();
			// The zone is printed as a whole signed number: -5 gives "GMT-5", 8 gives "GMT+8", 0
			// gives "GMT+0".
			differs.append(differs.length() > 0 ? "  " : "").append("GMT").append(tz < 0 ? "-" : "+").append(Math.abs(tz));
			// DST 0 or 2 adds " DST"; any other value adds nothing.
			if (outlet.getDST() == 0 || outlet.getDST() == 2) {
				differs.append(" DST");
			}
		}
		((TextView) view.findViewById(R.id.timezone_tv)).setText(differs);
		return view;
	}
}
