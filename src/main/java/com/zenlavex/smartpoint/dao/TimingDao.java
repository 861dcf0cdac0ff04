/*
 * Reads and writes rows of the SQLite table timming, each describing one Timing keyed by a uid and
 * a timmingNo, through databases obtained from a DBHelper. Every method asks the helper for its
 * own database handle, runs one statement or query, and closes the handle before returning
 * normally, so no connection is held between calls. Most write methods return 0 for success and 1
 * for failure. All methods except insTimmings catch exceptions and print them rather than
 * throwing. Query methods copy a row's twelve columns into a new Timing, and queryAllTimming also
 * reads the outlet table to group timings under one title entry per outlet.
 */
package com.zenlavex.smartpoint.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.smartpoint.bo.Timing;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TimingDao {
    private final String TAG = "TimmingDao";
    /**
     * Source of every database handle used here; each method gets a readable or writable database
     * from it and closes that handle itself.
     */
    private DBHelper helper;

    public TimingDao(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * Inserts one Timing as a new row. It returns 0 when SQLite reports a row id, and 1 when
     * insert returns -1 or an exception is thrown before ret is changed.
     */
    public int insTimming(Timing timming) {
        LogUtil.d(TAG, "insTimming()-timming=" + timming);
        int ret = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("timmingNo", timming.getTimmingNo());
        cv.put("name", timming.getName());
        cv.put("value", timming.getValue());
        cv.put("year", timming.getYear());
        cv.put("month", timming.getMonth());
        cv.put("day", timming.getDay());
        cv.put("hour", timming.getHour());
        cv.put("minute", timming.getMinute());
        cv.put("second", timming.getSecond());
        cv.put("week", timming.getWeek());
        cv.put("uid", timming.getUid());
        cv.put("offFlag", timming.getOffFlag());
        try {
            // insert returns the new row id as a long, or -1 on failure; the cast keeps -1 as -1,
            // so the sign test below separates the two outcomes.
            int i = (int) db.insert("timming", null, cv);
            if (i < 0) {
                ret = 1;
                LogUtil.e(TAG, "添加失败");
            } else {
                ret = 0;
                LogUtil.i(TAG, "添加成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    /**
     * 在一个事务中批量存入定时数据
     *
     * @param timmings 定时集合
     */
    public void insTimmings(List<Timing> timmings) {
        // Writes all rows inside one transaction, which SQLite commits at endTransaction because
        // setTransactionSuccessful is called first. An empty list commits nothing. Per-row insert
        // results are not inspected and no value is returned.
        LogUtil.d(TAG, "insTimmings()-timmings=" + timmings);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();// 手动设置开始事务
        // One ContentValues is reused for every row; since each pass puts the same twelve keys,
        // every put replaces the previous row's value and no column carries over from one Timing
        // to the next.
        ContentValues cv = new ContentValues();
        for (Timing timming : timmings) {
            cv.put("timmingNo", timming.getTimmingNo());
            cv.put("name", timming.getName());
            cv.put("value", timming.getValue());
            cv.put("year", timming.getYear());
            cv.put("month", timming.getMonth());
            cv.put("day", timming.getDay());
            cv.put("hour", timming.getHour());
            cv.put("minute", timming.getMinute());
            cv.put("second", timming.getSecond());
            cv.put("week", timming.getWeek());
            cv.put("uid", timming.getUid());
            cv.put("offFlag", timming.getOffFlag());
            db.insert("timming", null, cv);
        }
        // Must come before endTransaction; without it endTransaction would roll back every insert
        // made in the loop above.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * 删除所有定时    删除失败1；成功0
     */
    public int delAllTimmingsByUid(String uid) {
        // Deletes every row whose uid matches. It returns 0 once execSQL completes without an
        // SQLException, even when no row matched, since execSQL gives no row count.
        LogUtil.d(TAG, "delAllTimmingByUid()-uid=" + uid);
        int ret = 1;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.execSQL("delete from timming where uid = ?", new Object[]{uid});
            // Logs what remains stored for this uid after the delete, so a successful call logs an
            // empty list; queryAllTimmingByUid takes its own database handle from the helper.
            LogUtil.e(TAG, "queryAllTimmingByUid(uid)=" + queryAllTimmingByUid(uid));
            ret = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Deletes the rows matching both uid and timmingNo. uid is bound as an argument while the int
     * timmingNo is placed straight into the SQL text. It returns 0 whenever execSQL finishes,
     * whether or not a row existed.
     */
    public int delTimmingByUid(String uid, int timmingNo) {
        LogUtil.d(TAG, "delTimmingByUid()-uid=" + uid + ",timmingNo=" + timmingNo);
        int ret = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.execSQL("delete from timming where uid = ? and timmingNo=" + timmingNo, new Object[]{uid});
            ret = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Overwrites all twelve columns of the row matching the Timing's own uid and timmingNo, so the
     * two key columns are rewritten with the values they already hold. It returns 0 only when
     * update reports at least one changed row; no match, for instance an unknown timmingNo, gives
     * 1.
     */
    public int updTimmingByUidAndTimmingNo(Timing timming) {
        LogUtil.d(TAG, "updTimmingByUidAndTimmingNo()-timming=" + timming);
        int ret = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("timmingNo", timming.getTimmingNo());
        cv.put("name", timming.getName());
        cv.put("value", timming.getValue());
        cv.put("year", timming.getYear());
        cv.put("month", timming.getMonth());
        cv.put("day", timming.getDay());
        cv.put("hour", timming.getHour());
        cv.put("minute", timming.getMinute());
        cv.put("second", timming.getSecond());
        cv.put("week", timming.getWeek());
        cv.put("uid", timming.getUid());
        cv.put("offFlag", timming.getOffFlag());
        try {
            String whereClause = "uid=? and timmingNo=?";
            // update takes only string arguments, so timmingNo is converted with String.valueOf;
            // the array order must match the two placeholders, uid first.
            String[] whereArgs = new String[]{timming.getUid(), String.valueOf(timming.getTimmingNo())};
            int i = db.update("timming", cv, whereClause, whereArgs);
            if (i <= 0) {
                ret = 1;
                LogUtil.e(TAG, "更新定时失败");
            } else {
                ret = 0;
                LogUtil.i(TAG, "更新定时成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return ret;
    }

    /**
     * 根据uid和timmingNo修改定时的全部字段
     * <p/>
     * 成功0；失败1
     */
    public int updTimming(int timmingNo, String name, int value, int year, int month, int day, int hour, int minute, int second, int week, String uid, int offFlag) {
        // Has the same effect as the Timing-based update but is built from separate values.
        // Numbers are concatenated into the SQL text, while name and uid are bound to the two
        // question marks. timmingNo appears in both the SET list and the WHERE clause, so the row
        // keeps its number. The return is 0 whenever execSQL does not throw, matched or not.
        int ret = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = null;
        try {
            String sql = "update timming set timmingNo = " + timmingNo + " ,name = ? ,value =  " + value + " , year = " + year + " ,month = " + month + " ,day = " + day
                    + " ,hour = " + hour + " ,minute = " + minute + " ,second = " + second + " ,week = " + week + " ,offFlag = " + offFlag + " where uid = ? and timmingNo="
                    + timmingNo;
            // Argument order must follow the placeholders: the first ? is name in the SET list,
            // the second is uid in the WHERE clause.
            db.execSQL(sql, new Object[]{name, uid});
            ret = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * 根据Uid、timmingNo修改offFlag
     */
    public int updTimmingByUidAndTimmingNo(String uid, int timmingNo, int offFlag) {
        // Changes only offFlag of the row for this uid and timmingNo, leaving the schedule fields
        // untouched. It returns 0 if no SQLException occurs, including when nothing matched.
        int ret = 1;
        LogUtil.d("updTimmingByUidAndTimmingNo()-uid=" + uid + ",timmingNo=" + timmingNo + ",offFlag=" + offFlag);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String sql = "update timming set offFlag = " + offFlag + " where uid = ? and timmingNo = " + timmingNo;
            db.execSQL(sql, new Object[]{uid});
            ret = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * 根据Uid、timmingNo查询定时
     *
     * @return null 无数据
     */
    public Timing queryTimmingByUidAndTimmingNo(String uid, int timmingNo) {
        // Returns the first matching row as a Timing, or null when no row matches or the query
        // throws, so callers have to check for null.
        Timing timing = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from timming where uid = ? and timmingNo = " + timmingNo, new String[]{uid});
            // moveToFirst is false on an empty result, which leaves timing null. Each column is
            // looked up by name, so the column order of select * does not matter.
            if (cursor.moveToFirst()) {
                timing = new Timing();
                timing.setTimmingNo(cursor.getInt(cursor.getColumnIndex("timmingNo")));
                timing.setName(cursor.getString(cursor.getColumnIndex("name")));
                timing.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                timing.setYear(cursor.getInt(cursor.getColumnIndex("year")));
                timing.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
                timing.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                timing.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
                timing.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
                timing.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                timing.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
                timing.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                timing.setOffFlag(cursor.getInt(cursor.getColumnIndex("offFlag")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            db.close();
        }
        return timing;
    }

    /**
     * 根据Uid查找该插座的
     * 全部定时信息，每条定时信息的状态
     *
     * @return 空集合 无数据
     */
    public List<Timing> queryAllTimmingByUid(String uid) {
        // Collects every row for this uid in the order SQLite returns them. The list is never null
        // and is empty when nothing matches; if an exception occurs mid-loop, rows already read
        // stay in it.
        List<Timing> timmings = new ArrayList<Timing>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery("select * from timming where uid = ?", new String[]{uid});
            // A new cursor sits before the first row, so moveToNext both advances and reports
            // whether a row exists, ending the loop after the last one.
            while (cursor.moveToNext()) {
                Timing timming = new Timing();
                timming.setTimmingNo(cursor.getInt(cursor.getColumnIndex("timmingNo")));
                timming.setName(cursor.getString(cursor.getColumnIndex("name")));
                timming.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                timming.setYear(cursor.getInt(cursor.getColumnIndex("year")));
                timming.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
                timming.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                timming.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
                timming.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
                timming.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                timming.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
                timming.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                timming.setOffFlag(cursor.getInt(cursor.getColumnIndex("offFlag")));
                timmings.add(timming);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return timmings;
    }

    public List<Timing> queryAllTimming2() {
        // Reads the whole table regardless of uid, with no outlet grouping or title entries,
        // mapping columns the same way as queryAllTimmingByUid.
        List<Timing> timmings = new ArrayList<Timing>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from timming ", null);
            while (cursor.moveToNext()) {
                Timing timming = new Timing();
                timming.setTimmingNo(cursor.getInt(cursor.getColumnIndex("timmingNo")));
                timming.setName(cursor.getString(cursor.getColumnIndex("name")));
                timming.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                timming.setYear(cursor.getInt(cursor.getColumnIndex("year")));
                timming.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
                timming.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                timming.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
                timming.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
                timming.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                timming.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
                timming.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                timming.setOffFlag(cursor.getInt(cursor.getColumnIndex("offFlag")));
                timmings.add(timming);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return timmings;
    }

    /**
     * 根据Uid查找该插座的
     * 全部定时的编号
     *
     * @return 空集合/定时编号集合
     */
    public List<Integer> queryAllTimmingNoByUid(String uid) {
        // Returns only the timmingNo values for this uid, sorted ascending by the order by clause;
        // for example, stored numbers 3, 1, 2 come back as [1, 2, 3]. The list is empty when none
        // exist.
        List<Integer> timmings = new ArrayList<Integer>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select timmingNo from timming where uid = ? order by timmingNo", new String[]{uid});
            while (cursor.moveToNext()) {
                timmings.add(cursor.getInt(cursor.getColumnIndex("timmingNo")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return timmings;
    }

    /**
     * 查询所有定时
     */
    public List<Timing> queryAllTimming() {
        // Builds a flat list for a grouped display. Each outlet row that has timings contributes a
        // title Timing carrying the outlet name, its uid and timmingNo -1, followed by that
        // outlet's timings. Outlets without timings add nothing. For example, outlet A with two
        // timings and outlet B with none gives [title A, A1, A2].
        List<Timing> timmings = new ArrayList<Timing>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Both queries run inside one transaction, which the finally block marks successful and
        // ends, including on the early return below.
        db.beginTransaction();// 手动设置开始事务
        Cursor cursor = null;
        Cursor qOutletCursor = null;
        try {
            qOutletCursor = db.rawQuery("select * from outlet", null);
            int size = qOutletCursor.getCount();
            // With no outlet rows the method returns the empty list at once; the finally block
            // still closes the outlet cursor, ends the transaction and closes the database.
            if (size <= 0) {
                LogUtil.e(TAG, "没有插座，也就没有定时");
                return timmings;
            }
            qOutletCursor.moveToFirst();
            while (!qOutletCursor.isAfterLast()) {// 开始遍历所有插座，根据插座的uid到定时库里面拿出它的定时
                String outletName = qOutletCursor.getString(qOutletCursor.getColumnIndex("name"));
                String uid = qOutletCursor.getString(qOutletCursor.getColumnIndex("uid"));

                // A fresh cursor is opened for each outlet and closed at the bottom of the loop
                // before the next outlet replaces it.
                cursor = db.rawQuery("select * from timming where uid = ?", new String[]{uid});
                System.out.println("outletname=" + outletName + ",uid=" + uid);
                if (cursor.getCount() <= 0) {
                    System.err.println("无定时记录");
                } else {
                    cursor.moveToFirst();
                    Timing titleTimming = new Timing();
                    titleTimming.setName(outletName);
                    titleTimming.setUid(uid);
                    // -1 marks this entry as a group title rather than a stored timing; only its
                    // name and uid are set from the outlet row.
                    titleTimming.setTimmingNo(-1);// 定时编号=-1表示是分组标题的model
                    timmings.add(titleTimming);
                    System.out.println("有定时记录");
                    while (!cursor.isAfterLast()) {// 如果有定时，开始遍历该插座定时
                        Timing timming = new Timing();
                        timming.setTimmingNo(cursor.getInt(cursor.getColumnIndex("timmingNo")));
                        timming.setName(cursor.getString(cursor.getColumnIndex("name")));
                        timming.setValue(cursor.getInt(cursor.getColumnIndex("value")));
                        timming.setYear(cursor.getInt(cursor.getColumnIndex("year")));
                        timming.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
                        timming.setDay(cursor.getInt(cursor.getColumnIndex("day")));
                        timming.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
                        timming.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
                        timming.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                        timming.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
                        timming.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                        timming.setOffFlag(cursor.getInt(cursor.getColumnIndex("offFlag")));
                        timmings.add(timming);
                        cursor.moveToNext();
                    }
                }
                if (null != cursor) {
                    cursor.close();
                }
                qOutletCursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The per-outlet cursor is normally closed inside the loop already; this covers an
            // exception thrown while it was still open.
            if (null != cursor) {
                cursor.close();
            }
            if (null != qOutletCursor) {
                qOutletCursor.close();
            }
            // The transaction is marked successful and ended before the handle is closed, on every
            // path out of the try block, including after a caught exception.
            if (null != db) {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }
        return timmings;
    }

    /**
     * 查询定时的数量
     */
    public int queryTimingNum(String uid) {
        // Returns how many rows hold this uid, or 0 when the query fails before a count is read.
        int num = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = helper.getReadableDatabase();
            c = db.rawQuery("select count(*) from timming  where uid = ?", new String[]{uid});
            // count(*) yields exactly one row, so the loop body runs once and num takes that
            // count.
            while (c.moveToNext()) {
                num = c.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (c != null) {
                c.close();
            }
        }
        return num;
    }

}
