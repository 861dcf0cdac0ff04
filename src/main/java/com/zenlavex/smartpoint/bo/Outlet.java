/*
 * Serializable record of one outlet's settings and runtime values: identifiers and passwords,
 * version numbers, server and local network addresses, time-zone and countdown ints, a UDP address
 * and port, a long time value, and status flags. Each getter returns its field and each setter
 * stores the argument unchanged with no validation, so unset fields read as 0 or null. There is no
 * equals or hashCode override, so two instances with the same uid are still different keys in sets
 * and maps.
 */
package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

public class Outlet implements Serializable {
    /**
     * Pinned so serialized outlets still load after compatible field changes; changing it makes
     * previously stored instances fail to deserialize.
     */
    private static final long serialVersionUID = -5064510967642309855L;
    /**
     * outletNo and versionID are left out of toString, as are the version, server and local
     * network fields declared below.
     */
    private int outletNo;
    private String versionID;

    /**
     * uid is the one field name that Outlet, OutletVersion and Table all declare.
     */
    private String uid;
    private String localPassword;
    private String remotePassword;
    private String name;
    private int operateType;

    private int hardwVersion;
    private int firmwareVersion;
    private int CC3000FirmwareVersion;
    private int staticServerPort;
    private String staticServerIP;
    private int domainServerPort;
    private String domainName;
    private String localStaticIP;
    private String localGateway;
    private String localNetMask;
    private int discoverMode;
    private int timeZoneSet;
    private int timeZone;
    private int countdownType;
    private int command;
    private int second;
    private String model;
    /**
     * The address is kept as a String and the port as an int, so no address parsing or port range
     * check happens when they are set.
     */
    private String udpIp;
    private int udpPort;
    /**
     * The only long field; every other numeric field in this class is an int.
     */
    private long time;
    private int status;
    private int newFlag;
    private int DST;

    public int getOutletNo() {
        return outletNo;
    }

    public void setOutletNo(int outletNo) {
        this.outletNo = outletNo;
    }

    public String getVersionID() {
        return versionID;
    }

    public void setVersionID(String versionID) {
        this.versionID = versionID;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }

    public String getRemotePassword() {
        return remotePassword;
    }

    public void setRemotePassword(String remotePassword) {
        this.remotePassword = remotePassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getHardwVersion() {
        return hardwVersion;
    }

    public void setHardwVersion(int hardwVersion) {
        this.hardwVersion = hardwVersion;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getCC3000FirmwareVersion() {
        return CC3000FirmwareVersion;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so the bare name
     * reaches the field without a this qualifier.
     */
    public void setCC3000FirmwareVersion(int cC3000FirmwareVersion) {
        CC3000FirmwareVersion = cC3000FirmwareVersion;
    }

    public int getStaticServerPort() {
        return staticServerPort;
    }

    public void setStaticServerPort(int staticServerPort) {
        this.staticServerPort = staticServerPort;
    }

    public String getStaticServerIP() {
        return staticServerIP;
    }

    public void setStaticServerIP(String staticServerIP) {
        this.staticServerIP = staticServerIP;
    }

    public int getDomainServerPort() {
        return domainServerPort;
    }

    public void setDomainServerPort(int domainServerPort) {
        this.domainServerPort = domainServerPort;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getLocalStaticIP() {
        return localStaticIP;
    }

    public void setLocalStaticIP(String localStaticIP) {
        this.localStaticIP = localStaticIP;
    }

    public String getLocalGateway() {
        return localGateway;
    }

    public void setLocalGateway(String localGateway) {
        this.localGateway = localGateway;
    }

    public String getLocalNetMask() {
        return localNetMask;
    }

    public void setLocalNetMask(String localNetMask) {
        this.localNetMask = localNetMask;
    }

    public int getDST() {
        return DST;
    }

    /**
     * dst and DST differ in case, so this assignment needs no this qualifier either.
     */
    public void setDST(int dst) {
        DST = dst;
    }

    public int getDiscoverMode() {
        return discoverMode;
    }

    public void setDiscoverMode(int discoverMode) {
        this.discoverMode = discoverMode;
    }

    public int getTimeZoneSet() {
        return timeZoneSet;
    }

    public void setTimeZoneSet(int timeZoneSet) {
        this.timeZoneSet = timeZoneSet;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public int getCountdownType() {
        return countdownType;
    }

    public void setCountdownType(int countdownType) {
        this.countdownType = countdownType;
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUdpIp() {
        return udpIp;
    }

    public void setUdpIp(String udpIp) {
        this.udpIp = udpIp;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public long getTime() {
        return time;
    }

    /**
     * Stores the long exactly as given; no unit conversion or range check happens here.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(int newFlag) {
        this.newFlag = newFlag;
    }

    /**
     * Lists uid, both passwords, name, the mode, time-zone and countdown ints, model, UDP address
     * and port, time, status, newFlag and DST in that order. It omits outletNo, versionID, the
     * version numbers, and the server and local network settings.
     */
    @Override
    public String toString() {
        return "Outlet [uid=" + uid + ", localPassword=" + localPassword
                + ", remotePassword=" + remotePassword + ", name=" + name
                + ", operateType=" + operateType + ", discoverMode="
                + discoverMode + ", timeZoneSet=" + timeZoneSet
                + ", timeZone=" + timeZone + ", countdownType=" + countdownType
                + ", command=" + command + ", second=" + second + ", model="
                + model + ", udpIp=" + udpIp + ", udpPort=" + udpPort
                + ", time=" + time + ", status=" + status + ", newFlag="
                + newFlag + ", DST=" + DST + "]";
    }

}
