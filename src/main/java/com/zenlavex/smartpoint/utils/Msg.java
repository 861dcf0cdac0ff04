package com.zenlavex.smartpoint.utils;

import android.os.Handler;
import android.os.Message;

/**
 * 每个命令对应一对消息：前一个携带待重发的数据，后一个表示超时
 */
public class Msg {
    /**
     * Cancels both messages of a command pair, the first (data to resend) and the second
     * (timeout), so neither one fires later. Any command string not listed here is ignored.
     */
    public static void remove(Handler handler, String commandStr) {
        if (handler != null && commandStr != null) {
            if ("dc".equals(commandStr)) {
                handler.removeMessages(23);
                handler.removeMessages(24);
            } else if ("tm".equals(commandStr)) {
                handler.removeMessages(21);
                handler.removeMessages(22);
            } else if ("qa".equals(commandStr)) {
                handler.removeMessages(1);
                handler.removeMessages(2);
            } else if ("qg".equals(commandStr)) {
                handler.removeMessages(3);
                handler.removeMessages(4);
            }else if("cd".equals(commandStr)){
                handler.removeMessages(15);
                handler.removeMessages(16);
            }
        }
    }

    /**
     * Checks only the second, timeout message of each pair. A true result means a timeout is still
     * pending for that command.
     */
    public static boolean hasWhat(Handler handler, String commandStr) {
        boolean hasWhat = false;
        if (handler != null && commandStr != null) {
            if ("dc".equals(commandStr)) {
                hasWhat = handler.hasMessages(24);
            } else if ("tm".equals(commandStr)) {
                hasWhat = handler.hasMessages(22);
            } else if ("qa".equals(commandStr)) {
                hasWhat = handler.hasMessages(2);
            } else if ("qg".equals(commandStr)) {
                hasWhat = handler.hasMessages(4);
            }else if("cd".equals(commandStr)){
                hasWhat = handler.hasMessages(16);
            }
        }
        return hasWhat;
    }

    /**
     * Only "tm" and "cd" are scheduled here. Other commands are ignored, though remove and hasWhat
     * also handle "dc", "qa" and "qg".
     */
    public static void send(Handler handler, String commandStr, byte[] udpData) {
        if (handler != null && commandStr != null) {
            if ("tm".equals(commandStr)){
                // Any earlier pair for this command is cleared first, so that only one resend and
                // one timeout stay queued per command.
                if (handler.hasMessages(21)) {
                    handler.removeMessages(21);
                }
                if (handler.hasMessages(22)) {
                    handler.removeMessages(22);
                }
                Message msg = handler.obtainMessage();
                msg.obj = udpData;
                msg.what = 21;
                // The resend runs at 1500 ms and the timeout at 2500 ms. A caller that gets its
                // reply before 1500 ms can call remove to cancel both.
                handler.sendMessageDelayed(msg, 1500);
                handler.sendEmptyMessageDelayed(22, 2500);
            }
            else if ("cd".equals(commandStr)) {
                if (handler.hasMessages(15)) {
                    handler.removeMessages(15);
                }
                if (handler.hasMessages(16)) {
                    handler.removeMessages(16);
                }
                Message msg = handler.obtainMessage();
                msg.obj = udpData;
                msg.what = 15;
                handler.sendMessageDelayed(msg, 1500);
                handler.sendEmptyMessageDelayed(16, 2500);
            } 
        }
    }
}
