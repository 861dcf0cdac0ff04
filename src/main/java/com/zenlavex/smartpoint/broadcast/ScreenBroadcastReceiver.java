/*
 * Reacts to the screen turning on by loading every stored outlet and passing the list to
 * ReconnectAction.reconnect with an empty string and 0; screen-off broadcasts do nothing.
 */
package com.zenlavex.smartpoint.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.core.ReconnectAction;
import com.zenlavex.smartpoint.dao.OutletDao;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.List;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "ScreenBroadcastReceiver";
    private ReconnectAction reconnectAction = null;
    private OutletDao outletDao;

    /**
     * Both helpers are built once here from the given context and reused for every broadcast this
     * receiver gets.
     */
    public ScreenBroadcastReceiver(Context context) {
        this.reconnectAction = new ReconnectAction(context);
        this.outletDao = new OutletDao(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            LogUtil.e(TAG, "onReceive()-屏幕已开");

            List<Outlet> sockets = getSockets();
            // A null or empty query result skips the call, so reconnect runs only when at least
            // one outlet exists.
            if (sockets != null && sockets.size() > 0) {
                reconnectAction.reconnect(sockets, "", 0);
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 屏幕关闭时不做处理
        }
    }

    /**
     * 获取所有插座
     */
    private List<Outlet> getSockets() {
        return outletDao.queryAllOutlets();
    }

}
