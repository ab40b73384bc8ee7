/*
 * Opens the app's one SQLite database file and creates the chat message table on first use.
 * Raising DATABASE_VERSION makes onUpgrade drop and recreate that table, which discards all stored
 * messages.
 */
package com.priroza.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "curhats_db.sqlite";
    private static final int DATABASE_VERSION = 1;
    public Context mContext;

    public MySQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ChatMessageTable.CREATE_CHAT_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before creating keeps the schema in step with CREATE_CHAT_MESSAGE_TABLE,
        // whatever oldVersion is.
        db.execSQL("DROP TABLE IF EXISTS " + ChatMessageTable.USER_CONVERSATION_TABLE);
        onCreate(db);
    }
}
