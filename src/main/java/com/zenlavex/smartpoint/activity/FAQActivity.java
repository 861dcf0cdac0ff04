/*
 * Shows a help page from the app's assets in a transparent WebView, choosing the page by the value
 * of the R.string.en resource, and back() closes the screen.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.zenlavex.smartpoint.R;

public class FAQActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		WebView faq_wv = (WebView) findViewById(R.id.faq_wv);
		faq_wv.setBackgroundColor(Color.TRANSPARENT);
		try
		{
			// Any exception from clearing the background alpha is ignored, so the page still
			// loads.
			faq_wv.getBackground().setAlpha(0);
		}
		catch (Exception e)
		{
		}
		
		String lanType = getString(R.string.en);

		
		// "en" loads faq.html and "ru" loads faq_ru.html; any other value, for example "de", falls
		// through to faq_cn.html.
		if (lanType.equals("en"))
		{
			faq_wv.loadUrl("file:///android_asset/faq.html");
		}
		else if(lanType.equals("ru"))
		{
			faq_wv.loadUrl("file:///android_asset/faq_ru.html");
		}
		else
		{
			faq_wv.loadUrl("file:///android_asset/faq_cn.html");
		}
		
	}
	public void back(View v)
	{
		onDestroy();
		finish();
	}
}
