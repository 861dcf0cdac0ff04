/*
 * Deletes the locally stored rows for one outlet uid. Table 2 clears power records through
 * PowerDao, table 3 clears timings through TimingDao, and any other value does nothing.
 */
package com.zenlavex.smartpoint.core;

import android.content.Context;

import com.zenlavex.smartpoint.dao.PowerDao;
import com.zenlavex.smartpoint.dao.TimingDao;

/**
 * 表相关操作
 */
public class TableAction {
    /**
     * 删除uid所有的表数据
     * @param context
     * @param uid
     * @param table
     */
    public static void delTableData(Context context, String uid, int table) {
        if (table == 2) {
            PowerDao powerDao = new PowerDao(context);
            powerDao.delPowerByUid(uid);
        } else if (table == 3) {
            TimingDao timmingDao = new TimingDao(context);
            timmingDao.delAllTimmingsByUid(uid);
        }
    }
}
