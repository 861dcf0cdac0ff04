/*
 * Stores countdown records in the SQLite table countdown through a DBHelper, using uid to find,
 * change and delete them. Every method opens its own database from the helper and closes it before
 * it returns normally, so no connection is held between calls. Each method maps the same five
 * columns (uid, operation, command, second, startTime) between a Countdown and a row. The
 * single-row write methods return 0 for success and 1 for failure. The read methods log exceptions
 * and return whatever was read before the failure.
 */
package com.zenlavex.smartpoint.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.smartpoint.bo.Countdown;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CountdownDao {

    private final String TAG = "CountdownDao";

    /**
     * Created once per DAO from the given context; each method asks it for a fresh database and
     * closes that database when done.
     */
    private DBHelper helper;

    public CountdownDao(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * 添加倒計時
     *
     * @param countdown
     * @return
     */
    public int insCountdown(Countdown countdown) {
        LogUtil.d(TAG, "insCountdown()-countdown=" + countdown);
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("uid", countdown.getUid());
        values.put("operation", countdown.getOperation());
        values.put("command", countdown.getCommand());
        values.put("second", countdown.getSecond());
        values.put("startTime", countdown.getStartTime());

        // Starts at the failure code 1, so an exception thrown by insert returns 1.
        int num = 1;
        try {
            // insert returns the new row ID, or -1 when the row could not be added; this is folded
            // into 0 for success and 1 for failure, so row ID 7 gives 0.
            num = (int) database.insert("countdown", null, values);

            if (num < 0) {// num成功时返回该行ID
                num = 1;// 失败
                LogUtil.e(TAG, "添加失败");

            } else {
                num = 0;
                LogUtil.i(TAG, "添加成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the database before this return takes effect.
            return num;
        } finally {
            database.close();// here close database
        }

        return num;
    }

    /**
     * 批量添加倒计时
     *
     * @param countdowns 倒计时列表
     */
    public void insCountdaos(List<Countdown> countdowns) {
        LogUtil.d(TAG, "insCountdaos()-countdowns=" + countdowns);
        SQLiteDatabase database = helper.getWritableDatabase();

        // -----开始事务
        database.beginTransaction();
        // One ContentValues is reused; each pass overwrites the same five keys, so no value
        // carries over from the previous countdown.
        ContentValues values = new ContentValues();

        // All inserts run inside the transaction begun above and are committed together. insert
        // reports a failed row by returning -1 instead of throwing, so that row is left out while
        // the others still commit. An empty list commits nothing, and the caller gets no result.
        for (Countdown countdown : countdowns) {
            values.put("uid", countdown.getUid());
            values.put("operation", countdown.getOperation());
            values.put("command", countdown.getCommand());
            values.put("second", countdown.getSecond());
            values.put("startTime", countdown.getStartTime());

            // 插入数据
            database.insert("countdown", null, values);
        }

        // -----事务成功
        database.setTransactionSuccessful();
        // -----结束事务
        database.endTransaction();

        // Closed only after endTransaction, which commits because setTransactionSuccessful was
        // called first.
        database.close();// here close database
    }

    /**
     * 删除倒计时
     *
     * @param uid
     * @return
     */
    public int delCountdownByUid(String uid) {
        LogUtil.d(TAG, "delCountdownByUid()-uid=" + uid);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Stays 0 even when no row has this uid, since execSQL reports no row count; only an
        // SQLException gives 1.
        int num = 0;
        try {
            String sql = "delete from countdown where uid = ?";
            db.execSQL(sql, new Object[]{uid});
        } catch (SQLException e) {
            num = 1;
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();// here close database
            }
        }
        return num;
    }

    /**
     * 修改倒計時
     *
     * @param countdown
     * @return
     */
    public int updCountdown(Countdown countdown) {
        LogUtil.d(TAG, "updCountdown()-countdown=" + countdown);
        SQLiteDatabase database = helper.getWritableDatabase();
        // ContentValues存放要更改的字段和字段的值
        ContentValues values = new ContentValues();

        values.put("uid", countdown.getUid());
        values.put("operation", countdown.getOperation());
        values.put("command", countdown.getCommand());
        values.put("second", countdown.getSecond());
        values.put("startTime", countdown.getStartTime());
        // whereClause - where后面的条件语句，比如：“id=?” whereArgs - 条件语句的具体值
        String whereClause = "uid= ?";
        // Every row with a matching uid is overwritten, and its uid is rewritten with the same
        // value.
        String[] whereValue = {countdown.getUid()};

        int num = 1;
        try {
            // 返回值是影响的行数
            num = database.update("countdown", values, whereClause, whereValue);
            // Zero affected rows, as with an unknown uid, counts as failure and returns 1.
            if (num <= 0) {
                num = 1;
                LogUtil.e(TAG, "更新倒计时失败");
            } else {
                num = 0;
                LogUtil.i(TAG, "更新倒计时成功");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return num;
        } finally {
            database.close();// here close database
        }

        return num;
    }

    /**
     * 查询所有倒计时
     *
     * @return
     */
    public List<Countdown> queryAllCountdown() {
        // Empty when the table has no rows or the query fails at once.
        List<Countdown> countdowns = new ArrayList<Countdown>();

        SQLiteDatabase database = helper.getReadableDatabase();

        String sql = "select * from countdown";

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);

            // Rows come in whatever order SQLite returns for a plain select; an exception stops
            // the loop, and the rows read before it are still returned.
            while (cursor.moveToNext()) {

                Countdown countdown = new Countdown();

                countdown.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                countdown.setOperation(cursor.getInt(cursor.getColumnIndex("operation")));
                countdown.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                countdown.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                countdown.setStartTime(cursor.getInt(cursor.getColumnIndex("startTime")));

                countdowns.add(countdown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();// here close cursor
            }
            database.close();// here close database
        }

        return countdowns;
    }

    /**
     * 通过uid查询倒计时信息
     *
     * @param uid
     * @return
     */
    public Countdown queryCountdownByUid(String uid) {
        // Stays null when no row has this uid or the query fails.
        Countdown countdown = null;

        SQLiteDatabase database = helper.getReadableDatabase();

        String sql = "select * from countdown where uid = ?";

        Cursor cursor = null;
        try {
            // String.valueOf turns a null uid into the text null, which is then matched as an
            // ordinary value.
            cursor = database.rawQuery(sql, new String[]{String.valueOf(uid)});

            // If several rows share the uid, only the first one returned is used.
            if (cursor.moveToFirst()) {

                countdown = new Countdown();

                countdown.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                countdown.setOperation(cursor.getInt(cursor.getColumnIndex("operation")));
                countdown.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                countdown.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                countdown.setStartTime(cursor.getInt(cursor.getColumnIndex("startTime")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();// here close cursor
            }
            database.close();// here close database
        }
        return countdown;
    }

    /**
     * 查询倒计时列表
     *
     * @param limit  限制表行
     * @param offset 表的起始点(从零开始)
     * @return 倒计时列表
     */
    public List<Countdown> queryCountDowns(int limit, int offset) {
        LogUtil.d(TAG, "start queryCountDowns");
        // Assigned only inside try, after the database opens, so an empty result comes back as an
        // empty list rather than null.
        List<Countdown> countdowns = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = helper.getReadableDatabase();
            countdowns = new ArrayList<Countdown>();

            // limit and offset are placed straight into the SQL. With limit 10 and offset 20, rows
            // 21 through 30 come back, in no fixed order because there is no order by clause. A
            // negative limit means no upper bound in SQLite.
            String sql = "select * from countdown limit " + limit + " offset " + offset;

            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {

                Countdown countdown = new Countdown();

                countdown.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                countdown.setOperation(cursor.getInt(cursor.getColumnIndex("operation")));
                countdown.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                countdown.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                countdown.setStartTime(cursor.getInt(cursor.getColumnIndex("startTime")));

                countdowns.add(countdown);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();// here close cursor
            }
            database.close();// here close database
        }

        LogUtil.d(TAG, "end queryCountDowns");
        return countdowns;
    }
}
