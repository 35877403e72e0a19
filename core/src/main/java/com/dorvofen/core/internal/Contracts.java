/*
 * Holds the table name, column names, column positions, schema and query text for the event table
 * that CoreProvider uses.
 */
package com.dorvofen.core.internal;

import android.provider.BaseColumns;

/**
 * Defines the contract of the PW Cache database.
 * 
 */
public final class Contracts {

	// To prevent someone from accidentally instantiating the contract class,
	// make the constructor private.
	private Contracts() {
	}

	/** Database strings for Event entry */
	public static abstract class EventEntry implements BaseColumns {
		static final String TABLE_NAME = "event";
		public static final String C_ENDPOINT = "endpoint";
		public static final String C_BODY = "body";
		public static final String C_EVENT_TYPE = "event_type";
		public static final String C_SESSION_ID = "session_id";

		/**
		 * Positions of each column in PROJECTION and in getSelectAllQueryBase, which list the
		 * columns in the same order, so cursors from either can be read by these indexes.
		 */
		static final int I_ID = 0;
		static final int I_ENDPOINT = 1;
		static final int I_BODY = 2;
		static final int I_EVENT_TYPE = 3;
		static final int I_SESSION_ID = 4;

		static final String[] PROJECTION = { _ID, C_ENDPOINT, C_BODY, C_EVENT_TYPE, C_SESSION_ID };
		static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY," + C_ENDPOINT + " TEXT," + C_BODY + " TEXT," + C_EVENT_TYPE + " INTEGER," + C_SESSION_ID + " TEXT" + ");";

		static String getSessionIdQuery() {
			// Gives the session id of the row with the lowest _ID, and no row when the table is
			// empty.
			return "SELECT " + C_SESSION_ID + " FROM " + TABLE_NAME + " ORDER BY " + _ID + " ASC LIMIT 1";
		}

		static String getSelectAllQueryBase() {
			return "SELECT " + _ID + "," + C_ENDPOINT + "," + C_BODY + "," + C_EVENT_TYPE + "," + C_SESSION_ID + " FROM " + TABLE_NAME;
		}

	}

}
