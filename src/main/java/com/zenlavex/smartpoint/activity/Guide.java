/*
 * Builds the first-run guide pager and keeps its indicator dots in step with the page shown. The
 * constructor makes three pages: two full-size ImageViews with guide images, then an inflated
 * guide_enter view. It hands them to a GuideAdapter on the given ViewPager and registers
 * GuideListener. On each page change, the listener swaps the dot images between the old and the
 * new position, using oldImageView as the only state.
 */
package com.zenlavex.smartpoint.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.adapter.GuideAdapter;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class Guide
{
	/**
	 * The dot currently drawn as selected; the constructor starts it at balls_iv[0], which matches
	 * the pager's first page.
	 */
	private ImageView oldImageView;
	/**
	 * Indexed by page position, so it needs at least three entries, one per page built below.
	 */
	private ImageView[] balls_iv;
	// 引导界面
	private static final String TAG = Guide.class.getSimpleName();
	
	public Guide(Context context, ViewPager guide_vp, ImageView[] balls_iv)
	{
		LogUtil.d(TAG, "start Guid()");
		this.balls_iv = balls_iv;
		oldImageView = this.balls_iv[0];
		LayoutInflater inflater = LayoutInflater.from(context);
		// 把要显示的view加入集合,之后放在adapter里
		List<View> images = new ArrayList<View>();
		int[] imgsId =
		{ R.drawable.guide_set, R.drawable.guide_device };
		
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		// Adds the two image pages; the guide_enter view added after them makes page index 2 the
		// last page.
		for (int i = 0; i < 2; i++)
		{
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(mParams);
			imageView.setBackgroundResource(imgsId[i]);
			images.add(imageView);
		}
		
		View view = inflater.inflate(R.layout.guide_enter, null);
		view.setBackgroundResource(R.drawable.guide_rule);
		images.add(view);
		
		GuideAdapter guideAdapter = new GuideAdapter(images);
		guide_vp.setAdapter(guideAdapter);
		guide_vp.setOnPageChangeListener(new GuideListener());
		LogUtil.d(TAG, "end Guid()");
	}
	
	class GuideListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		
		}
		
		@Override
		public void onPageSelected(int position)
		{
			if (oldImageView == null)
			{
				oldImageView = balls_iv[position];
				oldImageView.setImageResource(R.drawable.savepwd_p);
			}
			else
			{
				// The previous dot gets savepwd_n and the new one savepwd_p. For example, moving
				// from page 0 to page 2 resets balls_iv[0], marks balls_iv[2], and makes it the
				// new oldImageView.
				oldImageView.setImageResource(R.drawable.savepwd_n);
				balls_iv[position].setImageResource(R.drawable.savepwd_p);
				oldImageView = balls_iv[position];
			}
		}
		
	}
}
