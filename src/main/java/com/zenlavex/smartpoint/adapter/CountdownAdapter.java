/*
 * Builds countdown list rows, each showing the outlet name for the countdown's uid, the remaining
 * time and an on or off icon. Names come from a uid-to-name map filled once from OutletDao in the
 * constructor, so a renamed outlet shows its new name only with a new adapter. While drawing, each
 * row's time TextView is stored by uid in a map the caller passes in. Row width and height sit in
 * statics shared by all instances.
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
import android.widget.TextView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.utils.DateUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 倒计时界面中倒计时列表显示
 */
public class CountdownAdapter extends BaseAdapter {

    /**
     * Static, so the count from the newest adapter or setData sets the top, middle and bottom
     * backgrounds for all instances.
     */
    private static int size;

    private LayoutInflater inflater;
    private List<Countdown> countdowns_list;
    private Context context;

    private static int itemHeight ;
    private static int itemWidth ;

    private Map<String, String> uidToOutletName_map;
    private String newSocket;
    private Map<String, TextView> uidToCountDownTvs_map;


    public CountdownAdapter(Activity context, List<Countdown> countdowns_list, Map<String, TextView> uidToCountDownTvs_map) {
        this.context = context;
        this.countdowns_list = countdowns_list;
        newSocket = context.getString(R.string.newOutlet);
        OutletDao outletDao = new OutletDao(context);
        List<Outlet> outlets = outletDao.queryAllOutlets();
        uidToOutletName_map = new HashMap<String, String>();
        for (Outlet outlet : outlets) {
            uidToOutletName_map.put(outlet.getUid(), outlet.getName());
        }
        // Clearing only empties the temporary query result; the names are already copied into the
        // map.
        outlets.clear();
        this.uidToCountDownTvs_map = uidToCountDownTvs_map;
        size = countdowns_list.size();
        inflater = LayoutInflater.from(context);
        int[] temp = PhoneUtil.getScreenPixels(context);
        itemWidth = temp[0] ;
        // Height scales from an 1136-pixel design: a 1920-pixel-tall screen gives 89*1920/1136 =
        // 150 after integer division, while width takes the full first screen value.
        itemHeight=89 * temp[1]/1136;

        Log.d("CountdownAdapter","itemWidth="+itemWidth+",itemHeight="+itemHeight);
    }

    /**
     * This swaps the list and its count but does not call notifyDataSetChanged; the callers do.
     */
    public void setData(List<Countdown> countdowns_list) {
        this.countdowns_list = countdowns_list;
        size = countdowns_list.size();
    }

    @Override
    public int getCount() {
        return countdowns_list.size();
    }

    @Override
    public Object getItem(int position) {
        return countdowns_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, so convertView is not reused and the fixed
        // LayoutParams are set each time.
        View view = inflater.inflate(R.layout.countdown_item, null);


        AbsListView.LayoutParams param = new AbsListView.LayoutParams(itemWidth , itemHeight);
        view.setLayoutParams(param);

        // 初始化
        TextView deviceName_tv = (TextView) view.findViewById(R.id.textView);
        TextView time_tv = (TextView) view.findViewById(R.id.time_tv);
        ImageView switch_iv = (ImageView) view.findViewById(R.id.switch_iv);

        Countdown countdown = countdowns_list.get(position);
        String uid = countdown.getUid();
        int command = countdown.getCommand();
        // 设备名称
        String deviceName = uidToOutletName_map.get(uid);
        if (deviceName == null || deviceName.length() == 0) {// 新插座
            deviceName = newSocket;
        }
        deviceName_tv.setText( deviceName);
        // Command 255 shows no time and the off icon; any other command shows the formatted
        // seconds, with the off icon for 0 and the on icon otherwise.
        if (command == 255) {
            time_tv.setText("");
            switch_iv.setImageResource(R.drawable.off_n);
        } else {
            int second = countdown.getSecond();
            time_tv.setText(DateUtil.getTimeStr(context, second));
            if (countdown.getCommand()==0){
                switch_iv.setImageResource(R.drawable.off_n);
            }else {
                switch_iv.setImageResource(R.drawable.on_p);
            }


        }
        // A later row with the same uid overwrites the entry, so the map holds one TextView per
        // uid, the one built last.
        uidToCountDownTvs_map.put(uid, time_tv);

        // 设置列表背景
        if (position == 0) {
            if (size == 1) {
                view.setBackgroundResource(R.drawable.item_center_selector);
            } else {
                view.setBackgroundResource(R.drawable.select_outlet_item_top_selector);
            }

        } else {
            if (position < size - 1) {
                view.setBackgroundResource(R.drawable.select_outlet_item_middle_selector);
            } else if (position == size - 1) {
                view.setBackgroundResource(R.drawable.select_outlet_item_bottom_selector);
            }
        }

        return view;

    }


}
