/*
 * Stores and reads smart-outlet records in the SQLite table outlet, using database handles taken
 * from the helper field. Each data method is synchronized on the DAO instance. Each one opens the
 * database through the helper, runs an insert, update, delete or select, and catches the
 * exceptions it expects itself. It reports the outcome as an integer code (mostly 0 for success, 1
 * for failure), an empty list or null, rather than by throwing. Full-row writes and reads map the
 * same thirty column names between Outlet getters or setters and ContentValues or Cursor columns.
 * The seven-argument updOutlet either refreshes the network fields of a known uid or inserts a new
 * row with newFlag 1; queryAllNewSockets reads that flag, and updOutletNewFlag or
 * updAllOutletNewFlag reset it.
 */
package com.zenlavex.smartpoint.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.smartpoint.bo.Outlet;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 插座数据库操作类，增加、删除、更新、查询插座组合数据库操作的类
 */
public class OutletDao {
    /**
     * Besides tagging log lines, this string is the monitor used in queryOutletByUid. Because it
     * is assigned from a string literal, every OutletDao instance holds the same interned object,
     * so that block is serialized across instances and not only per instance.
     */
    private final String TAG = "OutletDao";
    /**
     * Source of every SQLiteDatabase handle used below; the methods close the cursors they open
     * but never the database obtained from here.
     */
    private DBHelper helper;

    public OutletDao(Context context) {
        super();
        // Fetched once at construction from DBHelper.getInstance with the given context and reused
        // by every later call.
        helper = DBHelper.getInstance(context);
    }

