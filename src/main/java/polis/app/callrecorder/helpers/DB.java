/*
 * Stores call recordings in the SQLite table tbl_records inside the "callRecorder" database,
 * through SQLiteOpenHelper. Writers copy CallRecord getters into ContentValues. Readers run SELECT
 * * and map columns 0 to 6 back through the setters, so the column order in the CREATE statement
 * is a contract. The search-suggestion query renames columns to the names Android's search
 * framework expects. addRecord, deleteRecord and clean close the database they opened, while the
 * read and update methods do not.
 */
package polis.app.callrecorder.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Locale;

public class DB extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "callRecorder";
    // Records table name
    private static final String TABLE_RECORDS = "tbl_records";
    // Records table column names
    private static final String ID = "id";
    private static final String CONTACT_NAME = "contact_name";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String CALL_STATE = "call_state";
    private static final String CALL_TIME = "call_time";
    private static final String FILE_NAME = "file_name";
    private static final String LOCK = "isLocked";
    private static final String _ID = "_id";
    private static final String SUGGEST_COLUMN_TEXT_1 = "suggest_text_1";
    private static final String SUGGEST_COLUMN_TEXT_2 = "suggest_text_2";
    private static final String SUGGEST_COLUMN_INTENT_DATA = "suggest_intent_data";

    /**
     * The column order here fixes the cursor indices 0 to 6 that every reader uses; reordering or
     * inserting a column would shift them.
     */
    private static final String CREATE_TABLE_RECORDS = "CREATE TABLE tbl_records("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,"
            + "phone_number TEXT," + "call_state TEXT,"
            + "call_time NUMERIC,file_name TEXT," + "isLocked INTEGER);";

    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops and recreates the table, which deletes every stored record.
     */
    public void clean() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        db.execSQL(CREATE_TABLE_RECORDS);
        db.close();
    }

    private void update2(SQLiteDatabase db) {
        // TODO Update database from previous versions

    }

    /**
     * Called by the helper when the database file is first created. The DROP also lets onUpgrade
     * reuse this method to rebuild from scratch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create tables again
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        db.execSQL(CREATE_TABLE_RECORDS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only a move from version 1 to version 2 goes to update2. Any other version change
        // rebuilds the table, so every existing row is lost.
        if (newVersion == 2 && oldVersion == 1) {
            update2(db);
        } else {
            onCreate(db); // recreate database from scratch
        }

    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new record
    public void addRecord(CallRecord callRecord) {
        // The id is not written, so AUTOINCREMENT assigns it. The CallRecord passed in keeps its
        // old id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CONTACT_NAME, callRecord.getContactName()); // Contact Name
        values.put(PHONE_NUMBER, callRecord.getPhoneNumber()); // Phone Number
        values.put(CALL_STATE, callRecord.getCallState()); // call
        // state
        values.put(CALL_TIME, callRecord.getCallTime()); // get
        // call
        // Time
        values.put(FILE_NAME, callRecord.getFileName()); // file name record
        values.put(LOCK, callRecord.getLockStatus()); // get is locked
        // record

        // Inserting Row
        db.insert(TABLE_RECORDS, null, values);
        db.close(); // Closing database connection

    }

    // Deleting single record
    public void deleteRecord(CallRecord callRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by id only; if no row has this id, nothing is removed.
        db.delete(TABLE_RECORDS, ID + " = ?",
                new String[]{String.valueOf(callRecord.getID())});
        db.close();
    }

    // Getting All records
    public ArrayList<CallRecord> getAllRecords() {
        // Returns records newest first, ordered by call_time descending. An empty table gives an
        // empty list.
        ArrayList<CallRecord> recordList = new ArrayList<CallRecord>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECORDS + " ORDER BY " + CALL_TIME + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                CallRecord record = new CallRecord();
                // The id is read as text and parsed to an int.
                record.setID(Integer.parseInt(cursor.getString(0)));
                record.setName(cursor.getString(1));
                record.setPhoneNumber(cursor.getString(2));
                record.setCallState(cursor.getString(3));
                record.setCallTime(cursor.getLong(4));
                record.setFileName(cursor.getString(5));
                record.setLock(cursor.getInt(6));

                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return entries list
        return recordList;
    }

    // Filter records
    public ArrayList<CallRecord> getAllRecords(String query) {
        ArrayList<CallRecord> recordList = new ArrayList<CallRecord>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECORDS + " WHERE "
                + CONTACT_NAME + " LIKE ? OR " + PHONE_NUMBER + " LIKE ?";
        // Wraps the query for a substring match: "55" becomes "%55%", which matches a number like
        // "0555123". The query is bound as a parameter, so it is not parsed as SQL, but any % or _
        // typed in it still acts as a wildcard. There is no ORDER BY, so the row order is not
        // defined.
        String pattern = "%" + query + "%";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                CallRecord record = new CallRecord();
                record.setID(Integer.parseInt(cursor.getString(0)));
                record.setName(cursor.getString(1));
                record.setPhoneNumber(cursor.getString(2));
                record.setCallState(cursor.getString(3));
                record.setCallTime(cursor.getLong(4));
                record.setFileName(cursor.getString(5));
                record.setLock(cursor.getInt(6));

                recordList.add(record);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return entries list
        return recordList;
    }

    public Cursor getSearchSuggestions(Uri uri) {

        // The last URI path segment is the typed text, lower-cased with the default locale.
        String query = uri.getLastPathSegment().toLowerCase(Locale.getDefault());

        // Select All Query
        String selectQuery = "SELECT " + ID + " AS " + _ID + ","
                + CONTACT_NAME + " AS " + SUGGEST_COLUMN_TEXT_1 + ","
                + PHONE_NUMBER + " AS " + SUGGEST_COLUMN_TEXT_2 + ","
                + CONTACT_NAME + " AS " + SUGGEST_COLUMN_INTENT_DATA + " FROM "
                + TABLE_RECORDS + " WHERE " + SUGGEST_COLUMN_TEXT_1 + " LIKE ? OR "
                + SUGGEST_COLUMN_TEXT_2 + " LIKE ?";
        String pattern = "%" + query + "%";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{pattern, pattern});

        // The cursor is returned open, and the caller must close it.
        return cursor;
    }

    // Getting the most recent record
    public CallRecord getLastRecord() {
        // If the table is empty, this default object is returned as-is: id 0, with the strings,
        // call time and lock left null.
        CallRecord record = new CallRecord();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_RECORDS + " ORDER BY " + CALL_TIME + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // first row is the latest call
        if (cursor.moveToFirst()) {
            record.setID(Integer.parseInt(cursor.getString(0)));
            record.setName(cursor.getString(1));
            record.setPhoneNumber(cursor.getString(2));
            record.setCallState(cursor.getString(3));
            record.setCallTime(cursor.getLong(4));
            record.setFileName(cursor.getString(5));
            record.setLock(cursor.getInt(6));
        }

        cursor.close();
        // return record
        return record;
    }

    // Updating record
    public int updateRecord(CallRecord callRecord) {
        // Overwrites every stored column of the row whose id matches. It returns the number of
        // rows changed, which is 0 when no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CONTACT_NAME, callRecord.getContactName());
        values.put(PHONE_NUMBER, callRecord.getPhoneNumber()); // Phone
        // Number
        values.put(CALL_STATE, callRecord.getCallState());
        values.put(CALL_TIME, callRecord.getCallTime());
        values.put(FILE_NAME, callRecord.getFileName());
        values.put(LOCK, callRecord.getLockStatus());

        // updating row
        return db.update(TABLE_RECORDS, values, ID + " = ?",
                new String[]{String.valueOf(callRecord.getID())});
    }
}
