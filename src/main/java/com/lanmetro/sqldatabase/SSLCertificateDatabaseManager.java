/*
 * Wraps the certificate table in simple calls. Each write opens the writable database, runs one
 * insert, update or delete keyed by server_uid, and closes the database again. Inserts, and
 * updates unless told otherwise, stamp time_used with the current local time. Queries return an
 * open Cursor that the caller must close, and the database stays open behind it. When a call
 * fails, the exception is logged and the helper is closed.
 */
package com.lanmetro.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SSLCertificateDatabaseManager extends SQLiteDatabaseManager {

    public SSLCertificateDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                         int version) {
        super(context, name, factory, version);
    }

    public void deleteAll() {
        // Unlike the other writes, this one catches nothing, so exceptions reach the caller.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(SSLCertificateDatabase.TABLENAME_CERTIFICATE, null, null);
        db.close();
    }

    public void insert(ContentValues cv) {
        try {
            // Writes the time stamp into the caller's ContentValues, so cv still holds time_used
            // after the call returns.
            cv.put(SSLCertificateDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
            SQLiteDatabase db = getWritableDatabase();
            db.insert(SSLCertificateDatabase.TABLENAME_CERTIFICATE, null, cv);
            db.close();
        } catch (Exception e) {
            DebugLog.log(e);
            super.close();
        }
    }

    public void update(ContentValues cv, String qnapId) {
        try {
            cv.put(SSLCertificateDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
            SQLiteDatabase db = getWritableDatabase();
            // Matches every row with this server_uid, so if one server has several rows, all of
            // them get the same values.
            db.update(SSLCertificateDatabase.TABLENAME_CERTIFICATE, cv, SSLCertificateDatabase.COLUMNNAME_SERVER_UID + "=?", new
                    String[]{
                    qnapId
            });
            db.close();
        } catch (Exception e) {
            DebugLog.log(e);
            super.close();
        }
    }

    public void update(ContentValues cv, String qnapId, boolean isUpdateTimeUsed) {
        try {
            // Passing false leaves time_used unchanged, so the row keeps its place in results
            // sorted by time.
            if (isUpdateTimeUsed == true)
                cv.put(SSLCertificateDatabase.COLUMNNAME_TIMEUSED, getDateTimeNow());
            SQLiteDatabase db = getWritableDatabase();
            db.update(SSLCertificateDatabase.TABLENAME_CERTIFICATE, cv, SSLCertificateDatabase.COLUMNNAME_SERVER_UID + "=?", new
                    String[]{
                    qnapId
            });
            db.close();
        } catch (Exception e) {
            DebugLog.log(e);
            super.close();
        }
    }

    public void delete(String qnapId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(SSLCertificateDatabase.TABLENAME_CERTIFICATE, SSLCertificateDatabase.COLUMNNAME_SERVER_UID + "=?"
                    , new String[]{
                            qnapId});
            db.close();
        } catch (Exception e) {
            DebugLog.log(e);
            super.close();
        }
    }

    /*
     * get all data from databases
     */
    public Cursor queryAll() {
        return query();
    }

    public Cursor query() {
        return query(null);
    }

    public Cursor query(String qnapId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            // A null id returns every row in table order. A given id returns that server's rows
            // newest first, so the first row is the most recently used one.
            if (qnapId == null) {
                return db.query(SSLCertificateDatabase.TABLENAME_CERTIFICATE, null, null, null,
                        null, null, null);
            } else {
                return db.query(SSLCertificateDatabase.TABLENAME_CERTIFICATE, null,
                        SSLCertificateDatabase.COLUMNNAME_SERVER_UID + "=?", new String[]{qnapId}, null, null,
                        SSLCertificateDatabase.COLUMNNAME_TIMEUSED + " DESC");
            }
        } catch (Exception e) {
            DebugLog.log(e);
            super.close();
        }
        // Reached only after an exception, so callers must handle a null Cursor as well as an
        // empty one.
        return null;
    }

    private String getDateTimeNow() {
        Date date = new Date(System.currentTimeMillis());
        // HH is the 24-hour clock, so five past three in the afternoon gives a time part of
        // 15:05:00. The device's default time zone and locale apply.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }
}
