/*
 * Serializable value object for one outlet from the search reply: uid, local password, model,
 * status and the device clock. It has plain getters and setters and no checks on the values.
 */
package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

/**
 * An outlet found by the search, as its "qa" reply describes it.
 */
public class Socket implements Serializable {
    /**
     * A fixed ID keeps serialized Sockets readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -871302154683240917L;
    private String uid;
    /** Local password, hex text of 12 bytes. */
    private String password;
    private String model;
    private int status;
    /** Device clock, seconds since 1900. */
    private long time;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The value is returned as stored, in 1900-based seconds, so it must be shifted before it is
     * used as Unix time.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // The password is left out, so logging a Socket does not print it.
        return "Socket [uid=" + uid + ", model=" + model + ", status=" + status + ", time=" + time + "]";
    }
}
