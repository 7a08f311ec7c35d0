/*
 * Keeps one lazily created xUtils DbUtils for the database "db_v" + sVersion, opened on the
 * application context. The static block creates it at class load, so BaseApplication must already
 * be available then. createTablesIfNotExist builds the DialLog and Contact tables, then drops the
 * databases of earlier versions on a background thread.
 */
package com.welvivio.util;

import com.welvivio.app.BaseApplication;
import com.welvivio.entity.Contact;
import com.welvivio.entity.DialLog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class DBUtils {

    private static DbUtils sDbUtils;
    private static int sVersion = 1;

    private DBUtils() {
    }

    static {
        getDbUtils();
    }

    public static DbUtils getDbUtils() {
        if (sDbUtils == null) {
            sDbUtils = DbUtils.create(BaseApplication.getBaseApplication(), "db_v" + sVersion);
        }
        return sDbUtils;
    }

    /**
     * Uses sDbUtils directly, relying on the static block having created it.
     */
    public static void createTablesIfNotExist() {
        try {
            sDbUtils.createTableIfNotExist(DialLog.class);
            sDbUtils.createTableIfNotExist(Contact.class);

        } catch (DbException e) {
            e.printStackTrace();
        }

        clearOldDB();
    }

    /**
     * 清除旧数据库
     */
    private static void clearOldDB() {
        new Thread() {
            @Override
            public void run() {
                // Counts down from sVersion - 1 to 1: at version 3 it drops db_v2 then db_v1, and
                // at version 1 the loop body never runs.
                for (int i = sVersion - 1; i > 0; i--) {
                    DbUtils oldDb = DbUtils.create(BaseApplication.getBaseApplication(), "db_v" + i);
                    try {
                        oldDb.dropDb();
                        BaseApplication.getBaseApplication().deleteDatabase("db_v" + i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

}
