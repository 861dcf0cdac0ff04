/*
 * Application subclass holding process-wide session state: current user id, table and table
 * number, session id, network status, a loading flag and several integer mode values. Each field
 * is reached through a plain getter and setter with no checks. Startup installs a crash handler,
 * and termination stops the MinaService.
 */
package com.zenlavex.smartpoint.applicaion;

import android.app.Application;
import android.content.Intent;

import com.zenlavex.smartpoint.bo.Table;
import com.zenlavex.smartpoint.mina.MinaService;

import java.util.Map;

public class WifiOutletApplication extends Application {
    /**
     * Public static flag read and written directly, unlike the other fields, which go through
     * accessors.
     */
    public static boolean isEnter;
    /**
     * Int fields start at 0, booleans at false and references at null until a setter runs.
     */
    private String currentUid;
    private int currentActivityFlag;
    private int currentAciton;
    private int currentTableNo;
    private Table currentTable;
    private boolean exitApp;
    private int sessionId;
    private int netStatus;
    /**
     * Kept by reference: the getter returns the very map passed to the setter, null before that.
     */
    private Map<String, Integer> hasRtSockets_map;
    private int inputType;
    private boolean isLoading;
    private int syncType;
    private int reconnectType;

    private static WifiOutletApplication instance;

    /**
     * Synchronized so racing first calls build one object; instance is assigned only here, by
     * constructing the class directly.
     */
    public static synchronized WifiOutletApplication getInstance() {
        if (instance == null) {
            instance = new WifiOutletApplication();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // CrashHandler resolves from this package, as it is not imported; its singleton receives
        // the application context.
        CrashHandler mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.setCustomCrashHanler(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on real devices the service is
        // not stopped here.
        stopService(new Intent(this, MinaService.class));
    }

    public int getCurrentActivityFlag() {
        return currentActivityFlag;
    }

    public void setCurrentActivityFlag(int currentActivityFlag) {
        this.currentActivityFlag = currentActivityFlag;
    }

    public String getCurrentUid() {
        return currentUid;
    }

    public void setCurrentUid(String currentUid) {
        this.currentUid = currentUid;
    }

    public int getCurrentAciton() {
        return currentAciton;
    }

    public void setCurrentAciton(int currentAciton) {
        this.currentAciton = currentAciton;
    }

    public int getCurrentTableNo() {
        return currentTableNo;
    }

    public void setCurrentTableNo(int currentTableNo) {
        this.currentTableNo = currentTableNo;
    }

    public Table getCurrentTable() {
        return currentTable;
    }

    public void setCurrentTable(Table currentTable) {
        this.currentTable = currentTable;
    }

    public boolean isExitApp() {
        return exitApp;
    }

    public void setExitApp(boolean exitApp) {
        this.exitApp = exitApp;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    public Map<String, Integer> getHasRtSockets_map() {
        return hasRtSockets_map;
    }

    public void setHasRtSockets_map(Map<String, Integer> hasRtSockets_map) {
        this.hasRtSockets_map = hasRtSockets_map;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public int getSyncType() {
        return syncType;
    }

    public void setSyncType(int syncType) {
        this.syncType = syncType;
    }

    public int getReconnectType() {
        return reconnectType;
    }

    public void setReconnectType(int reconnectType) {
        this.reconnectType = reconnectType;
    }
}
