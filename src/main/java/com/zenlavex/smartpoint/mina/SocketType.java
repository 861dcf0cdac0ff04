/*
 * Marks whether a connection uses UDP or TCP.
 */
package com.zenlavex.smartpoint.mina;

/**
 * Description:Socket的类型（TCP或UDP）
 */
public enum SocketType {
	UDP,TCP
}
