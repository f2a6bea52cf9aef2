/*
 * Opens the certificate database through SQLiteOpenHelper and makes sure the certificate table
 * exists both when the database is created and every time it is opened. The readable and writable
 * getters and close run under the instance monitor and also under the static mDatabaseLock.
 * Because that lock is static, every instance in the process, subclasses included, shares it, so
 * one helper cannot open or close while another is in one of these calls. Upgrades only log; no
 * schema change runs here.
 */
package com.lanmetro.sqldatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.debugtools.DebugLog;

/**
 * SQLiteOpenHelper for the certificate database. Opening, creating and closing the database
 * are serialized through a shared lock.
 */
public class SQLiteDatabaseManager extends SQLiteOpenHelper {
    /**
     * Shared by all instances. The getters and close take it after the instance monitor, so any
     * new locking code should take the two in that same order.
     */
    protected static volatile Object mDatabaseLock = new Object();
    /**
     * 憑證資料庫名稱
     */
    public static final String DATABASENAME_CERTIFICATE = "cert_db";

    /**
     * 憑證資料庫版本
     */
    public static final int DATABASEVERSION_CERTIFICATE = 1;

    public SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                 int version) {
        super(context, name, factory, version);
    }

    synchronized public SQLiteDatabase getReadableDatabase() {
        synchronized (mDatabaseLock) {
            return super.getReadableDatabase();
        }
    }

    synchronized public SQLiteDatabase getWritableDatabase() {
        synchronized (mDatabaseLock) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DebugLog.log("onCreate() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        // Taking the lock again here is allowed because Java monitors are reentrant: onCreate runs
        // from inside super.getWritableDatabase or getReadableDatabase, which already hold it.
        synchronized (mDatabaseLock) {
            db.execSQL(SSLCertificateDatabase.CREATE_TABLE_SQL);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        DebugLog.log("onOpen() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized (mDatabaseLock) {
            super.onOpen(db);
            // The table statement uses IF NOT EXISTS, so running it on every open rebuilds the
            // table if it was dropped (for example by beforeUpgradeVersion) and does nothing
            // otherwise.
            db.execSQL(SSLCertificateDatabase.CREATE_TABLE_SQL);
        }
    }

    @Override
    synchronized public void close() {
        DebugLog.log("close() called");
        DebugLog.log("mDatabaseLock: " + mDatabaseLock);
        synchronized (mDatabaseLock) {
            super.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change leaves the existing table and its rows as they are.
        DebugLog.log("onUpgrade() called");
    }
}
