/*
 * Writes and reads power readings in the power table, each row holding w, time and uid, through a
 * DBHelper built from the given Context. insPower and insPowers add rows, delPowerByUid clears a
 * uid's rows, and queryPowersByUid reads them back as Power objects. Each method obtains its
 * handle outside any try block, so a failure to open the database propagates to the caller, and
 * each closes the handle before returning.
 */
package com.zenlavex.smartpoint.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenlavex.smartpoint.bo.Power;
import com.zenlavex.smartpoint.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class PowerDao {

    private DBHelper helper;
    
    private final String TAG = "PowerDao";
    
    public PowerDao(Context context) {
        helper = new DBHelper(context);
    }
    
    /**
     * 添加实时功率
     * @param power
     * @return 0表示成功，1标识失败
     */
    public int insPower(Power power){
        Log.d(TAG, "insPower()-power="+power);
        int flag = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("w", power.getW());
        cv.put("time", power.getTime());
        cv.put("uid", power.getUid());
        try {
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure, so a negative value
            // keeps flag at 1. The long ID is narrowed to int only for this sign check.
            int row = (int) db.insert("power", null, cv);
            if(row < 0){
                Log.e(TAG, "添加失败");
            }else{
                flag = 0;
                Log.i(TAG, "添加成功");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            db.close();
        }
        return flag;
    }
    
    /**
     * Inserts all readings in one transaction with no exception handling, so any failure
     * propagates to the caller. An empty list commits an empty transaction.
     */
    public void insPowers(List<Power> powers){
        Log.d(TAG, "insPowers()-powers="+powers);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        ContentValues cv = new ContentValues();
        // cv is reused, and each pass overwrites all three keys, so every insert carries only the
        // current Power's values.
        for(Power power : powers){
            cv.put("w", power.getW());
            cv.put("time", power.getTime());
            cv.put("uid", power.getUid());
            db.insert("power", null, cv);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
    
    /**
     * 删除指定uid的所有功率记录
     * @param uid
     * @return 0表示成功，1表示失败
     */
    public int delPowerByUid(String uid){
        Log.d(TAG, "delPowerByUid()-uid="+uid);
        int flag = 1;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.execSQL("delete from power where uid = ?", new Object[]{
                    uid});
            // Reached only when execSQL returns, so a delete that matches no rows still gives 0.
            flag = 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }finally{
            if(null != db){
                db.close();
            }
        }
        return flag;
    }
    
    /**
     * 查询出指定uid的所有功率类
     * @param uid
     */
    public List<Power> queryPowersByUid(String uid){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        List<Power> powers = new ArrayList<Power>();
        Power power = null;
        try {
            cursor = db.rawQuery(
                    "select * from power where uid = ?", new String[]{uid});
            // Each matching row becomes one Power. No match, or a query that fails before the
            // first row, yields an empty list, not null.
            while(cursor.moveToNext()){
                power = new Power();
                power.setW(cursor.getInt(cursor.getColumnIndex("w")));
                // time is read with getInt, so the stored value passes through an int.
                power.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                power.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                powers.add(power);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(null != cursor){
                cursor.close();
            }
            db.close();
        }
        return powers;
    }
}
