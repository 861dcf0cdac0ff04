/*
 * Shows the user guide as a local HTML asset in a transparent WebView, choosing the file by the
 * value of the en string resource; back closes the page.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenlavex.smartpoint.R;

public class UserGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_guide);
		
		WebView userGuide_wv = (WebView) findViewById(R.id.userGuide_wv);
        userGuide_wv.setBackgroundColor(0);
  
        try {
            userGuide_wv.getBackground().setAlpha(0); //设置WebView 背景全透明
        } catch (Exception e) {
        }
			// 加载你所要加载的assets目录下的html文件
        String en = getString(R.string.en);
        // "en" loads guide.html, "ru" loads guide_ru.html, and any other value falls back to
        // guide_cn.html.
        if(en.equals( "en")){
        	userGuide_wv.loadUrl("file:///android_asset/guide.html");
		}else if(en.equals( "ru") ){
			userGuide_wv.loadUrl("file:///android_asset/guide_ru.html");
		}else{
			userGuide_wv.loadUrl("file:///android_asset/guide_cn.html");
		}
	}
	
	public void back(View view){
		onDestroy();
		finish();
	}
}
