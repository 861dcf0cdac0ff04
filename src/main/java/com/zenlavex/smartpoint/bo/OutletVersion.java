/*
 * Serializable triple of a table number, its version int and an outlet uid, with plain getters and
 * setters and a toString listing all three; without equals or hashCode, matching entries must be
 * compared field by field.
 */
package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

public class OutletVersion implements Serializable {
    private static final long serialVersionUID = 4886553408433027210L;
    private int tableNo;
    private int tableVersion;
    private String uid;

    public int getTableNo() {
        return tableNo;
    }

    public void setTableNo(int tableNo) {
        this.tableNo = tableNo;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public void setTableVersion(int tableVersion) {
        this.tableVersion = tableVersion;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "OutletVersion [tableNo=" + tableNo + ", tableVersion="
                + tableVersion + ", uid=" + uid + "]";
    }

}
