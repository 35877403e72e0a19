package com.dorvofen.core;

import android.os.Parcel;

import java.util.Map;

/**
 * This utility class provides methods for handling several null issues involving parcelables.
 * If writing a class that implements parcelable, any null members of type String or
 * Map<String,String> will cause an exception when unparcelling the parcelable.  This utility class
 * contains several utiltiy methods that make it simple to write a parcelable that is null safe.
 *
 */
public class ParcelUtils
{
	/**
	 * Writes a string to the given Parcel.  The utility methods will write a byte indicating if
	 * or not the string actually contains a non-null value.  If the string is non-null, then a call
	 * is made to {@link Parcel#writeString(String)}.
	 *
	 * This method should be used in conjuction with readString(Parcel)
	 *
	 * @param dest - the Parcel to write to
	 * @param string - the String to write
	 */
	public static void writeString(Parcel dest, String string)
	{
		assert dest != null;

		boolean exists = string != null;
		// The flag byte comes before the value so readString can tell null from a present string.
		// 1 means present and 0 means null.
		dest.writeByte((byte)(exists ? 1 : 0));
		if (exists)
		{
			dest.writeString(string);
		}
	}

	/**
	 * Reads a string from a Parcel.  The utility methods will first read in a byte indicating if
	 * or not the string actually contains a non-null value.  If the string is non-null (according
	 * to the byte flag), then a call is made to {@link Parcel#readString()}.
	 *
	 * This method should be used in conjuction with writeString(Parcel, String)
	 *
	 * @param source - the Parcel to read the string from
	 * @return the String that actually written for this record, or null if no string exists for this record
	 */
	public static String readString(Parcel source)
	{
		assert source != null;

		String ret = null;
		// Any byte other than 1 reads as absent, and then no string is read after it.
		boolean exists = source.readByte() == 1;
		if (exists)
		{
			ret = source.readString();
		}
		return ret;
	}

	/**
	 * Writes a Map<String,String> to the given Parcel.  The method will write the size of the
	 * map (0 if map is null), then each key, then each value using {@link #writeString(Parcel, String)}.
	 * Keys must not be null; values may be null.
	 *
	 * This method should be used in conjuction with readMap(Parcel,Map)
	 * @param dest - the Parcel to write to
	 * @param map - the Map<String,String> to write
	 */
	public static void writeMap(Parcel dest, Map<String, String> map)
	{
		assert dest != null;
		//Write out the map to the parcel
		if (map == null)
		{
			dest.writeInt(0);
		}
		else
		{
			// The count comes first, and readMap loops exactly this many key/value pairs. A null
			// map and an empty map both write 0.
			dest.writeInt(map.size());

			for(String key : map.keySet())
			{
				assert key != null;
				// Keys are written without a flag byte and values with one. readMap reads in the
				// same order, so changing either side shifts every later read in the parcel.
				dest.writeString(key);
				//Write to string to support nullable Strings.  set contract does not allow null keys
				writeString(dest, map.get(key));
			}
		}
	}

	/**
	 * Reads a Map<String,String> from a Parcel.  The method will read in the size of the
	 * map (0 if map is null), then each key, then each value using {@link #readString(Parcel)}.
	 *
	 * This method should be used in conjuction with writeMap(Parcel,Map)
	 * @param source - the Parcel to read from
	 * @param destMap - the map that will be used to store the values read
	 */
	public static void readMap(Parcel source, Map<String, String> destMap)
	{
		assert source != null;
		assert destMap != null;


		int size = source.readInt();
		// Pairs are added to destMap without clearing it first. A duplicate key overwrites the
		// entry already there.
		if (size == 0) return;
		for (int i = 0; i < size; i++)
		{
			destMap.put(source.readString(), readString(source));
		}
	}
}
