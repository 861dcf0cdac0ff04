/*
 * Creates and upgrades the app's SQLite database, which holds outlets, their per-table versions,
 * power readings, timers and countdowns, and hands out one shared helper. Callers get the helper
 * through getInstance, then open a connection with getReadDB or getWriteDB. The ins* methods take
 * such a connection, seed default rows in one transaction and then close it. onUpgrade rebuilds
 * the outlet table in place when moving to version 3 and keeps the existing rows.
 */
package com.zenlavex.smartpoint.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "wifioutlet.db"; // 数据库名字
	private static final int DATABASE_VERSION = 3; // 版本号
	private Context context;
	private static String TAG = "DBHelder";
	private static int connectCount = 0;
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;

	}

	private static DBHelper mInstance;

	/**
	 * Creates the shared helper on first use. Only the context from that first call is kept, and
	 * later contexts are ignored. Each call increments connectCount.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		connectCount++;
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建sql语句
		Log.d(TAG, "onCreate()-创建数据库表");
		// onCreate runs only when the database file does not yet exist, so changes to these
		// statements reach existing installs only through onUpgrade.
		db.execSQL("create table outletVersion (tableNo integer, tableVersion integer, uid text );");
		db.execSQL("create table power (w integer, time integer, uid text );");
		db.execSQL("create table timming (timmingNo ,name text ,value integer ,year integer ,month integer ,day integer ,hour integer ,minute integer ,second integer ,week integer, uid text, offFlag integer );");
		db.execSQL("create table if not exists  outlet (outletNo integer ,versionID text ,uid text  primary key not null , localPassword text, remotePassword text ,name text ,operateType integer ,hardwVersion integer ,firmwareVersion integer, CC3000FirmwareVersion text ,staticServerPort integer ,staticServerIP text ,domainServerPort integer ,domainName text ,localStaticIP text ,localGateway text ,localNetMask text ,DST integer ,discoverMode integer, timeZoneSet integer, timeZone integer, countdownType integer, command integer, second integer, model text, udpIp text,  udpPort integer,  time long,  status integer,  newFlag integer  );");
		db.execSQL("create table countdown (uid text  primary key not null , operation integer, command integer ,second integer, startTime long );");
	}

	public void insOutletVersions(SQLiteDatabase db, String uid) {
		Log.d(TAG, "insOutletVersions()");
		db.beginTransaction(); // 手动设置开始事务
		// 插入插座的表版本数据
		ContentValues cv = new ContentValues();
		// Seeds four rows, tableNo 1 to 4, each at version 0. One ContentValues is reused because
		// every key is overwritten on each pass.
		for (int i = 0; i < 4; i++) {
			cv.put("tableNo", (i + 1));
			cv.put("tableVersion", 0);
			cv.put("uid", uid);
			db.insert("outletVersion", null, cv);
		}

		db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		db.endTransaction(); // 处理完成
		// The connection passed in is closed here, so a caller must fetch a new one before making
		// further queries.
		db.close();
	}

	public void insOutletsVersions(SQLiteDatabase db, List<Outlet> sockets) {
		Log.d(TAG, "insOutletsVersions()");
		db.beginTransaction(); // 手动设置开始事务
		// 插入插座的表版本数据
		ContentValues cv = new ContentValues();
		int size = sockets.size();
		// For N outlets this inserts 4×N rows inside one transaction.
		for (int j = 0; j < size; j++) {
			for (int i = 0; i < 4; i++) {
				cv.put("tableNo", (i + 1));
				cv.put("tableVersion", 0);
				cv.put("uid", sockets.get(j).getUid());
				db.insert("outletVersion", null, cv);
			}
		}
		db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		db.endTransaction(); // 处理完成
		db.close();
	}
	
	public void insCountdowns(SQLiteDatabase db, List<Outlet> sockets) {
		Log.d(TAG, "insOutletsVersions()");
		db.beginTransaction(); // 手动设置开始事务
		// 插入插座的倒计时数据
		ContentValues cv = new ContentValues();
		for (Outlet outlet : sockets) {
			cv.put("uid", outlet.getUid());
			cv.put("operation", 0);
			cv.put("command", -1);
			cv.put("second",0);
			cv.put("startTime",0);
			// Each outlet starts with an idle countdown: command -1, zero seconds and start time
			// 0. Because uid is the primary key, insert returns -1 for an outlet that is already
			// present, and the loop carries on.
			db.insert("countdown", null, cv);
		}
		db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		db.endTransaction(); // 处理完成
		db.close();
	}

	/** 升级数据库表 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		LogUtil.d(TAG, "onUpgrade()-数据库升级");
		// A read-only connection is replaced with a writable one before any schema change.
		if (db.isReadOnly()) {
			db = getWritableDatabase();
		}
		// Only the 1→3 and 2→3 upgrades are handled. Any other version pair leaves the schema
		// unchanged.
		if ((oldVersion == 2 && newVersion == 3)
				|| (oldVersion == 1 && newVersion == 3)) { // 从版本1或2升级到版本3

			LogUtil.e(TAG, "onUpgrade()-数据库升级。先备份原来插座表数据，删除插座表后再把数据放到数据库中");

			db.beginTransaction();
			// 备份插座表
			String sql = "ALTER TABLE outlet RENAME TO __temp__outlet;";
			db.execSQL(sql);
			// 创建插座表
			db.execSQL("create table if not exists  outlet (outletNo integer ,versionID text ,uid text  primary key not null , localPassword text, remotePassword text ,name text ,operateType integer ,hardwVersion integer ,firmwareVersion integer, CC3000FirmwareVersion text ,staticServerPort integer ,staticServerIP text ,domainServerPort integer ,domainName text ,localStaticIP text ,localGateway text ,localNetMask text ,DST integer ,discoverMode integer, timeZoneSet integer, timeZone integer, countdownType integer, command integer, second integer, model text, udpIp text,  udpPort integer,  time long,  status integer,  newFlag integer  );");
			// 从临时表导入数据
			sql = "INSERT INTO outlet SELECT outletNo,versionID,uid,localPassword,remotePassword,name,operateType,hardwVersion,firmwareVersion,CC3000FirmwareVersion,staticServerPort,staticServerIP,domainServerPort,domainName,localStaticIP,localGateway,localNetMask,DHCPmode,discoverMode,timeZoneSet,timeZone, \"\", \"\", \"\",model,udpIp,udpPort,time,status, newFlag FROM __temp__outlet;";
			// Columns map by position. The old DHCPmode value fills DST, and countdownType,
			// command and second receive empty strings.
			db.execSQL(sql);
			// 删除临时表
			sql = "DROP TABLE __temp__outlet;";
			db.execSQL(sql);
			LogUtil.d(TAG, "onUpgrade()- success");
			db.setTransactionSuccessful();
			db.endTransaction();

		}

	}

	/** 获取可读数据库，被锁住时每20毫秒检查一次，最多等待1秒 */
	public synchronized SQLiteDatabase getReadDB() {
		LogUtil.d(TAG, "getReadDB()");
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			// If the current thread holds the lock, this polls up to 50 times at 20 ms intervals,
			// about one second. The connection is returned whether or not the lock clears.
			if (db.isDbLockedByCurrentThread()) {
				LogUtil.e(TAG, "getReadDB()-数据库被block");
				for (int i = 0; i < 50; i++) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
					LogUtil.w(TAG, "getReadDB()-休眠了[" + (i + 1) * 20 + "]ms");
					if (!db.isDbLockedByCurrentThread()) {
						LogUtil.i(TAG, "getReadDB()-数据库已解锁");
						return db;
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If opening threw, the exception is only printed and null is returned, so callers must
		// check for null.
		return db;
	}

	/** 获取可写数据库，被锁住时每20毫秒检查一次，最多等待1秒 */
	public synchronized SQLiteDatabase getWriteDB() {
		LogUtil.d(TAG, "getWriteDB()");
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Uses the same polling as getReadDB: at most 50 waits of 20 ms, after which the
			// writable connection is returned even if it is still locked.
			if (db.isDbLockedByCurrentThread()) {
				LogUtil.e(TAG, "getWriteDB()-数据库被block");
				for (int i = 0; i < 50; i++) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
					LogUtil.w(TAG, "getWriteDB()-休眠了[" + (i + 1) * 20 + "]ms");
					if (!db.isDbLockedByCurrentThread()) {
						LogUtil.i(TAG, "getWriteDB()-数据库已解锁");
						return db;
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}

	public synchronized void closeDB() {
		if (mInstance != null) {
			// Closes the shared instance's open connection. The instance stays in mInstance and
			// reopens on the next getReadDB or getWriteDB.
			mInstance.close();
		}

	}
}
