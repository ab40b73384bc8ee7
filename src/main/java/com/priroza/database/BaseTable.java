package com.priroza.database;

import android.content.Context;
import android.util.Log;

/**
 * Parent of the local tables: holds the shared database helper and a log helper.
 */
public abstract class BaseTable {
    protected MySQLiteOpenHelper dbHelper;

    public BaseTable(MySQLiteOpenHelper dbHelper, Context context) {
        this.dbHelper = dbHelper;
    }

    abstract String getTableName();

    protected void log(String str) {
        Log.d(getTableName(), str);
    }
}
