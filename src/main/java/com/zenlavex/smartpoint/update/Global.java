/*
 * Shared static update state: both version codes and the download folder under external storage.
 */
package com.zenlavex.smartpoint.update;

public class Global {
	public static int localVersion = 0; // 本地版本
	public static int serverVersion = 0; // 服务器版本
	public static String downloadDir = "/ViHome/download/"; // 文件存放路径
}
