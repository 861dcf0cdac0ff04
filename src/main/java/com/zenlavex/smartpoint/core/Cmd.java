package com.zenlavex.smartpoint.core;

/**
 * Two-character command codes placed in the cmd field of a request packet; BaseReq needs each to
 * be exactly 2 bytes.
 */
public class Cmd {
	/* login */
	public static final String CL = "cl";// ctrl local
	/* query all outlet */
	public static final String QA = "qa";// query all
	
	/* query assign outlet*/
	public static final String QG = "qg";// query get
	
	/******servers********/
	public static final String TM="tm";

	/* control on/off */
	public static final String DC = "dc";

	/* control result */
	public static final String CS = "cs";

	/* control door */
	public static final String CD = "cd";

	public static final String DN = "dn"; // command or control door result
	/* heartbeat */
	public static final String HB = "hb";
	
	public static final String SF = "sf";
	
	public static final String RT = "rt";//read table
	
	
}
