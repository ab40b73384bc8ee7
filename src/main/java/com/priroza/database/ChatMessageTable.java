/*
 * Stores chat messages in a local SQLite table and answers the queries a conversation view and the
 * recent-chat lists need. Every method works through the inherited dbHelper and opens a readable
 * or writable database on each call. Writes run inside a transaction that is marked successful
 * only when no exception is thrown, so a failing statement is logged and rolled back. Rows are
 * matched by message id, by send_time for send confirmations, or by the login_user_id/user_id pair
 * for conversations. Read paths build UserMessage objects through loadDataToList, and is_read
 * values 1 and 2 separate the two recent-chat lists.
 */
package com.priroza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

public class ChatMessageTable extends BaseTable {

    public static final String USER_CONVERSATION_TABLE = "UserChatConversationsTable";
    public static final String ID = "id";
    public static final String FROM_ID = "from_id";
    public static final String TO_ID = "to_id";
    public static final String CONTENT = "content";
    public static final String IMAGE_SERVER_PATH = "image_server_path";
    public static final String IMAGE_LOCAL_PATH = "image_local_path";
    public static final String TYPE_ID = "type_id";
    public static final String STATE_ID = "state_id";
    public static final String SEND_TIME = "send_time";
    public static final String CREATE_TIME = "create_time";
    public static final String SESSION_ID = "session_id";
    public static final String FROM_NAME = "from_name";
    public static final String TO_NAME = "to_name";
    public static final String IS_READ = "is_read";
    public static final String USER_ID = "user_id";
    public static final String LOGIN_USER_ID = "login_user_id";
    public static final String MESSAGE_COUNT = "messageCount";

    /**
     * BaseColumns._ID is the local row key that SQLite assigns. The message id column is a
     * separate INTEGER with no uniqueness constraint, so the lookup in saveMessages is what keeps
     * an id from being inserted twice.
     */
    public static final String CREATE_CHAT_MESSAGE_TABLE = "CREATE TABLE " + USER_CONVERSATION_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY," + ID + " INTEGER, " + FROM_ID
            + " INTEGER, " + TO_ID + " INTEGER, " + CONTENT + " TEXT, " + IMAGE_SERVER_PATH + " TEXT, " + IMAGE_LOCAL_PATH + " TEXT, " + TYPE_ID
            + " INTEGER, " + STATE_ID + " INTEGER," + SEND_TIME + " TEXT," + CREATE_TIME + " TEXT," + SESSION_ID + " TEXT," +
            FROM_NAME + " TEXT," + TO_NAME + " TEXT," + IS_READ + " INTEGER" + "," + USER_ID + " INTEGER," + LOGIN_USER_ID + " INTEGER" + ");";

    public ChatMessageTable(MySQLiteOpenHelper dbHelper, Context context) {
        super(dbHelper, context);
    }

    @Override
    String getTableName() {
        return USER_CONVERSATION_TABLE;
    }

