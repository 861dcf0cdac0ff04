/*
 * Callbacks reporting whether a raw data channel opened, then each received buffer and length.
 */
package com.zenlavex.smartpoint.ap.model;

public interface TransparentTransmissionListener {
    /**
     * 初始化数据接收通道
     *
     * @param isSuccess
     */
    void onOpen(boolean isSuccess);

    /**
     * 接收的数据
     */
    void onReceive(byte[] data, int length);
}
