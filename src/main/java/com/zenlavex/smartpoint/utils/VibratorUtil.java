/*
 * Vibrates the device once for 50 milliseconds through the system vibrator service; callers need
 * an instance.
 */
package com.zenlavex.smartpoint.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 设备震动
 */
public class VibratorUtil {
    public void setVirbrator(Context context){
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);//获取设备上支持的震动服务
        mVibrator.vibrate(50);//参数表示震动的持续时间
    }
}
