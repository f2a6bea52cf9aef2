/*
 * Persists per-server certificate details through SSLCertificateDatabaseManager. Each call opens
 * its own manager, queries by server id, then writes or reads one row and closes the manager. Both
 * methods are static synchronized on the class. So within this process a store and a lookup never
 * interleave, and two threads cannot both insert a row for one id through addCertification's
 * query-then-write.
 */
package com.lanmetro.cerificate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmetro.sqldatabase.SQLiteDatabaseManager;
import com.lanmetro.sqldatabase.SSLCertificateDatabase;
import com.lanmetro.sqldatabase.SSLCertificateDatabaseManager;

/**
 * Stores the certificates of trusted servers in the certificate database, one row per server id.
 */
public class CertificateHelper {

    /**
     * Stores certification for serverId, replacing the row already stored for it.
     */
    public static synchronized void addCertification(String serverId, SslCertification certification, Context context) {
        // All six certificate fields are copied into column values first, so a null certification
        // throws before the store is opened.
        ContentValues cv = new ContentValues();
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_UID, serverId);
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_ISSUERDN, certification.getIssuerDN());
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_NOTAFTER, certification.getNotAfter());
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_NOTBEFORE, certification.getNotBefore());
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_SUBJECTDN, certification.getSubjectDN());
        cv.put(SSLCertificateDatabase.COLUMNNAME_SERVER_KEY, certification.getPublicKey());

        SSLCertificateDatabaseManager manager = openManager(context);
        Cursor cursor = manager.query(serverId);
        // A null cursor counts as no stored row and leads to an insert.
        boolean stored = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        // The manager sets the time_used column in both cases.
        if (stored) {
            manager.update(cv, serverId);
        } else {
            manager.insert(cv);
        }
        manager.close();
    }

    /**
     * Returns the most recently used certificate stored for serverId, or null when none is stored
     * or there is no context to open the store with.
     */
    public static synchronized SslCertification getCertification(String serverId, Context context) {
        // Only this method accepts a null context; addCertification would throw
        // NullPointerException in openManager.
        if (context == null) {
            return null;
        }

        SslCertification certification = null;
        SSLCertificateDatabaseManager manager = openManager(context);
        Cursor cursor = manager.query(serverId);
        if (cursor != null) {
            // Only the first row is read; an empty cursor leaves the result null.
            if (cursor.moveToFirst()) {
                certification = new SslCertification.Builder()
                        .setID(getString(cursor, SSLCertificateDatabase.COLUMNNAME_ID))
                        .setServerUid(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_UID))
                        .setIssuerDN(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_ISSUERDN))
                        .setNotAfter(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_NOTAFTER))
                        .setNotBefore(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_NOTBEFORE))
                        .setSubjectDN(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_SUBJECTDN))
                        .setPublicKey(getString(cursor, SSLCertificateDatabase.COLUMNNAME_SERVER_KEY))
                        .build();
            }
            cursor.close();
        }
        manager.close();
        return certification;
    }

    private static SSLCertificateDatabaseManager openManager(Context context) {
        // Passing the application context means the manager never receives an activity, whatever
        // context the caller gave.
        return new SSLCertificateDatabaseManager(context.getApplicationContext(), SQLiteDatabaseManager.DATABASENAME_CERTIFICATE,
                null, SQLiteDatabaseManager.DATABASEVERSION_CERTIFICATE);
    }

    private static String getString(Cursor cursor, String columnName) {
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead of
        // returning -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }
}
