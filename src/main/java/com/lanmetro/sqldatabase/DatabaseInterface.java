/*
 * Two-step contract for carrying rows through a schema upgrade; a table class implements both
 * steps and the upgrade code calls them in order.
 */
package com.lanmetro.sqldatabase;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps a table's rows across a database version upgrade: beforeUpgradeVersion saves the rows
 * and drops the table, the table is created again, then afterUpgradeVersion puts the rows back.
 * Each row is a map from column name to value.
 */
public interface DatabaseInterface {
    boolean beforeUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> beforeUpdateDatas);

    boolean afterUpgradeVersion(SQLiteDatabase db, ArrayList<HashMap<String, Object>> data);
}
