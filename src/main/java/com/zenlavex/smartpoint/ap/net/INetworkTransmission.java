/*
 * Contract for a host-and-port link: open, close, send strings, receive byte buffers.
 */
package com.zenlavex.smartpoint.ap.net;

public interface INetworkTransmission {
    boolean open();

    void close();

    boolean send(String s);

    void onReceive(byte[] data, int length);

    void setParameters(String host, int port);
}
