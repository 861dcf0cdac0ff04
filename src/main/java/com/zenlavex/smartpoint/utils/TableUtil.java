/*
 * Translates between table numbers 1 to 5 and table name strings in both directions, building a
 * new HashMap on every call.
 */
package com.zenlavex.smartpoint.utils;

import java.util.HashMap;
import java.util.Map;

public class TableUtil {
	/**
	 * A number outside 1 to 5 returns null, so callers must check the result before using the
	 * name.
	 */
	public static String getTableNameByTableNo(int tableNo) {
		Map<Integer,String> tableMap=new HashMap<Integer,String>();
		tableMap.put(1, "outletVersion");
		tableMap.put(2, "power");
		tableMap.put(3, "timming");
		tableMap.put(4, "outlet");
		tableMap.put(5, "countdown");
		return tableMap.get(tableNo);
	}

	/**
	 * An unknown name makes get return null, and unboxing that null to int throws
	 * NullPointerException.
	 */
	public static int getTableNoByTableName(String tableName) {
		Map<String,Integer> tableMap=new HashMap<String,Integer>();
		tableMap.put("outletVersion", 1);
		tableMap.put("power", 2);
		tableMap.put("timming", 3);
		tableMap.put("outlet", 4);
		tableMap.put("countdown", 5);
		return tableMap.get(tableName);
	}
}
