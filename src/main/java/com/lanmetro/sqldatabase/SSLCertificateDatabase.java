/*
 * Defines the certificate table, meaning its column names and the CREATE statement the open helper
 * runs, plus a two-step table migration. beforeUpgradeVersion copies every row into a list the
 * caller supplies, as maps from column name to string, and then drops the table.
 * afterUpgradeVersion inserts those maps again once the table exists. The caller must pass the
 * same list to both calls and must recreate the table in between, because afterUpgradeVersion
 * inserts without creating it. The rows keep their newest-used-first order but lose their _id
 * values, which autoincrement assigns again on insertion.
 */
package com.lanmetro.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SSLCertificateDatabase implements DatabaseInterface {

    /**
     * 資料庫欄位 TIME_USED：上次使用這項資料的日期時間
     */
    public static final String COLUMNNAME_TIMEUSED = "time_used";

    /**
     * 資料庫欄位 ServerUid
     */
    public static final String COLUMNNAME_SERVER_UID = "server_uid";

    /**
     * 資料庫欄位 ID
     */
    public static final String COLUMNNAME_ID = "_id";

    /**
     * 資料庫欄位 ISSUER_DN
     */
    public static final String COLUMNNAME_SERVER_ISSUERDN = "issuer_dn";

    /**
     * 資料庫欄位 NOT_AFTER
     */
    public static final String COLUMNNAME_SERVER_NOTAFTER = "not_after";

    /**
     * 資料庫欄位 NOT_BEFORE
     */
    public static final String COLUMNNAME_SERVER_NOTBEFORE = "not_before";

    /**
     * 資料庫欄位 SUBJECT_DN
     */
    public static final String COLUMNNAME_SERVER_SUBJECTDN = "subject_dn";

    /**
     * 資料庫欄位 PUBLIC_KEY
     */
    public static final String COLUMNNAME_SERVER_KEY = "public_key";

    /**
     * 資料表名稱
     */
    public static final String TABLENAME_CERTIFICATE = "cerList";

    /**
     * Only server_uid and time_used are NOT NULL; the certificate fields may be null. IF NOT
     * EXISTS lets the open helper run this on every open without error.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists "
            + TABLENAME_CERTIFICATE + " (" +
            COLUMNNAME_ID + " INTEGER primary key autoincrement, " +
            COLUMNNAME_TIMEUSED + " DATETIME not null, " +
            COLUMNNAME_SERVER_UID + " text not null, " +
            COLUMNNAME_SERVER_ISSUERDN + " text, " +
            COLUMNNAME_SERVER_NOTAFTER + " text, " +
            COLUMNNAME_SERVER_NOTBEFORE + " text, " +
            COLUMNNAME_SERVER_SUBJECTDN + " text, " +
            COLUMNNAME_SERVER_KEY + " text);";

    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> beforeUpdateDatas) {
        // If either argument is null, it returns false and leaves the table untouched.
        if (db == null || beforeUpdateDatas == null) return false;
        // 取得全部資料並排序
        Cursor cursor = null;
        try {
            // Sorting by time_used descending puts the list, and so the later reinsertion, in
            // order from most recently used to oldest. The manager writes time_used as yyyy-MM-dd
            // HH:mm:ss text, so string order matches time order.
            cursor = db.query(TABLENAME_CERTIFICATE, null, null, null, null, null, (COLUMNNAME_TIMEUSED) + " DESC");

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    HashMap<String, Object> data = new HashMap<String, Object>();

                    // Each column is copied only if the old table has it, so a table without a
                    // column gives maps that lack that key instead of throwing. _id is never
                    // copied.
                    if (cursor.getColumnIndex(COLUMNNAME_TIMEUSED) != -1) {
                        data.put(COLUMNNAME_TIMEUSED, cursor.getString(cursor.getColumnIndex(COLUMNNAME_TIMEUSED)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_UID) != -1) {
                        data.put(COLUMNNAME_SERVER_UID, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_UID)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_ISSUERDN) != -1) {
                        data.put(COLUMNNAME_SERVER_ISSUERDN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_ISSUERDN)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_NOTAFTER) != -1) {
                        data.put(COLUMNNAME_SERVER_NOTAFTER, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NOTAFTER)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_NOTBEFORE) != -1) {
                        data.put(COLUMNNAME_SERVER_NOTBEFORE, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_NOTBEFORE)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_SUBJECTDN) != -1) {
                        data.put(COLUMNNAME_SERVER_SUBJECTDN, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_SUBJECTDN)));
                    }

                    if (cursor.getColumnIndex(COLUMNNAME_SERVER_KEY) != -1) {
                        data.put(COLUMNNAME_SERVER_KEY, cursor.getString(cursor.getColumnIndex(COLUMNNAME_SERVER_KEY)));
                    }

                    beforeUpdateDatas.add(data);


                } while (cursor.moveToNext() && !cursor.isAfterLast());
            }

            // delete old table
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_CERTIFICATE);
            // Returns true once the rows are read and the table dropped. An empty table still
            // returns true and adds nothing to the list.
            return true;
        } catch (Exception e) {
            // Any failure, including one during the drop, is logged and returns false. Maps
            // already added stay in the caller's list.
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                // Runs on every path, including after an exception, so the cursor is always
                // released.
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> beforeUpgradeDatas) {
        if (db == null || beforeUpgradeDatas == null) return false;
        try {
            // updata new datas into new table.
            if (beforeUpgradeDatas != null) {
                // The do-while handles one map per pass; this size check stops it from reading
                // index 0 of an empty list.
                if (beforeUpgradeDatas.size() > 0) {
                    int index = 0;
                    do {
                        HashMap<String, Object> data = beforeUpgradeDatas.get(index);
                        ContentValues values = new ContentValues();
                        // A missing key becomes an empty string instead of null, so the NOT NULL
                        // columns accept rows whose old values were absent. The cast expects every
                        // value to be a String, which is what beforeUpgradeVersion produces.
                        values.put(COLUMNNAME_TIMEUSED, data.get(COLUMNNAME_TIMEUSED) != null ? (String) data.get(COLUMNNAME_TIMEUSED) : "");

                        values.put(COLUMNNAME_SERVER_UID, data.get(COLUMNNAME_SERVER_UID) != null ? (String) data.get(COLUMNNAME_SERVER_UID) : "");

                        values.put(COLUMNNAME_SERVER_ISSUERDN, data.get(COLUMNNAME_SERVER_ISSUERDN) != null ? (String) data.get(COLUMNNAME_SERVER_ISSUERDN) : "");

                        values.put(COLUMNNAME_SERVER_NOTAFTER, data.get(COLUMNNAME_SERVER_NOTAFTER) != null ? (String) data.get(COLUMNNAME_SERVER_NOTAFTER) : "");

                        values.put(COLUMNNAME_SERVER_NOTBEFORE, data.get(COLUMNNAME_SERVER_NOTBEFORE) != null ? (String) data.get(COLUMNNAME_SERVER_NOTBEFORE) : "");

                        values.put(COLUMNNAME_SERVER_SUBJECTDN, data.get(COLUMNNAME_SERVER_SUBJECTDN) != null ? (String) data.get(COLUMNNAME_SERVER_SUBJECTDN) : "");

                        values.put(COLUMNNAME_SERVER_KEY, data.get(COLUMNNAME_SERVER_KEY) != null ? (String) data.get(COLUMNNAME_SERVER_KEY) : "");

                        // SQLiteDatabase.insert reports a failed row by returning -1, not by
                        // throwing, so the loop moves on to the next map and the method still
                        // returns true.
                        db.insert(TABLENAME_CERTIFICATE, null, values);
                        index++;
                    } while (index < beforeUpgradeDatas.size());
                }
            }
            return true;
        } catch (Exception e) {
            // Exceptions, such as a ClassCastException from a value that is not a String, are
            // logged and return false. Rows inserted before the failure remain in the table.
            DebugLog.log(e);
        }
        return false;
    }
}
