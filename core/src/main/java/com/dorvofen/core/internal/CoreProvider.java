/*
 * Stores analytics events in a local SQLite table and implements the cache interface. Each public
 * operation takes mLock, opens the helper and a writable database, runs its query or write, and
 * closes both before returning, so no connection is kept between calls. Reads turn cursors into
 * Event lists through convertCursorToEventArrayList, and inserts write each new row id back onto
 * its Event. DatabaseHelper creates the table from Contracts; on any version change, up or down,
 * it drops the tables and recreates them, which discards cached events.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This class enables persistence for the component. It creates a local database
 * with methods to access the data.
 * 
 */
class CoreProvider implements AnalyticsCache {

	private final static String TAG = "CoreProvider";
	private final static String DATABASE_NAME = "dorvofen_core.db";
	/**
	 * Changing this triggers onUpgrade or onDowngrade, which drop every cached event rather than
	 * migrating it.
	 */
	private final static int DATABASE_VERSION = 4;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Guards mDbHelper and mDb; each open, query and close sequence runs under it, so one thread
	 * cannot close the database while another is using it.
	 */
	private final Object mLock = new Object();

	/**
	 * Opens the database connection. Once opened, all of the queries to the
	 * database will be valid.
	 * 
	 * @param context
	 */
	private void openDatabase(Context context) {
		// Both fields are null again after each call because closeDatabase resets them, so they
		// are rebuilt here every time.
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(context);
		}

