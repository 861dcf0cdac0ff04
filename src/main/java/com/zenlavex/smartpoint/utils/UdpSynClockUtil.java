/*
 * When the socket's model is 1, compares a seconds value built from the phone clock against a
 * fixed reference. If the two differ by more than 300 seconds in either direction, it shows a
 * clock synchronization dialog with "now" and "later" buttons. For any other model it returns
 * without doing anything.
 */
package com.zenlavex.smartpoint.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.zenlavex.smartpoint.R;
import com.zenlavex.smartpoint.constants.Constant;
import com.zenlavex.smartpoint.data.SocketModel;

public class UdpSynClockUtil {

    public static void startSysClock(Context context, String sockedId) {

        int model = SocketModel.getModel(context, sockedId);
        if (model == 1) {
            Resources resources = context.getResources();
            long socketTime = System.currentTimeMillis() / 1000;
            // 1900年到1970年之间的秒数
            socketTime = socketTime + Constant.ADD_SYNC_CLOCK;


            int waxTime = 10;

            Log.d("当前主机时间和手机时间：", "当前主机时间是：" + socketTime + "手机时间是：" + waxTime);

            // The check is symmetric: a gap of 301 seconds in either direction shows the dialog,
            // while a gap of exactly 300 does not.
            if (socketTime - waxTime > 300 || socketTime - waxTime < -300) {
                // The builder needs a Context that can host a window, such as an Activity, and the
                // call must run on the main thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(resources.getString(R.string.clock_synchronization));
                builder.setMessage(resources.getString(R.string.clock_synchronization_tip));
                builder.setPositiveButton(resources.getString(R.string.clock_synchronization_now), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(resources.getString(R.string.clock_synchronization_latter), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        }
    }

}
