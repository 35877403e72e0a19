package com.dorvofen.core.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Object for an event.
 * <p>The class implements Parcelable, so it may be
 * used as extras in a Bundle or Intent.
 * 
 * 
 */
public class Event implements Parcelable {

	// instance vars
	/**
	 * _id stays -1 until a row id is known. It is set from a cursor, a parcel or setDbId, and
	 * toContentValues leaves it out.
	 */
	private long _id;
	private String mEndpoint;
	private String mBody;
	private String mSessionId;
	protected int mEventType;
	
	public final static int TYPE_INTERNAL = 0;
	public final static int TYPE_USER_GENERATED = 1;
	
	/**
	 * <p>Constructor for a new event</p>
	 * 
	 * @param endpoint
	 * @param body
	 * @param sessionId
	 * 
	 */
	public Event(String endpoint, String body, String sessionId) {
		this();
		
		if(endpoint == null) {
			throw new IllegalArgumentException("Endpoint cannot be null");
		}
		
		if(body == null) {
			throw new IllegalArgumentException("Body cannot be null");
		}
		
		if(sessionId == null) {
			throw new IllegalArgumentException("Session id cannot be null");
		}
		
		mEndpoint = endpoint;
		mBody = body;
		mSessionId = sessionId;
	}
	
	public Event(String endpoint, String body, String sessionId, int eventType) {
		this(endpoint, body, sessionId);
		
		// Any other type value is ignored, and the event stays TYPE_INTERNAL.
		if(eventType == TYPE_INTERNAL || eventType == TYPE_USER_GENERATED) {
			mEventType = eventType;
		}
	}
	
	/**
	 * <p>Empty default constructor</p>
	 * 
	 */
	private Event() {
		_id = -1L;
		mEventType = TYPE_INTERNAL;
	}
	
	/**
	 * <p>Constructor used to convert cursors to event objects.
	 * This is the preferred method of converting cursor data to
	 * <code>Event</code> objects.
	 * 
	 * @param c
	 */
	protected Event(Cursor c) {
		this();
		
		// The cursor must use the column order of Contracts.EventEntry.PROJECTION.
		_id = c.getLong(Contracts.EventEntry.I_ID);
		mEndpoint = c.getString(Contracts.EventEntry.I_ENDPOINT);
		mBody = c.getString(Contracts.EventEntry.I_BODY);
		mSessionId = c.getString(Contracts.EventEntry.I_SESSION_ID);
		mEventType = c.getInt(Contracts.EventEntry.I_EVENT_TYPE);
	}
	
	Event(Parcel parcel) {
		// Read order must match writeToParcel exactly: one long, three strings, one int.
		_id = parcel.readLong();
		mEndpoint = parcel.readString();
		mBody = parcel.readString();
		mSessionId = parcel.readString();
		mEventType = parcel.readInt();
	}
	
	/**
	 * <p>Set database id</p>
	 * 
	 * @param id
	 */
	public void setDbId(long id) {
		_id = id;
	}
	
	public long getId() {
		return _id;
	}
	
	public String getSessionId() {
		return mSessionId;
	}
	
	public String getEndpoint() {
		return mEndpoint;
	}
	
	public void setEndpoint(String endpoint) {
		mEndpoint = endpoint;
	}
	
	public String getBody() {
		return mBody;
	}
	
	public void setBody(String body) {
		mBody = body;
	}
	
	public int getEventType() {
		return mEventType;
	}

	/**
	 * <p>Returns a {@link ContentValues} object of the fields to be inserted
	 * in the database. Only the body, endpoint, event type and session id
	 * are inserted; the row id is left out.
	 * 
	 * @return {@link ContentValues} containing body, endpoint, event type and session id
	 */
	public final ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(Contracts.EventEntry.C_BODY, mBody);
		values.put(Contracts.EventEntry.C_ENDPOINT, mEndpoint);
		values.put(Contracts.EventEntry.C_EVENT_TYPE, mEventType);
		values.put(Contracts.EventEntry.C_SESSION_ID, mSessionId);
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * <p/>
	 * The Parcelable interface must also have a static field called CREATOR,
	 * which is an object implementing the Parcelable.Creator interface. Used to
	 * un-marshal or de-serialize object from Parcel.
	 * </p>
	 */

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel source) {
			return new Event(source);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Write order must match Event(Parcel).
		dest.writeLong(_id);
		dest.writeString(mEndpoint);
		dest.writeString(mBody);
		dest.writeString(mSessionId);
		dest.writeInt(mEventType);
	}

	@Override
	public String toString() {
		return "Event [_id=" + _id + ", mEndpoint=" + mEndpoint + ", mBody="
				+ mBody + ", mSessionId=" + mSessionId + ", mEventType=" + mEventType + "]";
	}
	
	/**
	 * Gets the action in the body of this event, or the whole body
	 * if it can't be parsed.
	 */
	public String getAction( ){
		try
        {
			JSONObject obj = new JSONObject( mBody );
			// getString throws JSONException when "action" is missing, so that case also falls
			// back to the whole body.
			return obj.getString( "action" );
        }
        catch (JSONException e)
        {
            //ignore
        }
		return mBody;
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int. An _id of -1 contributes 0, because 0xFFFFFFFFFFFFFFFF
		// ^ 0x00000000FFFFFFFF = 0xFFFFFFFF00000000, whose low 32 bits are 0.
		result = prime * result + (int) (_id ^ (_id >>> 32));
		result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
		result = prime * result
				+ ((mEndpoint == null) ? 0 : mEndpoint.hashCode());
		result = prime * result + mEventType;
		result = prime * result
				+ ((mSessionId == null) ? 0 : mSessionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Event other = (Event) obj;
		// The id takes part in equality, so two events with equal fields but different ids are
		// different. CoreService's pending-list lookups use this equality.
		if (_id != other._id)
			return false;
		if (mBody == null) {
			if (other.mBody != null)
				return false;
		} else if (!mBody.equals(other.mBody))
			return false;
		if (mEndpoint == null) {
			if (other.mEndpoint != null)
				return false;
		} else if (!mEndpoint.equals(other.mEndpoint))
			return false;
		if (mEventType != other.mEventType)
			return false;
		if (mSessionId == null) {
			if (other.mSessionId != null)
				return false;
		} else if (!mSessionId.equals(other.mSessionId))
			return false;
		return true;
	}
	
	
	
}