    /**
     * Returns how many rows carry the given message id. saveMessages treats 0 as a new message and
     * any other count as already stored. The sort order has no effect on the count.
     */
    public long findMessagesById(int id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long numRows = 0;
        String selection = ID + "= '" + id + "'";
        String[] selectionArgs = null;
        String[] columns = null;
        String groupBy = null;
        String sortOrder = CREATE_TIME + " ASC";

        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, groupBy, groupBy, sortOrder);
        log(" query(): cursor closing");
        numRows = cursor.getCount();
        cursor.close();
        return numRows;
    }

    /**
     * Upserts by message id. The lookup runs before the transaction opens, then the method either
     * inserts all columns or takes the update branch below. It returns the new row id from insert
     * (or -1 if insert fails without throwing), the number of updated rows from update, or 0 if an
     * exception was caught. For example, saving id 42 twice returns a row id the first time and 1
     * the second time, when a single row holds 42.
     */
    public long saveMessages(UserMessage item) {
        long storedRowCount = findMessagesById(item.id);
        // Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(ID, item.id);
        values.put(FROM_ID, item.from_id);
        values.put(TO_ID, item.to_id);
        values.put(CONTENT, item.content);
        values.put(IMAGE_SERVER_PATH, item.image_server_file);
        values.put(IMAGE_LOCAL_PATH, item.image_local_file);
        values.put(TYPE_ID, item.type_id);
        values.put(STATE_ID, item.state_id);
        values.put(SEND_TIME, item.send_time);
        values.put(CREATE_TIME, item.create_time);
        values.put(SESSION_ID, item.session_id);
        values.put(FROM_NAME, item.from_name);
        values.put(TO_NAME, item.to_name);
        values.put(LOGIN_USER_ID, item.login_user_id);
        values.put(USER_ID, item.user_id);
        values.put(IS_READ, item.is_read);
        // Performing database sql operations
        long result = 0;
        db.beginTransaction();
        try {
            if (storedRowCount == 0) {
                result = db.insert(getTableName(), null, values);
            } else {
                // Existing message: only the read state is refreshed
                String whereClause = ID + "= '" + item.id + "'";
                ContentValues values_read = new ContentValues();
                values_read.put(IS_READ, item.is_read);

                result = db.update(getTableName(), values_read, whereClause, null);
            }
            // Reached only when the statement did not throw; otherwise endTransaction rolls the
            // change back.
            db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
            Log.e("Error in transaction", e.toString());
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
        }
        log(" savePendingData() Data Saved : " + item.id);
        return result;
    }

    /**
     * Counts the given user's rows whose is_read is 1. The user id is bound as a selection
     * argument, while the is_read literal is written into the clause.
     */
    public int getUnreadMessage(String userID) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int unreadCount = 0;
        String selection = USER_ID + "= ? AND " + IS_READ + " = " + "'1'";
        String[] columns = null;
        String[] selectionArgs = {String.valueOf(userID)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        Cursor cursor = db.query(getTableName(), columns, selection, selectionArgs, groupBy, having, sortOrder);
        log("getAlllist() cursor : " + cursor.getCount());
        unreadCount = cursor.getCount();
        cursor.close();
        return unreadCount;
    }

    /**
     * Writes is_read 2 to the rows matched by the user_id argument. That value is what
     * getRecentChatsLatest selects, while getUnreadMessage and getRecentChats look for 1.
     */
    public void updateReadState(String user_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        String whereClause = USER_ID + "= ?";
        String[] whereArgs = {String.valueOf(user_id) + " "};
        ContentValues values = new ContentValues();
        try {
            values.put(IS_READ, 2);
            db.update(getTableName(), values, whereClause, whereArgs);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a local image path on every row whose id equals messageId. If no row matches, nothing
     * changes and no error is raised.
     */
    public void updateImageLocalPath(String imageLocalPath, int messageId) {

        String whereClause = ID + " = " + messageId;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(IMAGE_LOCAL_PATH, imageLocalPath);
        long updatedRows = 0;
        db.beginTransaction();
        try {
            updatedRows = db.update(getTableName(), values, whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
        }
        log(" savePendingData() Data Saved : " + messageId);
    }

    /**
     * Rows are found by send_time instead of id, so the id column itself can be replaced by
     * item.id, together with type, state, create_time and session_id. Every row that shares that
     * send_time is updated.
     */
    public void updateSendConfirmation(UserMessage item) {
        String whereClause = SEND_TIME + " = ?";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ID, item.id);
        values.put(TYPE_ID, item.type_id);
        values.put(STATE_ID, item.state_id);
        values.put(CREATE_TIME, item.create_time);
        values.put(SESSION_ID, item.session_id);
        long updatedRows = 0;
        db.beginTransaction();
        try {
            updatedRows = db.update(getTableName(), values, whereClause, new String[]{item.send_time});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("Error in transaction", e.toString());
        } finally {
            db.endTransaction();
        }
        log(" savePendingData() Data Saved : " + item.id);
    }

    /**
     * Loads both directions of a conversation: rows stored under (login_user_id, user_id) and rows
     * stored under the swapped pair. For example, with 5 and 9 it matches login 5/user 9 and login
     * 9/user 5, ordered oldest create_time first.
     */
    public ArrayList<UserMessage> getMessagesByUserId(int login_user_id, int user_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "(" + LOGIN_USER_ID + "= '" + login_user_id + "'" + " AND " + USER_ID + " = " + "'" + user_id + "')" + " OR " +
                "(" + LOGIN_USER_ID + "= '" + user_id + "'" + " AND " + USER_ID + " = " + "'" + login_user_id + "')";
        String[] columns = null;
        String groupBy = null;
        String having = null;
        String sortOrder = CREATE_TIME + " ASC";

        Cursor cursor = db.query(getTableName(), columns, selection, columns, groupBy, having, sortOrder);
        ArrayList<UserMessage> messages = loadDataToList(cursor);
        log(" query(): cursor closing");
        cursor.close();
        return messages;
    }

    /**
     * Returns one row per user_id among this login user's rows with is_read 1, with MESSAGE_COUNT
     * holding the number of rows in that group. The other columns come from a row SQLite picks
     * within the group, and groups are ordered by that row's create_time, newest first. A closed
     * database yields an empty list.
     */
    public ArrayList<UserMessage> getRecentChats(int login_user_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!db.isOpen())
            return loadDataToList(null);
        // Query the database
        String whereClause = IS_READ + "= '1' AND " + LOGIN_USER_ID + "= '" + login_user_id + "'";
        String rawQuery = "SELECT *, COUNT(*) as " + MESSAGE_COUNT + " from " + getTableName() + " WHERE " + whereClause + " GROUP BY " + USER_ID + " ORDER BY  " +
                " " + CREATE_TIME + " DESC";
        Cursor cursor = db.rawQuery(rawQuery, null);
        log("getAlllist() cursor : " + cursor.getCount());
        ArrayList<UserMessage> messages = loadDataToList(cursor);
        log(" query(): cursor closing");
        cursor.close();
        return messages;
    }

    /**
     * Uses the same grouping as getRecentChats, but over rows whose is_read is 2, the value that
     * updateReadState writes.
     */
    public ArrayList<UserMessage> getRecentChatsLatest(int login_user_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (!db.isOpen())
            return loadDataToList(null);
        // Query the database
        String whereClause = IS_READ + "= '2' AND " + LOGIN_USER_ID + "= '" + login_user_id + "'";
        String rawQuery = "SELECT *, COUNT(*) as " + MESSAGE_COUNT + " from " + getTableName() + " WHERE " + whereClause + " GROUP BY " + USER_ID + " ORDER BY  " +
                " " + CREATE_TIME + " DESC";
        Cursor cursor = db.rawQuery(rawQuery, null);
        log("getAlllist() cursor : " + cursor.getCount());
        ArrayList<UserMessage> messages = loadDataToList(cursor);
        log(" query(): cursor closing");
        cursor.close();
        return messages;
    }

    /**
     * Maps each cursor row to a UserMessage, and a null cursor gives an empty list. login_user_id
     * is not read back from the row, so it keeps the value the Parcel constructor set.
     */
    private ArrayList<UserMessage> loadDataToList(Cursor cursor) {

        ArrayList<UserMessage> messages = new ArrayList<UserMessage>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (cursor != null) {
            log(" getSingleTypeList() cursor size =" + cursor.getCount());

            // Rows are walked by count rather than by the result of moveToNext, so on an empty
            // cursor the loop body never runs.
            cursor.moveToFirst();
            for (int entryCount = 0; entryCount < cursor.getCount(); entryCount++) {
                // UserMessage has only a Parcel constructor, so a freshly obtained Parcel is
                // passed in. The cursor values assigned below then overwrite the fields it set.
                UserMessage item = new UserMessage(Parcel.obtain());
                item.id = cursor.getInt(cursor.getColumnIndex(ID));
                item.from_id = cursor.getInt(cursor.getColumnIndex(FROM_ID));
                item.to_id = cursor.getInt(cursor.getColumnIndex(TO_ID));
                item.content = cursor.getString(cursor.getColumnIndex(CONTENT));
                item.image_server_file = cursor.getString(cursor.getColumnIndex(IMAGE_SERVER_PATH));
                item.image_local_file = cursor.getString(cursor.getColumnIndex(IMAGE_LOCAL_PATH));
                item.type_id = cursor.getInt(cursor.getColumnIndex(TYPE_ID));
                item.state_id = cursor.getInt(cursor.getColumnIndex(STATE_ID));
                item.send_time = cursor.getString(cursor.getColumnIndex(SEND_TIME));
                item.create_time = cursor.getString(cursor.getColumnIndex(CREATE_TIME));
                item.session_id = cursor.getString(cursor.getColumnIndex(SESSION_ID));
                item.from_name = cursor.getString(cursor.getColumnIndex(FROM_NAME));
                item.to_name = cursor.getString(cursor.getColumnIndex(TO_NAME));
                item.user_id = cursor.getInt(cursor.getColumnIndex(USER_ID));
                item.is_read = cursor.getInt(cursor.getColumnIndex(IS_READ));
                // The message count column only exists in the grouped recent-chat queries
                try {
                    item.count = cursor.getInt(cursor.getColumnIndex(MESSAGE_COUNT));
                } catch (Exception e) {

                }
                messages.add(item);
                cursor.moveToNext();
            }

            log(" getSingleTypeList query(): cursor closing");
            cursor.close();
        }
        return messages;
    }

    /**
     * Deletes the rows matched for the given user inside a transaction. An exception is printed
     * and the delete is rolled back.
     */
    public void deleteUserChat(int user_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = USER_ID + "=" + "'" + user_id + " '";
            db.delete(getTableName(), whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row but keeps the table, outside any explicit transaction.
     */
    public void clear() {
        dbHelper.getReadableDatabase().delete(USER_CONVERSATION_TABLE, null, null);
    }

}