		if (mDb == null) {
			mDb = mDbHelper.getWritableDatabase();
		}
	}

	private void closeDatabase() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}

		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}

	@Override
	public ArrayList<Event> getAllEvents(Context context) {
		synchronized (mLock) {
			openDatabase(context);

			Cursor c = mDb.query(Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION, null, null, null, null, null);
			ArrayList<Event> events = convertCursorToEventArrayList(c);
			// The cursor is fully read and closed before closeDatabase, because it reads from the
			// open connection.
			c.close();

			closeDatabase();

			return events;
		}
	}

	@Override
	public ArrayList<Event> getAllEventsByType(Context context, int eventType) {
		synchronized (mLock) {
			openDatabase(context);
			String where = Contracts.EventEntry.C_EVENT_TYPE + " LIKE ?";
			String[] whereArgs = new String[] { String.valueOf(eventType) };
			Cursor c = mDb.query(Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION,
			                     where, whereArgs, null, null,
			                     null);
			ArrayList<Event> events = convertCursorToEventArrayList(c);
			c.close();
			closeDatabase();
			return events;
		}
	}

	@Override
	public ArrayList<Event> getFirstNEvents(Context context, int size) {
		// Counts of zero or below return an empty list without touching the database; a negative
		// LIMIT would otherwise reach SQLite, which treats it as no limit and returns every row.
		if(size < 1){
			return new ArrayList<Event>();
		}
		synchronized (mLock) {
			openDatabase(context);
			String sql = Contracts.EventEntry.getSelectAllQueryBase() + " LIMIT " + size;
			Cursor c = mDb.rawQuery(sql, null);
			ArrayList<Event> events = convertCursorToEventArrayList(c);
			c.close();
			closeDatabase();
			return events;
		}
	}

	@Override
	public long getEventsSize(Context context) {
		long count = 0;
		synchronized (mLock) {
			openDatabase(context);
			String sql = "SELECT COUNT(*) FROM " + Contracts.EventEntry.TABLE_NAME;
			SQLiteStatement statement = mDb.compileStatement(sql);
			// COUNT(*) yields a single row and column, which is read directly as a long.
			count = statement.simpleQueryForLong();
			closeDatabase();
		}
		return count;
	}

	/**
	 * Walks the cursor from its first row and builds one Event per row; a null cursor gives null,
	 * and an empty cursor gives an empty list.
	 */
	public static ArrayList<Event> convertCursorToEventArrayList(Cursor c) {
		if (c == null) {
			return null;
		}

		ArrayList<Event> list = new ArrayList<Event>();

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Event e = new Event(c);
			list.add(e);
		}

		return list;
	}

	@Override
	public Event getEventByTaskId(Context context, long id) {
		synchronized (mLock) {
			openDatabase(context);

			String where = Contracts.EventEntry._ID + " LIKE ?";
			String[] whereArgs = new String[] { String.valueOf(id) };

			Cursor c = mDb.query(Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.PROJECTION, where, whereArgs, null, null, null);
			// No row with that id, e.g. one already sent and deleted, gives null.
			Event e = c.moveToFirst() ? new Event(c) : null;
			c.close();
			closeDatabase();
			return e;
		}
	}

	@Override
	public long insertEvent(Context context, Event event) {
		long id = -1;
		synchronized (mLock) {
			openDatabase(context);

			// insert returns -1 when the row cannot be written, and that value is stored on the
			// event as well.
			id = mDb.insert(Contracts.EventEntry.TABLE_NAME, null, event.toContentValues());
			event.setDbId(id);
			closeDatabase();
		}
		return id;
	}

	@Override
	public long[] insertEvents(Context context, ArrayList<Event> events) {
		if (events == null) {
			return new long[] {};
		}

		int size = events.size();
		if (size == 0) {
			return new long[] {};
		}

		// Slot i holds the row id for events.get(i), which is also set on that event.
		long[] insertedRowIds = new long[size];

		synchronized (mLock) {
			openDatabase(context);
			String insertQuery = createInsert(Contracts.EventEntry.TABLE_NAME, Contracts.EventEntry.C_ENDPOINT, Contracts.EventEntry.C_BODY, Contracts.EventEntry.C_EVENT_TYPE,
					Contracts.EventEntry.C_SESSION_ID);
			// One compiled statement is reused for every row, with its bindings cleared between
			// rows, and all rows are written inside a single transaction.
			SQLiteStatement statement = mDb.compileStatement(insertQuery);
			mDb.beginTransaction();
			try {
				Event e;
				for (int i = 0; i < size; i++) {
					e = events.get(i);
					statement.clearBindings();
					statement.bindString(1, e.getEndpoint());
					statement.bindString(2, e.getBody());
					statement.bindLong(3, e.getEventType());
					statement.bindString(4, e.getSessionId());
					insertedRowIds[i] = statement.executeInsert();
					e.setDbId(insertedRowIds[i]);
				}

				// Without this call endTransaction rolls back, so an exception on any row undoes
				// every insert in the batch.
				mDb.setTransactionSuccessful();
			}
			finally {
				mDb.endTransaction();
			}
			closeDatabase();
		}

		return insertedRowIds;
	}

	@Override
	public int deleteEventByIds(Context context, Long[] ids) {
		int rows = 0;
		synchronized (mLock) {
			openDatabase(context);
			// The ids are joined as literal text; for example, {3, 7} becomes "_id IN (3, 7)".
			String where = Contracts.EventEntry._ID + " IN (" + TextUtils.join(", ", ids) + ")";
			rows = mDb.delete(Contracts.EventEntry.TABLE_NAME, where, null);
			closeDatabase();
		}
		return rows;
	}

	@Override
	public int deleteAll(Context context) {
		int rows = 0;
		synchronized (mLock) {
			openDatabase(context);
			// A null where clause deletes every row, and delete reports how many rows were
			// removed.
			rows = mDb.delete(Contracts.EventEntry.TABLE_NAME, null, null);
			closeDatabase();
		}
		return rows;
	}

	/**
	 * The helper class returns an instance of the database to open or closed.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(Contracts.EventEntry.SQL_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the current table and two other table names before recreating, so any version
			// change starts from an empty event table.
			db.execSQL("DROP TABLE IF EXISTS analytics");
			db.execSQL("DROP TABLE IF EXISTS core_service_task");
			db.execSQL("DROP TABLE IF EXISTS event");

			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Downgrades reuse the upgrade path instead of the default behaviour, which throws.
			onUpgrade(db, oldVersion, newVersion);
		}
	}

	/**
	 * Builds a parameterized INSERT with one placeholder per column and trims the trailing " ,"
	 * from each list; for example, ("event", "endpoint", "body") gives "INSERT INTO event
	 * (endpoint ,body) VALUES(  ? , ?)". A null table name, null columns or no columns throw
	 * IllegalArgumentException.
	 */
	public static String createInsert(String tableName, String... columnNames) {
		if (tableName == null || columnNames == null || columnNames.length == 0) {
			throw new IllegalArgumentException();
		}
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO ").append(tableName).append(" (");
		for (String column : columnNames) {
			s.append(column).append(" ,");
		}
		int length = s.length();
		s.delete(length - 2, length); // delete last comma
		s.append(") VALUES( ");
		for (int i = 0; i < columnNames.length; i++) {
			s.append(" ? ,");
		}
		length = s.length();
		s.delete(length - 2, length); // delete last comma
		s.append(")");
		return s.toString();
	}

}
