/*
 * Holds the fields common to requests and packs them into a fixed 22-byte frame: head, len, cmd
 * and uid in that order, followed by four zero bytes.
 */
package com.zenlavex.smartpoint.core;

import com.zenlavex.smartpoint.utils.StringUtil;
import com.zenlavex.smartpoint.utils.Tools;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 基本请求类，包含请求基本都要有的参数
 */
public class BaseReq implements Serializable {
	private static final long serialVersionUID = 226954316084507004L;
	private String head = "hd";
	private int len;
	private String cmd;
	private String uid;
	private int sessionId;
	/**
	 * Frame size allocated by getReq. Fields totalling more than 22 bytes make put throw
	 * BufferOverflowException, and shorter ones leave zero bytes at the end.
	 */
	private final int defaultLen = 22;

	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public int getLen() {
		return len;
	}
	public void setLen(int len) {
		this.len = len;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public int getDefaultLen(){
		return defaultLen;
	}

	public BaseReq() {
	}
	
	public byte[] getReq() {
		ByteBuffer buf = ByteBuffer.allocate(defaultLen);
		buf.put(head.getBytes());
		buf.put(Tools.itob(len, 2));
		buf.put(cmd.getBytes());
		// If len takes two bytes and cmd two characters, then with the 2-byte head and 4 trailing
		// bytes, 12 bytes remain for the uid.
		byte[] temp= StringUtil.hexStringToBytes(uid);
		buf.put(temp);
		buf.put(new byte[4]); 
		
		// Resets the position to 0 so get copies the whole buffer, including any unwritten zero
		// bytes.
		buf.rewind();
		
		byte[] res=new byte[defaultLen];
		buf.get(res);
		
		return res;
	}
	
	@Override
	public String toString() {
		return "BaseReq [head=" + head + ", len=" + len + ", cmd=" + cmd
				+ ", uid=" + uid + ", sessionId=" + sessionId + ", defaultLen="
				+ defaultLen + "]";
	}
}
