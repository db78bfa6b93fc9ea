/*
 * Stores one row for each recording in a single SQLite table, tbl_records, with columns that
 * mirror CallRecord. Each method opens the database itself, and most close it afterwards, so each
 * helper instance is created, used and closed by its caller. getAllRecords reads the columns by
 * position, so it depends on the column order set in onCreate.
 */
package polis.app.callrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "callRecorder";
	private static final String TABLE_RECORDS = "tbl_records";
	private static final String ID = "id";
	private static final String CONTACT_NAME = "contact_name";
	private static final String PHONE_NUMBER = "phone_number";
	private static final String CALL_STATE = "call_state";
	private static final String CALL_TIME = "call_time";
	private static final String FILE_NAME = "file_name";
	private static final String LOCK = "isLocked";
	/**
	 * Raising this makes onUpgrade drop the table, which loses every existing row.
	 */
	private static final int DATABASE_VERSION = 1;

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getAllRecords reads by index, so the order here (id 0, name 1, number 2, state 3, time
		// 4, file 5, lock 6) must stay in step with it.
		String CREATE_RECORD_TABLE = "CREATE TABLE " + TABLE_RECORDS + "("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CONTACT_NAME
				+ " TEXT," + PHONE_NUMBER + " TEXT," + CALL_STATE + " TEXT,"
				+ CALL_TIME + " NUMERIC," + FILE_NAME + " TEXT," + LOCK
				+ " INTEGER" + ");";
		db.execSQL(CREATE_RECORD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
		onCreate(db);
	}

	/**
	 * Drops and recreates tbl_records whatever tableName holds, so all rows go and AUTOINCREMENT
	 * IDs start over; the audio files themselves are untouched.
	 */
	public void DropTable(String tableName) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
		onCreate(db);
	}

	/**
	 * Any ID on the record is ignored; SQLite assigns a new one, which the caller only sees after
	 * getAllRecords.
	 */
	void addRecord(CallRecord callRecord) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CONTACT_NAME, callRecord.getContactName());
		values.put(PHONE_NUMBER, callRecord.getPhoneNumber());
		values.put(CALL_STATE, callRecord.getCallState());
		values.put(CALL_TIME, callRecord.getCallTime());
		values.put(FILE_NAME, callRecord.getFileName());
		values.put(LOCK, callRecord.getLockStatus());

		db.insert(TABLE_RECORDS, null, values);
		db.close();
	}

	/**
	 * Deletes by ID, so the record must come from getAllRecords; a record that matches no row
	 * deletes nothing.
	 */
	public void deleteRecord(CallRecord callRecord) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_RECORDS, ID + " = ?",
				new String[] { String.valueOf(callRecord.getID()) });
		db.close();
	}

	/**
	 * Returns the rows newest first by call_time, or an empty list when the table is empty; the ID
	 * is stored as an INTEGER column and parsed back from its string form.
	 */
	public ArrayList<CallRecord> getAllRecords() {
		ArrayList<CallRecord> recordList = new ArrayList<CallRecord>();
		String selectQuery = "SELECT  * FROM " + TABLE_RECORDS + " ORDER BY "
				+ CALL_TIME + " DESC";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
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
		return recordList;
	}

	/**
	 * Overwrites every column of the row with the record's ID and returns the number of rows
	 * changed, which is 0 when that ID is absent.
	 */
	public int updateRecord(CallRecord callRecord) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(CONTACT_NAME, callRecord.getContactName());
		values.put(PHONE_NUMBER, callRecord.getPhoneNumber());
		values.put(CALL_STATE, callRecord.getCallState());
		values.put(CALL_TIME, callRecord.getCallTime());
		values.put(FILE_NAME, callRecord.getFileName());
		values.put(LOCK, callRecord.getLockStatus());

		return db.update(TABLE_RECORDS, values, ID + " = ?",
				new String[] { String.valueOf(callRecord.getID()) });
	}

}
