/*
 * Round-trip tests for three serializations: ParcelUtils strings and maps that contain nulls, an
 * Event carried as a Parcelable extra through an Intent written to a Parcel, and a CoreServiceTask
 * with a location converted to JSON and back. Each test reads values back in the order they were
 * written and compares them with the originals.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.dorvofen.core.internal.CoreServiceTask;
import com.dorvofen.core.internal.Event;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelAndJsonTest {

	@Test
	public void nullStringsAndMapValuesRoundTrip() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "1");
		// A null value inside the map must survive; the equality check at the read covers it.
		map.put("b", null);
		Parcel parcel = Parcel.obtain();
		ParcelUtils.writeString(parcel, null);
		ParcelUtils.writeString(parcel, "x");
		ParcelUtils.writeMap(parcel, map);
		// A null map is written last so the read can show it consumes exactly its share of the
		// parcel: the trailing 42 is read correctly only if it does.
		ParcelUtils.writeMap(parcel, null);
		parcel.writeInt(42);
		// Rewinds to the start, because writing leaves the position at the end.
		parcel.setDataPosition(0);

		assertNull(ParcelUtils.readString(parcel));
		assertEquals("x", ParcelUtils.readString(parcel));
		Map<String, String> read = new HashMap<String, String>();
		ParcelUtils.readMap(parcel, read);
		assertEquals(map, read);
		ParcelUtils.readMap(parcel, read);
		assertEquals(42, parcel.readInt());
		parcel.recycle();
	}

	@Test
	public void anEventRoundTripsThroughAnIntent() {
		Event event = new Event("http://host/analytics", "{\"action\":\"A\"}", "s1", Event.TYPE_USER_GENERATED);
		event.setDbId(7);
		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("event", event).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		// Sets the class loader for the extras so the unparcelled Intent can find the Event class
		// when getParcelableExtra recreates it.
		intent.setExtrasClassLoader(Event.class.getClassLoader());
		assertEquals(event, intent.getParcelableExtra("event"));
		parcel.recycle();
	}

	@Test
	public void aTaskRoundTripsThroughJson() {
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("k", "v");
		CoreServiceTask task = new CoreServiceTask(CoreServiceTask.ACTION_THREAD_LOCATION, "task-1", extras);
		// Latitude 48.5, longitude 2.25 and accuracy 12.5 are exact binary fractions, so the
		// read-back checks can use a delta of 0.
		Location location = new Location("gps");
		location.setLatitude(48.5);
		location.setLongitude(2.25);
		location.setAccuracy(12.5f);
		location.setTime(1000L);
		location.setBearing(90.0f);
		task.setLocation(location);
		task.setIsFetchingLocation(true);

		CoreServiceTask read = CoreServiceTask.getTaskFromJSON(task.getJSONFromTask());
		assertEquals(CoreServiceTask.ACTION_THREAD_LOCATION, read.getAction());
		assertEquals("task-1", read.getId());
		assertEquals(extras, read.getExtras());
		assertEquals(true, read.getIsFetchingLocation());
		assertEquals("gps", read.getLocation().getProvider());
		assertEquals(48.5, read.getLocation().getLatitude(), 0);
		assertEquals(2.25, read.getLocation().getLongitude(), 0);
		assertEquals(12.5f, read.getLocation().getAccuracy(), 0);
		assertEquals(1000L, read.getLocation().getTime());
		assertEquals(90.0f, read.getLocation().getBearing(), 0);
	}
}