    /**
     * 添加插座
     *
     * @param outlet 要添加的插座组合
     * @return 0：添加成功，1：添加失败或出现异常
     */
    public synchronized int insOutlet(Outlet outlet) {
        LogUtil.d(TAG, "insOutlet()-outlet=" + outlet);
        // Stays 1 unless insert reports a non-negative row id, so any exception thrown while
        // building or inserting the row also yields 1.
        int result = 1;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // The ContentValues keys are the column names; the query methods read the same names
            // back, so renaming a column means changing every mapping in this class.
            values.put("outletNo", outlet.getOutletNo());
            values.put("versionID", outlet.getVersionID());
            values.put("uid", outlet.getUid());
            values.put("localPassword", outlet.getLocalPassword());
            values.put("remotePassword", outlet.getRemotePassword());
            values.put("name", outlet.getName());
            values.put("operateType", outlet.getOperateType());
            values.put("hardwVersion", outlet.getHardwVersion());
            values.put("firmwareVersion", outlet.getFirmwareVersion());
            values.put("CC3000FirmwareVersion", outlet.getCC3000FirmwareVersion());
            values.put("staticServerPort", outlet.getStaticServerPort());
            values.put("staticServerIP", outlet.getStaticServerIP());
            values.put("domainServerPort", outlet.getDomainServerPort());
            values.put("domainName", outlet.getDomainName());
            values.put("localStaticIP", outlet.getLocalStaticIP());
            values.put("localGateway", outlet.getLocalGateway());
            values.put("localNetMask", outlet.getLocalNetMask());
            values.put("DST", outlet.getDST());
           
            values.put("discoverMode", outlet.getDiscoverMode());
            values.put("timeZoneSet", outlet.getTimeZoneSet());
            values.put("timeZone", outlet.getTimeZone());
            values.put("countdownType", outlet.getCountdownType());
            values.put("command", outlet.getCommand());
            values.put("second", outlet.getSecond());
            
            values.put("model", outlet.getModel());
            // getUdpIp() must not be null, because trim() on null throws and the catch below turns
            // that into a result of 1 with nothing inserted. Surrounding whitespace is removed,
            // e.g. " abc " is stored as "abc".
            values.put("udpIp", outlet.getUdpIp().trim());
            values.put("udpPort", outlet.getUdpPort());
            values.put("time", outlet.getTime());
            values.put("status", outlet.getStatus());
            values.put("newFlag", outlet.getNewFlag());

            // SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be inserted,
            // which the check below maps to 1.
            long outletId = db.insert("outlet", null, values);
            if ((int) outletId < 0) {
                LogUtil.e("OutletDao", "添加失败");
                result = 1;
            } else {
                LogUtil.i("OutletDao", "添加成功");
                result = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 添加多个插座组合
     *
     * @param outlets 要添加的插座组合
     * @return 始终返回1
     */
    public synchronized int insSockets(List<Outlet> outlets) {
        LogUtil.d("OutletDao", "insSockets()");
        // Never reassigned, so the method returns 1 even when every insert succeeds; the return
        // value says nothing about success.
        int result = 1;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // All inserts share one transaction: if any statement throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back every row inserted so far. An empty list
            // commits nothing.
            db.beginTransaction();

            // A single ContentValues is reused for every outlet; this works because each pass puts
            // the same thirty keys, overwriting every value left by the previous outlet.
            ContentValues values = new ContentValues();
            for (Outlet outlet : outlets) {

                values.put("outletNo", outlet.getOutletNo());
                values.put("versionID", outlet.getVersionID());
                values.put("uid", outlet.getUid());
                values.put("localPassword", outlet.getLocalPassword());
                values.put("remotePassword", outlet.getRemotePassword());
                values.put("name", outlet.getName());
                values.put("operateType", outlet.getOperateType());
                values.put("hardwVersion", outlet.getHardwVersion());
                values.put("firmwareVersion", outlet.getFirmwareVersion());
                values.put("CC3000FirmwareVersion", outlet.getCC3000FirmwareVersion());
                values.put("staticServerPort", outlet.getStaticServerPort());
                values.put("staticServerIP", outlet.getStaticServerIP());
                values.put("domainServerPort", outlet.getDomainServerPort());
                values.put("domainName", outlet.getDomainName());
                values.put("localStaticIP", outlet.getLocalStaticIP());
                values.put("localGateway", outlet.getLocalGateway());
                values.put("localNetMask", outlet.getLocalNetMask());
                values.put("DST", outlet.getDST());
                values.put("discoverMode", outlet.getDiscoverMode());
                values.put("timeZoneSet", outlet.getTimeZoneSet());
                values.put("timeZone", outlet.getTimeZone());
                values.put("countdownType", outlet.getCountdownType());
                values.put("command", outlet.getCommand());
                values.put("second", outlet.getSecond());
                values.put("model", outlet.getModel());
                // As in insOutlet, a null udpIp throws here, and the whole batch is rolled back.
                values.put("udpIp", outlet.getUdpIp().trim());
                values.put("udpPort", outlet.getUdpPort());
                values.put("time", outlet.getTime());
                values.put("status", outlet.getStatus());
                values.put("newFlag", outlet.getNewFlag());

                // The row id returned by insert is not checked, so a row that fails without
                // throwing is skipped while the others are still committed.
                db.insert("outlet", null, values);
            }

            if (db != null) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * 根据uid更新插座的所有信息
     *
     * @param outlet 要更新的插座组合
     * @return 0：更新成功，1：更新失败
     */
    public synchronized int updOutlet(Outlet outlet) {
        LogUtil.d(TAG, "updOutlet()-outlet=" + outlet);
        // The value 1 covers both a uid with no stored row (nothing is inserted in that case) and
        // an update that matched no rows.
        int result = 1;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = helper.getWritableDatabase();
            // The read of the stored row and the update run inside one transaction, so the
            // carried-over fields come from the row that is then overwritten.
            db.beginTransaction();
            // The stored row supplies the runtime fields kept below. A null uid is queried as the
            // text "null", because String.valueOf takes it as an Object.
            c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(outlet.getUid()) });

            if (c.moveToFirst()) {
                // These six columns come from the stored row rather than from the argument, so a
                // full update never changes model, udpIp, udpPort, time, status or newFlag. Only
                // the inserts, the seven-argument updOutlet and the dedicated setters write them.
                String udpIp = c.getString(c.getColumnIndex("udpIp"));
                int udpPort = c.getInt(c.getColumnIndex("udpPort"));
                int status = c.getInt(c.getColumnIndex("status"));
                long time = c.getLong(c.getColumnIndex("time"));
                long newFlag = c.getLong(c.getColumnIndex("newFlag"));
                String model = c.getString(c.getColumnIndex("model"));
                ContentValues values = new ContentValues();
                values.put("outletNo", outlet.getOutletNo());
                values.put("versionID", outlet.getVersionID());
                values.put("uid", outlet.getUid());
                values.put("localPassword", outlet.getLocalPassword());
                values.put("remotePassword", outlet.getRemotePassword());
                values.put("name", outlet.getName());
                values.put("operateType", outlet.getOperateType());
                values.put("hardwVersion", outlet.getHardwVersion());
                values.put("firmwareVersion", outlet.getFirmwareVersion());
                values.put("CC3000FirmwareVersion", outlet.getCC3000FirmwareVersion());
                values.put("staticServerPort", outlet.getStaticServerPort());
                values.put("staticServerIP", outlet.getStaticServerIP());
                values.put("domainServerPort", outlet.getDomainServerPort());
                values.put("domainName", outlet.getDomainName());
                values.put("localStaticIP", outlet.getLocalStaticIP());
                values.put("localGateway", outlet.getLocalGateway());
                values.put("localNetMask", outlet.getLocalNetMask());
                values.put("DST", outlet.getDST());
                values.put("discoverMode", outlet.getDiscoverMode());
                values.put("timeZoneSet", outlet.getTimeZoneSet());
                values.put("timeZone",outlet.getTimeZone());
                values.put("countdownType", outlet.getCountdownType());
                values.put("command", outlet.getCommand());
                values.put("second", outlet.getSecond());
                // The model is written back exactly as read, so a leading space stored by the
                // seven-argument updOutlet stays.
                values.put("model", model);
                // Trimming removes the leading space that the seven-argument updOutlet stores,
                // e.g. a stored " abc" is written back as "abc".
                values.put("udpIp", udpIp.trim());
                values.put("udpPort", udpPort);
                values.put("time", time);
                values.put("status", status);
                values.put("newFlag", newFlag);
                LogUtil.d("udpIp=" + udpIp + ",udpPort=" + udpPort + ",status=" + status);
                // update returns the number of matched rows; zero matches becomes result 1.
                int rowAffected = db.update("outlet", values, "uid=?", new String[] { outlet.getUid() });
                if (rowAffected <= 0) {
                    LogUtil.e("OutletDao", "更新插座失败");
                    result = 1;
                } else {
                    LogUtil.i("OutletDao", "更新插座[" + outlet.getUid() + "]-[" + outlet.getName() + "]成功");
                    result = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                // The transaction is marked successful and ended whenever the database was opened,
                // including after a caught exception, so statements that ran before the error are
                // committed.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * 根据uid更新插座的基本信息
     *
     * @param uid           要更新插座的uid
     * @param localPassword 云端设备密码
     * @param model         设备类型
     * @param time          当前的时间戳
     * @param status        插座的状态：0离线，1在线
     * @param ip            插座的ip
     * @param port          插座的端口
     * @return 插座的newFlag，新插入的插座为1
     */
    public synchronized int updOutlet(String uid, String localPassword, String model, long time, int status,
                                      String ip, int port) {
        LogUtil.d("OutletDao", "updOutlet()-uid=" + uid + ",model=" + model
                + ",time=" + time + ",status=" + status + ",ip=" + ip + ",port=" + port);
        // Returned as is: the stored flag when the uid exists, 1 when a new row is inserted, and 0
        // if the lookup throws a SQLException.
        int newFlag = 0;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // There is no transaction here. Lookup and update or insert are separate statements,
            // but the synchronized method keeps other synchronized calls on this instance from
            // running between them.
            c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(uid) });
            String sql = "";
            if (c.moveToFirst()) {
                // The stored flag is written back unchanged, so refreshing a known outlet never
                // moves it between new and old.
                newFlag = c.getInt(c.getColumnIndex("newFlag"));
                // model and udpIp are stored with a leading space
                sql = "update outlet set localPassword = ?, model = ?, time = " + time + ", status = " + status
                        + ", udpIp = ?, udpPort = " + port + ", newFlag = " + newFlag + " where uid = ?";
                // time, status, port and newFlag are placed into the SQL text as numbers; the four
                // string values are bound in order to the placeholders: localPassword, model,
                // udpIp, uid.
                db.execSQL(sql, new Object[] { localPassword, " " + model, " " + ip, uid });
                LogUtil.i("OutletDao", "updOutlet()-更新插座-uid=" + uid + ",newFlag=" + newFlag);
            }else{

                // A first-seen device gets only these eight columns. The remaining columns hold
                // whatever defaults the table defines until insOutlet-style data arrives through
                // the full updOutlet or a setter.
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("localPassword", localPassword);
                values.put("model", model);
                // Unlike the update branch, this branch stores model and ip without a leading
                // space, and it trims ip. A null ip throws a NullPointerException here, which the
                // SQLException catch below does not handle, so it reaches the caller after the
                // cursor is closed.
                values.put("udpIp", ip.trim());
                values.put("udpPort", port);
                values.put("time", time);
                values.put("status", status);
                values.put("newFlag", 1);

                // Set before the insert runs, so 1 is returned even when the insert fails.
                newFlag = 1;

                try {
                    // A failed insert is caught here, and the log line in finally runs either way.
                    db.insert("outlet", null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    LogUtil.i("OutletDao", "updOutlet()-接收到新[" + uid + "]插座,ip=" + ip);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return newFlag;
    }

    /**
     * 根据uid更新插座的名称，组网方式，操作类型
     *
     * @param uid
     * @param name
     * @param discoverMode
     * @param operateType
     * @return 0：更新成功，1：插座不存在或出现异常
     */
    public synchronized int updOutlet(String uid, String name, int discoverMode, int operateType) {
        LogUtil.d("updOutlet()-uid=" + uid + ",name=" + name + ",discoverMode=" + discoverMode + ",operateType="
                + operateType);
        // 1 means either that the uid has no row or that a statement threw a SQLException.
        int result = 1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();

            c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(uid) });
            // Existence is checked first because execSQL returns nothing, so it cannot report a
            // missing outlet by itself.
            if (c.getCount() > 0) {
                String sql = "update outlet set name = ?, discoverMode = "
                        + discoverMode + ", operateType = " + operateType + " where uid = ?";
                // name and uid are bound as arguments; discoverMode and operateType are
                // concatenated into the statement as numbers.
                db.execSQL(sql, new Object[] { name, uid });
                result = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 设置插座的真正密码
     *
     * @param uid
     * @param remotePassword
     * @return 0：更新成功，1：插座不存在或出现异常
     */
    public synchronized int updOutletPassword(String uid, String remotePassword) {
        // Only the uid is logged; the password value is kept out of the log line.
        LogUtil.d("updOutlet()-uid=" + uid);
        int result = 1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();

            c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(uid) });
            if (c.getCount() > 0) {
                String sql = "update outlet set remotePassword = ? where uid = ?";
                // Only remotePassword changes. localPassword is written by insOutlet, the full
                // updOutlet and the seven-argument updOutlet.
                db.execSQL(sql, new Object[] { remotePassword, uid });
                result = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 设置插座的状态
     *
     * @param uid
     * @param status 0：离线，1：在线
     * @return 0：更新成功，1：出现异常，-1：无法打开数据库
     */
    public synchronized int updOutletStatus(String uid, int status) {
        LogUtil.d("updOutletStatus()-uid=" + uid + ",status=" + status);
        int result = 1;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = helper.getWritableDatabase();
            // -1 is returned only when the helper hands back null; a thrown SQLException leaves
            // result at 1.
            if (db == null) {
                return -1;
            }
            String sql = "update outlet set status = " + status + " where uid = ?";
            // There is no existence check: an unknown uid updates zero rows, and the method still
            // returns 0.
            db.execSQL(sql, new Object[] { uid });
            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 设置插座的倒计时
     *
     * @param uid
     * @param countdownType
     * @param command
     * @param second
     * @return 0：更新成功，1：出现异常，-1：无法打开数据库
     */
    public synchronized int updOutletCountdown(String uid, int countdownType, int command, int second) {
        LogUtil.d("updOutletStatus()-uid=" + uid + ",countdownType=" + countdownType + ",command=" + command
                + ",second=" + second);
        int result = 1;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = helper.getWritableDatabase();
            if (db == null) {
                return -1;
            }
            // The three countdown columns change together in one statement. As with status, 0 is
            // returned even when no row has this uid.
            String sql = "update outlet set countdownType = " + countdownType + ", command = " + command
                    + ", second = " + second + " where uid = ?";
            db.execSQL(sql, new Object[] { uid });
            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 设置插座的是否为新设备状态
     *
     * @param uid
     * @param newFlag 0:老设备，1:新设备
     * @return 0：更新成功，1：插座不存在或出现异常
     */
    public synchronized int updOutletNewFlag(String uid, int newFlag) {
        LogUtil.d("updOutletStatus()-uid=" + uid + ",newFlag=" + newFlag);
        int result = 1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();

            c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(uid) });
            // Any int is written as given; nothing limits newFlag to 0 or 1.
            if (c.getCount() > 0) {
                String sql = "update outlet set newFlag = " + newFlag + " where uid = ?";
                db.execSQL(sql, new Object[] { uid });
                result = 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 将所有设备都设置为非新设备
     *
     * @return 0：更新成功，1：出现异常
     */
    public synchronized int updAllOutletNewFlag() {
        LogUtil.d("updAllOutletNewFlag()");
        int result = 1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // Without a WHERE clause every row becomes an old device, so queryAllNewSockets(1)
            // returns an empty list right afterwards.
            String sql = "update outlet set newFlag = 0";
            db.execSQL(sql);
            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 将所有设备都设置为指定状态
     *
     * @param status 0：离线，1：在线
     * @return 0：更新成功，1：出现异常
     */
    public synchronized int updAllOutletStatus(int status) {
        LogUtil.d("updOutletStatus()-status=" + status);
        int result = 1;
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // Applies to every row, e.g. status 0 sets the status column of all outlets to 0.
            String sql = "update outlet set status = " + status;
            db.execSQL(sql);
            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * 更新多个插座的状态
     *
     * @param uids_list 要更新的uid集合
     * @param status    0：离线，1：在线
     */
    public synchronized void updOutletsOffLine(List<String> uids_list, int status) {
        LogUtil.d("updOutletsOffLine()-uids_list=" + uids_list + ",status=" + status);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // All uids are updated in one transaction. The status argument is written as given, so
            // this can set outlets online as well as offline.
            db.beginTransaction();
            for (String uid : uids_list) {
                String sql = "update outlet set status = " + status + " where uid = ?";
                db.execSQL(sql, new Object[] { uid });
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // As in the full updOutlet, the commit runs in finally whenever the database was
                // opened. An empty uid list commits an empty transaction.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * 根据每个插座的时区设置标志位，以及插座的时区去更新每个插座的时区
     *
     * @param tzSockets 有时区设置标志位的插座列表
     * @param timeZone  有时区设置标志位的时区
     */
    public synchronized void updSocketsTimeZone(List<Outlet> tzSockets, int timeZone) {
        LogUtil.d("updSocketsTimeZone()-tzSockets=" + tzSockets + ",timeZone=" + timeZone);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            // Only the uid of each Outlet is read. Every listed outlet gets the same timeZone
            // argument, not its own getTimeZone value.
            for (Outlet tzSocket : tzSockets) {
                String uid = tzSocket.getUid();
                String sql = "update outlet set timeZone = " + timeZone + " where uid = ?";
                db.execSQL(sql, new Object[] { uid });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // The commit runs in finally, as in updOutletsOffLine.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

    }

    /**
     * 根据每个插座的时区设置标志位，以及插座的时区去更新每个插座的时区和夏令时
     *
     * @param tzSocket 指定的有时区设置标志位的插座
     * @return 是否成功更新
     */
    public synchronized int updSocketTimeZone(Outlet tzSocket) {
        int timeZoneInt,DST;
        // Both values come from the outlet object and are written together with its uid in one
        // statement.
        timeZoneInt = tzSocket.getTimeZone();
        DST = tzSocket.getDST();
        LogUtil.d("OutletDao", "updSocketsTimeZone()-tzSockets=" + tzSocket + ",timeZoneInt="
                + timeZoneInt + ",DST=" + DST );
        SQLiteDatabase db = null;
        int isSuccessModify = 1;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();

            String uid = tzSocket.getUid();
            String sql = "update outlet set timeZone = " + timeZoneInt + ", DST = " + DST
                    + " where uid = ?";
            db.execSQL(sql, new Object[] { uid });
            // 0 means the statement ran, whether or not any row has this uid.
            isSuccessModify = 0;

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // The commit runs in finally whenever the database was opened.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return isSuccessModify;

    }
    /**
     * 根据每个插座的uid设置时区
     * @param uid 插座uid
     * @param timeZone
     * */
    public synchronized void updSocketTimeZone(String uid,int timeZone ){
        LogUtil.d("updSocketTimeZone()-uid="+uid+",timeZone="+timeZone);
        try {
            // There is no transaction and no return value; a SQLException is only printed.
            SQLiteDatabase db = helper.getWritableDatabase();
            // Unlike the Outlet overload, this leaves DST unchanged.
            String sql = "update outlet set timeZone = " + timeZone + " where uid = ?";
            db.execSQL(sql, new Object[] { uid });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据插座的uid来删除插座
     *
     * @param uid
     * @return 0：删除成功，1：删除失败
     */
    public synchronized int delOutletByUid(String uid) {
        int result = 1;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            // Removes every row whose uid matches. The method returns 0 even when none matched,
            // and 1 only on a SQLException.
            db.execSQL("delete from outlet where uid = ?", new Object[] { uid });

            result = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 根据插座的uid集合来删除插座
     *
     * @param uids 要删除的插座的uid集合
     */
    public synchronized void delSockets(List<String> uids) {
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // All deletes share one transaction, committed in finally in the same way as
            // updOutletsOffLine.
            db.beginTransaction();
            for (String uid : uids) {
                db.execSQL("delete from outlet where uid = ?", new Object[] { uid });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

    }

    /**
     * 查询所有插座组合
     *
     * @return 所有插座
     */
    public synchronized List<Outlet> queryAllOutlets() {
        // Never null: the list is empty when the table is empty, and if reading throws it holds
        // the outlets read before the failure.
        List<Outlet> outlets = new ArrayList<Outlet>();
        Cursor c = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();

            c = db.rawQuery("select * from outlet", null);
            // A fresh cursor sits before the first row, so moveToNext visits each row exactly
            // once.
            while (c.moveToNext()) {
                Outlet outlet = new Outlet();

                // The column-to-setter mapping mirrors the keys written by insOutlet; all thirty
                // columns are read.
                outlet.setOutletNo(c.getInt(c.getColumnIndex("outletNo")));
                outlet.setVersionID(c.getString(c.getColumnIndex("versionID")));
                outlet.setUid(c.getString(c.getColumnIndex("uid")));
                outlet.setLocalPassword(c.getString(c.getColumnIndex("localPassword")));
                outlet.setRemotePassword(c.getString(c.getColumnIndex("remotePassword")));
                outlet.setName(c.getString(c.getColumnIndex("name")));
                outlet.setOperateType(c.getInt(c.getColumnIndex("operateType")));
                outlet.setHardwVersion(c.getInt(c.getColumnIndex("hardwVersion")));
                outlet.setFirmwareVersion(c.getInt(c.getColumnIndex("firmwareVersion")));
                outlet.setCC3000FirmwareVersion(c.getInt(c.getColumnIndex("CC3000FirmwareVersion")));
                outlet.setStaticServerPort(c.getInt(c.getColumnIndex("staticServerPort")));
                outlet.setStaticServerIP(c.getString(c.getColumnIndex("staticServerIP")));
                outlet.setDomainServerPort(c.getInt(c.getColumnIndex("domainServerPort")));
                outlet.setDomainName(c.getString(c.getColumnIndex("domainName")));
                outlet.setLocalStaticIP(c.getString(c.getColumnIndex("localStaticIP")));
                outlet.setLocalGateway(c.getString(c.getColumnIndex("localGateway")));
                outlet.setLocalNetMask(c.getString(c.getColumnIndex("localNetMask")));
                outlet.setDST(c.getInt(c.getColumnIndex("DST")));
                outlet.setDiscoverMode(c.getInt(c.getColumnIndex("discoverMode")));
                outlet.setTimeZoneSet(c.getInt(c.getColumnIndex("timeZoneSet")));
                outlet.setTimeZone(c.getInt(c.getColumnIndex("timeZone")));
                outlet.setCountdownType(c.getInt(c.getColumnIndex("countdownType")));
                outlet.setCommand(c.getInt(c.getColumnIndex("command")));
                outlet.setSecond(c.getInt(c.getColumnIndex("second")));
                outlet.setModel(c.getString(c.getColumnIndex("model")));
                // Returned exactly as stored, including any leading space added by the
                // seven-argument updOutlet.
                outlet.setUdpIp(c.getString(c.getColumnIndex("udpIp")));
                outlet.setUdpPort(c.getInt(c.getColumnIndex("udpPort")));
                outlet.setTime(c.getLong(c.getColumnIndex("time")));
                outlet.setStatus(c.getInt(c.getColumnIndex("status")));
                outlet.setNewFlag(c.getInt(c.getColumnIndex("newFlag")));

                outlets.add(outlet);

                LogUtil.d("OutletDao", "queryAllOutlets()-outlet=" + outlet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return outlets;
    }

    /**
     * 查询新插座组合(或者老插座组合)
     *
     * @param newFlag 是否为新插座的标志位
     * @return 所有新插座或者老插座
     */
    public synchronized List<Outlet> queryAllNewSockets(int newFlag) {
        List<Outlet> outlets = new ArrayList<Outlet>();
        Cursor c = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            // The int is concatenated into the query, e.g. 1 gives "select * from outlet where
            // newFlag = 1", which matches rows inserted by the seven-argument updOutlet.
            c = db.rawQuery("select * from outlet where newFlag = " + newFlag, null);

            while (c.moveToNext()) {
                Outlet outlet = new Outlet();

                outlet.setOutletNo(c.getInt(c.getColumnIndex("outletNo")));
                outlet.setVersionID(c.getString(c.getColumnIndex("versionID")));
                outlet.setUid(c.getString(c.getColumnIndex("uid")));
                outlet.setLocalPassword(c.getString(c.getColumnIndex("localPassword")));
                outlet.setRemotePassword(c.getString(c.getColumnIndex("remotePassword")));
                outlet.setName(c.getString(c.getColumnIndex("name")));
                outlet.setOperateType(c.getInt(c.getColumnIndex("operateType")));
                outlet.setHardwVersion(c.getInt(c.getColumnIndex("hardwVersion")));
                outlet.setFirmwareVersion(c.getInt(c.getColumnIndex("firmwareVersion")));
                outlet.setCC3000FirmwareVersion(c.getInt(c.getColumnIndex("CC3000FirmwareVersion")));
                outlet.setStaticServerPort(c.getInt(c.getColumnIndex("staticServerPort")));
                outlet.setStaticServerIP(c.getString(c.getColumnIndex("staticServerIP")));
                outlet.setDomainServerPort(c.getInt(c.getColumnIndex("domainServerPort")));
                outlet.setDomainName(c.getString(c.getColumnIndex("domainName")));
                outlet.setLocalStaticIP(c.getString(c.getColumnIndex("localStaticIP")));
                outlet.setLocalGateway(c.getString(c.getColumnIndex("localGateway")));
                outlet.setLocalNetMask(c.getString(c.getColumnIndex("localNetMask")));
                outlet.setDST(c.getInt(c.getColumnIndex("DST")));
                outlet.setDiscoverMode(c.getInt(c.getColumnIndex("discoverMode")));
                outlet.setTimeZoneSet(c.getInt(c.getColumnIndex("timeZoneSet")));
                outlet.setTimeZone(c.getInt(c.getColumnIndex("timeZone")));
                outlet.setCountdownType(c.getInt(c.getColumnIndex("countdownType")));
                outlet.setCommand(c.getInt(c.getColumnIndex("command")));
                outlet.setSecond(c.getInt(c.getColumnIndex("second")));
                outlet.setModel(c.getString(c.getColumnIndex("model")));
                outlet.setUdpIp(c.getString(c.getColumnIndex("udpIp")));
                outlet.setUdpPort(c.getInt(c.getColumnIndex("udpPort")));
                outlet.setTime(c.getLong(c.getColumnIndex("time")));
                outlet.setStatus(c.getInt(c.getColumnIndex("status")));
                outlet.setNewFlag(c.getInt(c.getColumnIndex("newFlag")));

                outlets.add(outlet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return outlets;
    }

    /**
     * 查询出所有插座的uid
     *
     * @return 所有插座的uid
     */
    public synchronized List<String> queryAllUids() {
        List<String> uids = new ArrayList<String>();
        Cursor c = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            // Reads only the uid column of each row, in whatever order the select returns without
            // an ORDER BY.
            c = db.rawQuery("select * from outlet", null);
            while (c.moveToNext()) {

                String uid = c.getString(c.getColumnIndex("uid"));
                uids.add(uid);
                LogUtil.d("OutletDao", "queryAllUids() - ids = " + uid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return uids;
    }

    /**
     * 根据uid查询单个插座
     *
     * @param uid
     * @return 插座对象
     */
    public synchronized Outlet queryOutletByUid(String uid) {
        // Holds both the instance monitor and the shared interned TAG string, so lookups by uid
        // from different OutletDao instances also run one at a time.
        synchronized (TAG) {
            Cursor c = null;
            Outlet outlet = null;
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                c = db.rawQuery("select * from outlet where uid = ?", new String[] { String.valueOf(uid) });
                // Only the first matching row is used; null is returned when no row matches or
                // reading throws.
                if (c.moveToFirst()) {
                    outlet = new Outlet();

                    outlet.setOutletNo(c.getInt(c.getColumnIndex("outletNo")));
                    outlet.setVersionID(c.getString(c.getColumnIndex("versionID")));
                    outlet.setUid(c.getString(c.getColumnIndex("uid")));
                    outlet.setLocalPassword(c.getString(c.getColumnIndex("localPassword")));
                    outlet.setRemotePassword(c.getString(c.getColumnIndex("remotePassword")));
                    outlet.setName(c.getString(c.getColumnIndex("name")));
                    outlet.setOperateType(c.getInt(c.getColumnIndex("operateType")));
                    outlet.setHardwVersion(c.getInt(c.getColumnIndex("hardwVersion")));
                    outlet.setFirmwareVersion(c.getInt(c.getColumnIndex("firmwareVersion")));
                    outlet.setCC3000FirmwareVersion(c.getInt(c.getColumnIndex("CC3000FirmwareVersion")));
                    outlet.setStaticServerPort(c.getInt(c.getColumnIndex("staticServerPort")));
                    outlet.setStaticServerIP(c.getString(c.getColumnIndex("staticServerIP")));
                    outlet.setDomainServerPort(c.getInt(c.getColumnIndex("domainServerPort")));
                    outlet.setDomainName(c.getString(c.getColumnIndex("domainName")));
                    outlet.setLocalStaticIP(c.getString(c.getColumnIndex("localStaticIP")));
                    outlet.setLocalGateway(c.getString(c.getColumnIndex("localGateway")));
                    outlet.setLocalNetMask(c.getString(c.getColumnIndex("localNetMask")));
                    outlet.setDST(c.getInt(c.getColumnIndex("DST")));
                    outlet.setDiscoverMode(c.getInt(c.getColumnIndex("discoverMode")));
                    outlet.setTimeZoneSet(c.getInt(c.getColumnIndex("timeZoneSet")));
                    outlet.setTimeZone(c.getInt(c.getColumnIndex("timeZone")));
                    outlet.setCountdownType(c.getInt(c.getColumnIndex("countdownType")));
                    outlet.setCommand(c.getInt(c.getColumnIndex("command")));
                    outlet.setSecond(c.getInt(c.getColumnIndex("second")));
                    outlet.setModel(c.getString(c.getColumnIndex("model")));
                    outlet.setUdpIp(c.getString(c.getColumnIndex("udpIp")));
                    outlet.setUdpPort(c.getInt(c.getColumnIndex("udpPort")));
                    outlet.setTime(c.getLong(c.getColumnIndex("time")));
                    outlet.setStatus(c.getInt(c.getColumnIndex("status")));
                    outlet.setNewFlag(c.getInt(c.getColumnIndex("newFlag")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return outlet;
        }
    }

    /**
     * 根据uid查询新插座的标志位
     *
     * @param uid
     * @return newFlag 新插座标志位 0：老插座，1：新插座
     */
    public synchronized int queryNewFlagByUid(String uid) {
        Cursor c = null;
        // 0 is returned for an old outlet, an unknown uid and a thrown exception alike;
        // queryOutletByUid returns null for a missing uid and can tell these cases apart.
        int newFlag = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            c = db.rawQuery("select newFlag from outlet where uid = ?", new String[] { String.valueOf(uid) });

            if (c.moveToFirst()) {
                newFlag = c.getInt(c.getColumnIndex("newFlag"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return newFlag;
    }

}
