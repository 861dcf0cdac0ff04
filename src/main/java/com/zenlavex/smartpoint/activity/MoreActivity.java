/*
 * Shows the "more" menu page: onCreate scales the horizontal padding of six buttons to the screen,
 * and the layout's click handlers open other pages by button id. The page finishes only on a
 * second back press within two seconds; the first press only shows a toast.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.PhoneUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;

/**
 * 「更多」页面
 * 				 功能：选择进入到其他页面
 * 				 描述：进入其他页面
 */
public class MoreActivity extends Activity {

	private final String TAG = MoreActivity.class.getSimpleName();
	
	/**
	 * Static, so the time of the last first press outlives any single instance of this page;
	 * starting at 0 puts the first press outside the 2000 ms window.
	 */
	private static long exitTime = 0;//按两次退出程序计时
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		initMoreView();
		LogUtil.d(TAG, "onCreate()");
	}

	/**
	 * Demo测试
	 * @param view
	 */
	public void configDemo(View view){
		startActivity(new Intent(this,SmartConfigActivityDemo.class));
	}
	
	/**
	 * 选择按钮相应
	 * 				功能：进入配置、关于、问答、用户指南、时区页面
	 * 				描述：根据点击的按钮进入对应页面
	 * @param view
	 */
	public void selectItem(View view) {
		
		// Ids with no branch here, such as setDevice_btn, fall through and open nothing.
		int viewId = view.getId();
		// 进入配置
		if (viewId == R.id.smartConfig_btn) {
			startActivity(new Intent(this, SmartConfigNew.class));
			// 进入关于
		} else if (viewId == R.id.about_btn) {
			startActivity(new Intent(this, AboutActivity.class));
			// 进入问答
		} else if (viewId == R.id.faq_btn) {
			startActivity(new Intent(this, FAQActivity.class));
		} else if(viewId==R.id.userGuide_btn){
			startActivity(new Intent(this,UserGuideActivity.class));
			
		} else if (viewId == R.id.timeZone_btn) {
			startActivity(new Intent(this, TimeZoneActivity.class));
		}

	}
	
	/**
	 * 初始化选择页面
	 */
	private void initMoreView() {
		
		int[] temp = PhoneUtil.getScreenPixels(this);

		// Padding scales from a 720-pixel design width, multiplying before dividing, so 1080 gives
		// 39*1080/720 = 58 and 45*1080/720 = 67 after integer division.
		int left = 39*temp[0]/720;
		int right= 45*temp[0]/720;
		
		Button setDevice_btn = (Button) findViewById(R.id.setDevice_btn);
		setDevice_btn.setPadding(left, 0, right, 0);
		
		Button smartConfig_btn = (Button) findViewById(R.id.smartConfig_btn);
		smartConfig_btn.setPadding(left, 0, right, 0);
		
		Button about_btn = (Button) findViewById(R.id.about_btn);
		about_btn.setPadding(left, 0, right, 0);

        Button faq_btn = (Button) findViewById(R.id.faq_btn);
        faq_btn.setPadding(left, 0, right, 0);

		Button userGuide_btn = (Button) findViewById(R.id.userGuide_btn);
		userGuide_btn.setPadding(left, 0, right, 0);

        Button timeZone_btn = (Button) findViewById(R.id.timeZone_btn);
        timeZone_btn.setPadding(left, 0, right, 0);
		
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false; 
		// A repeat count of 0 ignores the auto-repeats sent while the key is held, so holding back
		// counts as one press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
            // Example: a first press at t shows the toast and returns true to consume the key; a
            // press at t+1500 finishes the page, while one at t+2500 shows the toast again and
            // restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {  
            	ToastUtil.showToast(this, R.string.exitToast);
                exitTime = System.currentTimeMillis();   
                retval =true;
            } else {   
            	LogUtil.d(TAG, "onKeyDown()");
            	// Second press within 2000 ms: the page finishes (in the tab host, with the tabs),
            	// and returning false leaves the back key unconsumed.
            	finish();
            	retval =false;
            }
            
            
        } else{
        	 retval =super.onKeyDown(keyCode, event);
        }
		return retval;

	}
	
}
