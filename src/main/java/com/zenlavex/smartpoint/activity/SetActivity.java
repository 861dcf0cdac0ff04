/*
 * Lists all saved outlets from OutletDao and opens ModifyDeviceActivity for the tapped one.
 * onResume rebuilds the adapter each time the page shows. A PowerReceiver registered in onCreate
 * and unregistered in onDestroy keeps the list current: some broadcasts rebuild it at once, while
 * others post message 0 to mHandler, whose refresh queries the database on a new thread and swaps
 * the data on the main thread. selOutlets_list and the adapter data are replaced together, so a
 * tap position indexes the rows shown.
 */
package com.zenlavex.smartpoint.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.adapter.OutletListAdapter;
import com.zenlavex.smartpoint.applicaion.WifiOutletApplication;
import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.constants.What;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.mina.MinaService;
import com.zenlavex.smartpoint.utils.BroadcastUtil;
import com.zenlavex.smartpoint.utils.LogUtil;
import com.zenlavex.smartpoint.utils.ToastUtil;
import com.zenlavex.smartpoint.utils.WifiUtil;
import com.zenlavex.smartpoint.view.ResizeLayout;

import java.util.List;

/**
 * 	「插座设置」页面
 * 				功能：选择设置的插座
 * 				描述：选择设置的插座并进入设置界面进行相应操作
 */
public class SetActivity extends Activity{

	private static String TAG = "SetActivity";
	private Context context;
	private OutletListAdapter outletListAdapter;
	private List<Outlet> selOutlets_list;
	private PowerReceiver receiver;
	private WifiOutletApplication wifiApp;
	
	/**
	 * Static and separate from MoreActivity's timer: a first back press toasts and is consumed,
	 * and a second within 2000 ms finishes the page.
	 */
	private static long exitTime = 0;//按两次退出程序计时
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		
		context = this;
		wifiApp = WifiOutletApplication.getInstance();
		if(receiver != null){
			BroadcastUtil.unregisterBroadcast(receiver, context);
			receiver = null;
		}
		receiver = new PowerReceiver();
		BroadcastUtil.recBroadcast(receiver, context, Constant.powerAction);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this page as the current one in the application before the list is reloaded.
		wifiApp.setCurrentActivityFlag(Constant.POWERACTIVITY);
		LogUtil.TAG = TAG;
		// Re-querying here picks up database changes made while another page was in front.
		initOutletListView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
	
	private Handler mHandler= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			

			
			// Only message 0 is handled, and only once an adapter exists; the database query in
			// refresh runs on a new thread, off the main thread.
			if (msg.what == 0){
				if(outletListAdapter != null){
					new Thread(){

						@Override
						public void run() {
							refresh();
						}
						
					}.start();
				}
			}
		}
		
	};

	
	private void initOutletListView() {
		
		
		OutletDao outletDao = new OutletDao(context);
		if (selOutlets_list != null) {
			// Empties the list the previous adapter still holds before a new list and adapter
			// replace it.
			selOutlets_list.clear();
		}
		selOutlets_list = outletDao.queryAllOutlets();
		// With no outlets stored, both the static DeviceActivity.cUid and the application's
		// current uid are cleared.
		if(selOutlets_list.size() == 0){
			DeviceActivity.cUid = null;
			wifiApp.setCurrentUid(null);
		}
		outletListAdapter = new OutletListAdapter(this, selOutlets_list);
		ListView listView = (ListView) findViewById(R.id.outlets_lv);
		if (listView == null) {
			LogUtil.e(TAG, "获取不到listView控件");
		} else {

			listView.setAdapter(outletListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// When checkNet returns 2 the tap only shows the settingNotWifi message and
					// opens nothing.
					if(WifiUtil.checkNet(context) == 2){
						ToastUtil.showToast(context, R.string.settingNotWifi);
						LogUtil.e(context, R.string.settingNotWifi);
					}else{
						WifiOutletApplication.isEnter=true;
						ResizeLayout.isHide = true;
						
						// Before the page opens, the tapped outlet's UDP IP becomes MinaService's
						// static udpHost and its uid becomes the application's current uid; the
						// outlet itself travels in the "outlet" extra.
						Outlet outlet = selOutlets_list.get(position);
						LogUtil.d("进入\n" +outlet);
						MinaService.udpHost = outlet.getUdpIp();
						wifiApp.setCurrentUid(outlet.getUid());
						Intent intent = new Intent(SetActivity.this, ModifyDeviceActivity.class);
						intent.putExtra("outlet", outlet);
						startActivity(intent);
					}
				}

			});

		}

	}



	/**
	 * 刷新界面
	 * 			功能：刷新插座列表
	 * 			描述：重新查询所有插座并更新列表数据
	 */
	private void refresh() {
		LogUtil.d(TAG,"refresh()");
		if (outletListAdapter != null) {
			OutletDao outletDao = new OutletDao(context);
			// The query runs on the worker thread started by mHandler; only the swap posted below
			// touches the views.
			final List<Outlet> outlets = outletDao.queryAllOutlets();

			// An empty result leaves the list showing its old data; only a non-empty list replaces
			// it, together with the rows that a tap reads, on the main thread.
			if (outlets.size() > 0 && mHandler != null) {
				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							selOutlets_list = outlets;
							outletListAdapter.setData(selOutlets_list);
						}
					});
			}
		}

	}

	private final class PowerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG,"onReceive()-接收到广播");
			int flag = intent.getIntExtra("flag",
					-1);// 操作标志
			// Flag 2 posts a refresh only when none is pending, so a burst of these broadcasts
			// yields one refresh 300 ms after the first of them, unlike the OFFLINE case, which
			// restarts the delay.
			if (flag == 2) {
				if(mHandler != null){
					if(!mHandler.hasMessages(0)){
						LogUtil.e(TAG,"onReceive()-没有发0");
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, 300);
					}else{
						LogUtil.e(TAG,"onReceive()-有发0");
					}
					
				}
				
			}else if (flag == Constant.LOGIN) {
				int event = intent.getIntExtra("event", -1);
				
				if(event == What.REFRESH){
					 LogUtil.d(TAG,"onReceive()-刷新列表");
					 // LOGIN with event REFRESH rebuilds the adapter and list at once instead of
					 // going through the delayed refresh.
					 initOutletListView();
				} 		
			}else if (flag == Constant.OFFLINE){
				int event = intent.getIntExtra("event", -1);
				if(event == 0){
					// OFFLINE with event 0 cancels any queued refresh and queues a new one 300 ms
					// later, so the last broadcast sets the time.
					mHandler.removeMessages(0);
					mHandler.sendEmptyMessageDelayed(0, 300);
					
				}
			}
		}
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {  
            if ((System.currentTimeMillis() - exitTime) > 2000) {  
            	ToastUtil.showToast(this, R.string.exitToast);
                exitTime = System.currentTimeMillis();   
                retval =true;
            } else {   
            	LogUtil.d(TAG, "onKeyDown()");
            	finish();
            	retval =false;
            }
            
            
        }else{
        	retval =super.onKeyDown(keyCode, event);
        }
		return retval;

		
	}
	
}
