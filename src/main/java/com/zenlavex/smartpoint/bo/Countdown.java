package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

/**
 * The countdown of one outlet: a row of the local table "countdown" and the fields of the "cd" command.
 */
public class Countdown implements Serializable {
    /**
     * Kept fixed so serialized Countdowns stay readable when fields are added.
     */
    private static final long serialVersionUID = -3318564029112570551L;
    /**
     * The outlet's uid, as hex text (see StringUtil).
     */
    private String uid;
    /** 0 sets (or cancels) the countdown, 1 asks for the time left. */
    private int operation;
    /** What runs when it ends: 0 switch off, 1 switch on; 255 means no countdown is set. */
    private int command;
    /** Length, or the seconds left. */
    private int second;
    /** Unix time in seconds when it was last started or refreshed. */
    private long startTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "Countdown [uid=" + uid + ", operation=" + operation + ", command=" + command + ", second=" + second + ", startTime=" + startTime + "]";
    }
}
