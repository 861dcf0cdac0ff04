/*
 * Stores version numbers per uid in the outletVersion table, one row per tableNo, through a
 * DBHelper built from the given Context. Rows are seeded by insOutletVersions, changed by
 * updOutletVersion, read back as OutletVersion objects by the two queries and removed by
 * delTableVerionByUid. Each method opens its own handle and closes it before returning, and
 * failures are printed rather than thrown.
 */
package com.zenlavex.smartpoint.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.smartpoint.bo.OutletVersion;
import com.zenlavex.smartpoint.db.DBHelper;
import com.zenlavex.smartpoint.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class OutletVersionDao {

    private DBHelper helper;
    
    private final String TAG = "OutletVersionDao";
    
    public OutletVersionDao(Context context) {
        helper = new DBHelper(context);
    }
    
    /**
     * 为每个排插添加4个电流电压版本号记录
     * @param uid 排插uid
     */
    public void insOutletVersions(String uid){
        LogUtil.d(TAG, "insOutletVersions()");
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            // The same ContentValues is reused, and each pass overwrites all three keys, so pass i
            // inserts tableNo i+1 at version 0, giving rows 1, 2, 3 and 4 for this uid.
            for(int i=0; i<4; i++){
                cv.put("tableNo", i+1);
                cv.put("tableVersion", 0);
                cv.put("uid",uid);
                db.insert("outletVersion", null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(null != db){
                // Runs whenever a handle was opened: it marks the transaction successful, ends it
                // so the inserts are committed, then closes the handle.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }
    }
    
    /**
     * 删除指定uid的所有排插电流、电压版本号
     * @param uid
     * @return 0表示成功，1表示失败
     */
    public int delTableVerionByUid(String uid){
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // Removes every row for the uid. Only a thrown SQLException gives 1, so a uid with no
            // rows still returns 0.
            db.execSQL("delete from outletVersion where uid = ?", new Object[]{
                    uid});
            return 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 1;
        }finally{
            if(null != db){
                db.close();
            }
        }
    }
    
    /**
     * 修改指定排插版本号
     * @param uid
     * @param tableVersion
     * @return 0表示成功，1表示失败
     */
    public int updOutletVersion(String uid, int tableNo, int tableVersion){
        LogUtil.d(TAG, "updOutletVersion()-uid="+uid+",tableNo="+tableNo+",tableVersion="+tableVersion);
        // Starts at failure and is cleared only after execSQL returns, so an update that matches
        // no row still reports 0.
        int flag = 1;
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // The version is an int, so it is concatenated into the SQL while uid and tableNo stay
            // bound arguments.
            String sql = "update outletVersion set tableVersion = " + tableVersion + " where uid = ? and tableNo = ?";
            db.execSQL(sql, new Object[]{uid, tableNo});
            flag = 0;
            // Reads the row back through queryOutletVerionByUidAndTableNo, which opens and closes
            // its own handle, and logs it; a missing row logs as null.
            LogUtil.d(""+queryOutletVerionByUidAndTableNo(uid, tableNo));
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(null != db){
                db.close();
            }
        }
        return flag;
    }
    
    /**
     * 根据uid和tableNo查询出版本号
     * @param uid
     * @param tableNo
     */
    public OutletVersion queryOutletVerionByUidAndTableNo(String uid, int tableNo){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        OutletVersion outletVersion = null;
        try {
            db = helper.getReadableDatabase();
            // uid is bound and the int tableNo is concatenated. Only the first matching row is
            // read.
            cursor = db.rawQuery("select * from outletVersion where uid = ? and tableNo = "+tableNo, new String[]{uid});
            // If no row matches or an exception is caught, outletVersion stays null and null is
            // returned.
            if(cursor.moveToFirst()){
                outletVersion = new OutletVersion();
                // tableNo and uid come from the arguments, so only tableVersion is read from the
                // cursor.
                outletVersion.setTableNo(tableNo);
                outletVersion.setTableVersion(cursor.getInt(cursor
                        .getColumnIndex("tableVersion")));
                outletVersion.setUid(uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(null != cursor){
                cursor.close();
            }
            if(null != db){
                db.close();
            }
        }
        return outletVersion;
    }
    
    /**
     * 查询出指定uid的所有排插电流、电压版本号类
     * @param uid
     */
    public List<OutletVersion> queryOutletVerionByUid(String uid){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Created before the query, so callers get an empty list rather than null when nothing
        // matches or the query fails.
        List<OutletVersion> outletVersions = new ArrayList<OutletVersion>();
        OutletVersion outletVersion = null;
        try {
            db = helper.getReadableDatabase();
            cursor = db.rawQuery(
                    "select * from outletVersion where uid = ?", new String[]{uid});
            // moveToNext starts before the first row, so each matching row becomes one
            // OutletVersion.
            while(cursor.moveToNext()){
                outletVersion = new OutletVersion();
                outletVersion.setTableNo(cursor.getInt(cursor
                        .getColumnIndex("tableNo")));
                outletVersion.setTableVersion(cursor.getInt(cursor
                        .getColumnIndex("tableVersion")));
                outletVersion.setUid(uid);
                outletVersions.add(outletVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(null != cursor){
                cursor.close();
            }
            if(null != db){
                db.close();
            }
        }
        return outletVersions;
    }
}
