package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

/**
 * One power measurement of an outlet: a row of the local table "power" and a record of the device's table 2.
 */
public class Power implements Serializable {
    /**
     * Kept fixed so serialized Powers stay readable when fields are added.
     */
    private static final long serialVersionUID = 5602419851637104823L;
    private long w;
    private long time;
    /**
     * The uid of the outlet that was measured.
     */
    private String uid;

    public long getW() {
        return w;
    }

    public void setW(long w) {
        this.w = w;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "Power [w=" + w + ", time=" + time + ", uid=" + uid + "]";
    }
}
