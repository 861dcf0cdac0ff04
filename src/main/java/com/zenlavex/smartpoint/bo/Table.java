/*
 * Serializable record tying a uid to a table number, packet number, operate type and table
 * version; setters store values unchecked and toString prints all five fields in declaration
 * order.
 */
package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

public class Table implements Serializable {
    private static final long serialVersionUID = -440700252137371691L;
    private String uid;
    private int tableNo;
    /**
     * packetNo is the only field here with no same-named field in OutletVersion or Outlet; the
     * other four names appear in one of those classes.
     */
    private int packetNo;
    private int operateType;
    private int tableVersion;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getTableNo() {
        return tableNo;
    }

    public void setTableNo(int tableNo) {
        this.tableNo = tableNo;
    }

    public int getPacketNo() {
        return packetNo;
    }

    public void setPacketNo(int packetNo) {
        this.packetNo = packetNo;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getTableVersion() {
        return tableVersion;
    }

    public void setTableVersion(int tableVersion) {
        this.tableVersion = tableVersion;
    }

    @Override
    public String toString() {
        return "Table [uid=" + uid + ", tableNo=" + tableNo + ", packetNo="
                + packetNo + ", operateType=" + operateType + ", tableVersion="
                + tableVersion + "]";
    }

}
