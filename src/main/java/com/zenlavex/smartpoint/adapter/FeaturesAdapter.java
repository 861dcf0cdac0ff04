/*
 * Adapter over an array of drawable ids: each row inflates feature_item and shows the drawable at
 * its position, getItem returns the id itself, and a new row is inflated on every call.
 */
package com.zenlavex.smartpoint.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenlavex.smartpoint.R;

public class FeaturesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private int[] picsId_arr;

    public FeaturesAdapter(Context context, int[] picsId_arr) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.picsId_arr = picsId_arr;
    }

    @Override
    public int getCount() {
        return picsId_arr.length;
    }

    @Override
    public Object getItem(int position) {
        return picsId_arr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.feature_item, null);
        ImageView pic_iv = (ImageView) view.findViewById(R.id.pic_iv);
        // An id with no resource makes getDrawable throw Resources.NotFoundException when that row
        // is drawn.
        pic_iv.setImageDrawable(context.getResources().getDrawable(picsId_arr[position]));
        return view;
    }
}
