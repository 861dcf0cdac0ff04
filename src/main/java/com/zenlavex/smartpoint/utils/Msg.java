/*
 * Pairs each command string ("dc", "tm", "qa", "qg", "cd") with two Handler message codes from
 * What: a resend message that carries the UDP bytes and a bare timeout message. send queues both
 * codes for "tm" and "cd". remove cancels both codes for any of the five commands. hasWhat reports
 * whether the timeout is still pending, so a caller can tell the command is still waiting for its
 * reply. All three do nothing, or return false, when the handler is null, the string is null or
 * the string is not one of the five.
 */
package com.zenlavex.smartpoint.utils;

import android.os.Handler;
import android.os.Message;

import com.zenlavex.smartpoint.constants.DelayTime;
import com.zenlavex.smartpoint.constants.What;

/**
 * 每个命令对应一对消息：前一个携带待重发的数据，后一个表示超时
 */
public class Msg {
    /**
     * Drops both queued messages for the command, so neither the resend nor the timeout fires;
     * call it once the reply for that command has arrived.
     */
    public static void remove(Handler handler, String commandStr) {
        if (handler != null && commandStr != null) {
            if ("dc".equals(commandStr)) {
                handler.removeMessages(What.DC_RESEND_WHAT);
                handler.removeMessages(What.DC_TIMEOUT_WHAT);
            } else if ("tm".equals(commandStr)) {
                handler.removeMessages(What.TM_RESEND_WHAT);
                handler.removeMessages(What.TM_TIMEOUT_WHAT);
            } else if ("qa".equals(commandStr)) {
                handler.removeMessages(What.QA_RESEND_WHAT);
                handler.removeMessages(What.QA_TIMEOUT_WHAT);
            } else if ("qg".equals(commandStr)) {
                handler.removeMessages(What.QG_RESEND_WHAT);
                handler.removeMessages(What.QG_TIMEOUT_WHAT);
            }else if("cd".equals(commandStr)){
                handler.removeMessages(What.CD_RESEND_WHAT);
                handler.removeMessages(What.CD_TIMEOUT_WHAT);
            }
        }
    }

    /**
     * Only the timeout code is checked here, not the resend code.
     */
    public static boolean hasWhat(Handler handler, String commandStr) {
        boolean hasWhat = false;
        if (handler != null && commandStr != null) {
            if ("dc".equals(commandStr)) {
                hasWhat = handler.hasMessages(What.DC_TIMEOUT_WHAT);
            } else if ("tm".equals(commandStr)) {
                hasWhat = handler.hasMessages(What.TM_TIMEOUT_WHAT);
            } else if ("qa".equals(commandStr)) {
                hasWhat = handler.hasMessages(What.QA_TIMEOUT_WHAT);
            } else if ("qg".equals(commandStr)) {
                hasWhat = handler.hasMessages(What.QG_TIMEOUT_WHAT);
            }else if("cd".equals(commandStr)){
                hasWhat = handler.hasMessages(What.CD_TIMEOUT_WHAT);
            }
        }
        return hasWhat;
    }

    /**
     * Only "tm" and "cd" are queued here; "dc", "qa" and "qg" fall through and nothing is sent.
     */
    public static void send(Handler handler, String commandStr, byte[] udpData) {
        if (handler != null && commandStr != null) {
            if ("tm".equals(commandStr)){
                // Clearing any pending pair first means a repeated send restarts both delays,
                // instead of leaving two resends and two timeouts queued for the same command.
                if (handler.hasMessages(What.TM_RESEND_WHAT)) {
                    handler.removeMessages(What.TM_RESEND_WHAT);
                }
                if (handler.hasMessages(What.TM_TIMEOUT_WHAT)) {
                    handler.removeMessages(What.TM_TIMEOUT_WHAT);
                }
                Message msg = handler.obtainMessage();
                // The bytes travel in obj so the handler can send the same payload again when the
                // resend message arrives.
                msg.obj = udpData;
                msg.what = What.TM_RESEND_WHAT;
                // The resend runs after RESEND_UDP_TIME and the timeout after TIMEOUT_UDP_TIME. A
                // caller that gets its reply before the resend can call remove to cancel both.
                handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
                handler.sendEmptyMessageDelayed(What.TM_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
            }
            else if ("cd".equals(commandStr)) {
                if (handler.hasMessages(What.CD_RESEND_WHAT)) {
                    handler.removeMessages(What.CD_RESEND_WHAT);
                }
                if (handler.hasMessages(What.CD_TIMEOUT_WHAT)) {
                    handler.removeMessages(What.CD_TIMEOUT_WHAT);
                }
                Message msg = handler.obtainMessage();
                msg.obj = udpData;
                msg.what = What.CD_RESEND_WHAT;
                handler.sendMessageDelayed(msg, DelayTime.RESEND_UDP_TIME);
                handler.sendEmptyMessageDelayed(What.CD_TIMEOUT_WHAT, DelayTime.TIMEOUT_UDP_TIME);
            } 
        }
    }
}
