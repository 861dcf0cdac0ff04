/*
 * Callbacks for AT-command work on a module: raw responses, plus success flags for file sending,
 * reset, reload, and entering or leaving command mode, which also reports a NetworkProtocol.
 */
package com.zenlavex.smartpoint.ap.model;

public interface ATCommandListener {

    /**
     * 发送文件进入命令模式
     *
     * @param data
     */
    void onResponseOfSendFile(String data);

    /**
     * 发送AT指令的返回结果
     */
    void onResponse(String data);

    /**
     * 发送文件的结果
     */
    void onSendFile(boolean isSuccess);

    /**
     * 重置模块
     *
     * @param isSuccess
     */
    void onReset(boolean isSuccess);

    /**
     * 进入命令模式的结果。
     *
     * @param isSuccess
     */
    void onEnterCMDMode(boolean isSuccess);

    /**
     * 退出命令模式的结果
     */
    void onExitCMDMode(boolean isSuccess, NetworkProtocol networkProtocol);

    void onReload(boolean isSuccess);
}
