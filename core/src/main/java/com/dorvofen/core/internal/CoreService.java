package com.dorvofen.core.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dorvofen.core.Config;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>Service to provide persistent storage and processing.</p>
 * 
 *
 */
public class CoreService extends Service {

	/**
	 * Counters and flags are static, so they outlive one service instance. onCreate resets them,
	 * and the static getters read them from outside.
	 */
	private static final String TAG = "CoreService";

	public static final String ARG_EVENT = "event";
	public static final String ARG_EVENTS = "events";
	public static final String ARG_FLUSH_EVENTS = "flush_events";

	public static final String ARG_CORE_RUNNABLE = "core_runnable";
	public static final String ARG_RUN_CLASS = "run_class";
	public static final String ARG_RUN_CLASS_ARGS = "run_class_args";

	private static boolean mIsRunning;

	private static int mExecutionCount = 0;

	private static int mSuccesfullySentCount = 0;
	private static int mFailedSentCount = 0;

	private ArrayList<Event> mPendingEvents;

	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PwLog.p(TAG, "in onCreate");
		mPendingEvents = new ArrayList<Event>();
		// Seeds the running row count from the cache once. Later inserts and deletes adjust it
		// instead of querying the cache again.
		mLastKnownSize = (int) CoreFactory.getAnalyticsCache().getEventsSize(
				getApplicationContext());
		mHandler = new Handler();
		mExecutionCount = 0;
		mSuccesfullySentCount = 0;
		mFailedSentCount = 0;
		mIsRunning = true;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		onStartCommand(intent);
		// START_STICKY lets the system restart the service with a null intent, which the overload
		// below ignores.
		return Service.START_STICKY;
	}

	/**
	 * <p>Starts and executes passed in intent</p>
	 * 
	 */
	private synchronized void onStartCommand(final Intent intent) {
		if (intent == null) {
			return;
		}

		// Each accepted intent raises the count here, and its worker thread lowers it through
		// stop(). The service therefore only schedules its stop once every worker has finished.
		mExecutionCount++;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Runnable runnable = null;
				
				// Only the first matching extra is acted on, in this order: single event, event
				// list, flush flag, parcelled runnable, runnable class.
				if(intent.hasExtra(ARG_EVENT)) {
					PwLog.p(TAG, "prepping single event");
					runnable = new RunnableSendSingleAnalyticEvent(intent.<Event>getParcelableExtra(ARG_EVENT));
				}
				else if(intent.hasExtra(ARG_EVENTS)) {
					PwLog.p(TAG, "prepping multiple events");
				
					ArrayList<Event> events = intent.<Event>getParcelableArrayListExtra(ARG_EVENTS);
					
					runnable = new RunnableSendMultipleAnalyticEvents(events);
				}
				else if(intent.getBooleanExtra(ARG_FLUSH_EVENTS, false)) {
					PwLog.p(TAG, "prepping flush");
					runnable = new RunnableFlushAnalyticEvents();
				}
				else if(intent.hasExtra(ARG_CORE_RUNNABLE)) {
					PwLog.p(TAG, "prepping core runnable");
					runnable = (CoreRunnable) intent.getParcelableExtra(ARG_CORE_RUNNABLE);
				}
				else if(intent.hasExtra(ARG_RUN_CLASS)) {
					PwLog.p(TAG, "looking for runnable");
					// The class must implement Runnable and have a public constructor taking
					// (Context, Bundle) or (Context).
					Class<? extends Runnable> cls = (Class<? extends Runnable>) intent.getSerializableExtra(ARG_RUN_CLASS);
					
					try {
						
						// When args are present, the (Context, Bundle) constructor is tried first.
						// Any failure leaves runnable null, so the (Context) constructor is tried
						// next.
						if(intent.hasExtra(ARG_RUN_CLASS_ARGS)) {
							try {
								PwLog.p(TAG, "-looking for runnable with args");
								
								Bundle args = intent.getBundleExtra(ARG_RUN_CLASS_ARGS);
								Utils.logBundle(TAG, args);
								Constructor<? extends Runnable> c =  cls.getConstructor(Context.class, Bundle.class);
								
								runnable = c.newInstance(CoreService.this.getApplicationContext(), args);
							}
							catch (Exception e) {
								PwLog.p(TAG, "-couldn't find runnable with args");
							}
						}
						
						if(runnable == null) {
							PwLog.p(TAG, "-looking for runnable without args");
							Constructor<? extends Runnable> c =  cls.getConstructor(Context.class);
							runnable = c.newInstance(CoreService.this.getApplicationContext());
						}
						PwLog.p(TAG, "-runnable found");
					} catch (Exception e) {
						// If neither constructor works, nothing runs, but stop() is still reached
						// below.
						e.printStackTrace();
						PwLog.p(TAG, "-couldn't find runnable");
					}
				}
				
				if(runnable != null) {
					PwLog.p(TAG, "starting runnable");
					runnable.run();
				}
				
				// Reached on every path, including an unrecognised intent or a failed task, so
				// each increment above is matched by one decrement.
				CoreService.this.stop();
			}
			
		}).start();
	}

	/**
	 * <p>Runnable for events that were added individually
	 * 
	 *
	 */
	class RunnableSendSingleAnalyticEvent implements Runnable {

		private Event event;

		public RunnableSendSingleAnalyticEvent(Event eventToSend) {
			this.event = eventToSend;
		}

		@Override
		public void run() {
			
			// A null event extra writes no row and sends nothing.
			if (event != null) {
				addEventToDatabase(event);

				PwLog.d(TAG, "Preparing to send a single event: "
						+ event.getId());
				
				/*
				 * Clean up database if necessary
				 */
				trimCache();
				
				/*
				 * Update pending events list. Don't let the database completely update
				 * or else it will also delete the record for this event.
				 */
				addToPendingList(event);
				try {
					Response response = ServerUtilities.post(
							PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events",
							event.getBody());
					
					final int statusCode = response.code();

					// Only 200 and 204 count as delivered. Any other status falls to the catch and
					// leaves the row in the database for a later flush.
					if (statusCode != 200 &&
							statusCode != 204) {
						throw new Exception();
					}
					
					PwLog.d(TAG, "Success: " + statusCode);

					/*
					 * Successfully sent the data. Erase it
					 * from the cache
					 */
					Log.v(TAG, "finished posting event: " + event.getId() + " " + event.getAction());
					Long[] removeEvents = { event.getId() };
					removeEventsFromDatabase(removeEvents);

					mSuccesfullySentCount++;
					PwLog.d(TAG, "Success: sending event " + event.getId());

				} catch (Exception e) {

					if(Config.DEBUG) {
						PwLog.d(TAG, "Failure sending event: "
								+ e.getMessage());
						e.printStackTrace();
					}
					
					mFailedSentCount++;
					PwLog.d(TAG, "Failure: sending event " + event.getId());
				} finally {
					// Runs on success and failure alike, so the event is never left pending after
					// this attempt.
					removeFromPendingList(event);
					trimCache();
				}
			}
		}
	}
	
	/**
	 * <p>Runnable for a batch of events passed in together.</p>
	 * 
	 *
	 */
	class RunnableSendMultipleAnalyticEvents implements Runnable {
		
		private ArrayList<Event> events;
		
		public RunnableSendMultipleAnalyticEvents(ArrayList<Event> events) {
			this.events = events;
		}
		
		@Override
		public void run() {
			
			// The batch is stored before sending so it survives a failed post. Rows are deleted
			// only after the server accepts the batch.
			addEventsToDatabase(events);
			trimCache();
			boolean isSuccessful = sendEvents(events);
			if(isSuccessful) {
				removeEventsFromDatabase(events);
				removeFromPendingList(events);
			}
			else {
				trimCache();
			}
		}
		
	}
	
	/**
	 * <p>Runnable to flush all events saved in database.</p>
	 * 
	 *
	 */
	class RunnableFlushAnalyticEvents implements Runnable {

		@Override
		public void run() {

			PwLog.d(TAG, "preparing to flush events");
			
			ArrayList<Event> cachedEvents = CoreFactory.getAnalyticsCache().getAllEvents(CoreService.this.getApplicationContext());
			
			int size = cachedEvents.size();
			
			if(size == 0) {
				PwLog.d(TAG, "no cached events");
				// the calling thread stops the service after this returns
				return;
			}
			
			/*
			 * Remove all of the events that are in the pending list. 
			 * They will be deleted later.
			 */
			ArrayList<Event> pending = mPendingEvents;
			if(pending != null) {
				synchronized(pending) {
					// Elements are removed while iterating, so i and size step back together and
					// the element shifted into slot i is checked. With [A, B, C] and B pending, B
					// is removed at i=1, and C, now at index 1, is checked next.
					for(int i=0; i<size; i++) {
						Event e = cachedEvents.get(i);
						if(pending.contains(e)) {
							cachedEvents.remove(i);
							i--;
							size--;
						}
					}		
				}
			}
			
			// If every cached event was pending, the list is now empty, sendEvents returns false,
			// and only the trim runs.
			boolean isSuccessful = sendEvents(cachedEvents);

			if (isSuccessful) {
				removeEventsFromDatabase(cachedEvents);
				removeFromPendingList(cachedEvents);
			}
			else {
				trimCache();
			}
		}
	}
	
	/**
	 * <p>Checks to see if the service should still run. Stops the service otherwise.</p>
	 * 
	 */
	private synchronized void stop() {
		
		mExecutionCount--;
		
		// At zero, stopping is deferred one second on the handler created in onCreate. Any earlier
		// queued stop is cancelled first, so only one is ever queued.
		Handler handler = mHandler;
		if(mExecutionCount <= 0) {
			if(handler != null) {
				/*
				 * Delay a bit to make sure everything has stopped processing
				 */
				handler.removeCallbacks(stopTimer);
				handler.postDelayed(stopTimer, 1000);
			}
			else {
				// After onDestroy the handler is null, so the service stops at once.
				stopSelf();
			}
		}
		
	}
	
	/**
	 * <p>Actually stop the service (called in Handler)</p>
	 * 
	 */
	private Runnable stopTimer = new Runnable() {
		
		@Override
		public void run() {
			// Rechecked because a new command may have arrived during the delay.
			if(mExecutionCount <= 0) {
				PwLog.d(TAG, "actually stopping");
				CoreService.this.stopSelf();
			}
			
		}
	};

	/**
	 * <p>Attempt to send events to server</p>
	 * 
	 * @param events
	 * 
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	private boolean sendEvents(ArrayList<Event> events) {
		PwLog.d(TAG, "Sending events...");

		if (events == null || events.isEmpty()) {
			return false;
		}

		// Marks the batch pending so a concurrent flush skips it and a trim does not delete it. It
		// leaves the list when the post fails, or once the caller has deleted its rows.
		addToPendingList(events);

		int size = events.size();

		try {

			/* Make a body to send. */
			JSONObject bodyJson = new JSONObject();
			JSONArray arrayJson = new JSONArray();

			// Schema version 3.0
			bodyJson.put("schemaVersion", "3.0");

			// Each event body must parse as a JSON object, or the whole batch fails. The posted
			// shape is {"schemaVersion":"3.0","aggregateEvents":[body1, body2, ...]}.
			for (int i = 0; i < size; i++) {
				JSONObject json = new JSONObject(events.get(i).getBody());

				arrayJson.put(json);
			}

			bodyJson.put("aggregateEvents", arrayJson);

			String body = bodyJson.toString();
			
			Response response = ServerUtilities.post(
					PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events",
					body);
			
			final int statusCode = response.code();

			if (statusCode != 200 &&
					statusCode != 204) {
				throw new Exception();
			}

			PwLog.d(TAG, "Success: sending events.");
			mSuccesfullySentCount += size;
			return true;

		} catch (Exception e) {

			PwLog.d(TAG, "Failed posting events.");
			if(Config.DEBUG) {
				e.printStackTrace();
			}
			
			/*
			 * An error occurred. Release them from the pending list;
			 * they stay in the database.
			 */
			removeFromPendingList(events);

			mFailedSentCount += size;
		}

		return false;
	}

	/**
	 * <p>Trim the cache to the maximum number of events</p>
	 */
	private void trimCache() {
		// Holding the pending-list lock keeps its membership stable while the trim decides which
		// rows to delete. Once the service is destroyed, the trim runs unlocked.
		ArrayList<Event> pending = mPendingEvents;
		if(pending != null) {
			synchronized (pending) {
				trimCacheHelper();
			}
		}
		else {
			trimCacheHelper();
		}
	}
	
	private void trimCacheHelper() {

		AnalyticsCache analyticsCache = CoreFactory.getAnalyticsCache();
		
		long size = mLastKnownSize;
		
		// -1 means the count is unknown, so the cache is asked directly.
		if(size == -1) {
			size = analyticsCache.getEventsSize(getApplicationContext());
		}

		if (size > MAX_CACHE_SIZE) {
			
			PwLog.p(TAG, "trim cache is necessary");

			// Example: 130 rows against the limit of 100 gives a difference of 30. The first 30
			// rows are fetched, and each one that is not pending is deleted. The cache must return
			// at least that many events.
			int difference = (int) size - MAX_CACHE_SIZE;

			ArrayList<Event> cache = analyticsCache.getFirstNEvents(getApplicationContext(), difference);
			ArrayList<Long> eventIdsToDeleteArr = new ArrayList<Long>(difference);

			/*
			 * Delete events that aren't in pending list
			 */
			if(mPendingEvents != null) {
				// Runs only while the pending list exists; otherwise no row is deleted.
				for (int i=0; i<difference; i++) {
					Event e = cache.get(i);
					if(!mPendingEvents.contains(e)) {
						eventIdsToDeleteArr.add(e.getId());
					}
				}
			}
			
			int deleteSize = eventIdsToDeleteArr.size();
			if(deleteSize > 0) {
				PwLog.d(TAG, "needing to delete: " + eventIdsToDeleteArr.toString());
				Long[] eventIdsToDelete = eventIdsToDeleteArr.toArray(new Long[deleteSize]);
				removeEventsFromDatabase(eventIdsToDelete);
			}
		}
	}
	
	private void addToPendingList(ArrayList<Event> events) {
		ArrayList<Event> pending = mPendingEvents;
		if(pending == null) {
			return;//service is not running
		}
		
		synchronized(pending) {
			pending.addAll(events);
		}
	}
	
	/**
	 * <p>Remove events from pending list</p>
	 */
	private void removeFromPendingList(ArrayList<Event> events) {
		ArrayList<Event> pending = mPendingEvents;
		if(pending == null) {
			return;//service is not running
		}
		
		synchronized(pending) {
			pending.removeAll(events);
		}
	}
	
	private void addToPendingList(Event event) {
		ArrayList<Event> pending = mPendingEvents;
		if(pending == null) {
			return;//service is not running
		}
		
		synchronized(pending) {
			pending.add(event);
		}
		
	}
	
	/**
	 * <p>Remove event from pending list</p>
	 */
	private void removeFromPendingList(Event event) {
		ArrayList<Event> pending = mPendingEvents;
		if(pending == null) {
			return;//service is not running
		}
		
		synchronized(pending) {
			pending.remove(event);
		}
	}
	
	private synchronized void addEventsToDatabase(ArrayList<Event> events) {
		if (events == null) {
			return;
		}

		int size = events.size();
		if (size == 0) {
			return;
		}
		
		long[] newIds = CoreFactory.getAnalyticsCache().insertEvents(getApplicationContext(), events);
		if (newIds != null) {
			for (long id : newIds) {
				// Only ids above -1 are counted as inserted rows.
				if (id > -1L) {
					mLastKnownSize++;
				}
			}
		}
	}

	/**
	 * <p>Delete events from table. Takes in a list of
	 * <code>Event</code> objects to be deleted.
	 * 
	 * @param events
	 * 
	 */
	private void removeEventsFromDatabase(ArrayList<Event> events) {
		if (events == null) {
			return;
		}

		int size = events.size();
		if (size == 0) {
			return;
		}

		Long[] removeEvents = new Long[size];

		for (int i = 0; i < size; i++) {
			removeEvents[i] = events.get(i).getId();
		}

		removeEventsFromDatabase(removeEvents);
	}

	/**
	 * <p>Delete events from table where row id's are equal to each index of
	 * <code>Long[] eventIds</code>.
	 * 
	 * @param eventIds
	 */
	private synchronized void removeEventsFromDatabase(Long[] eventIds) {
		if (eventIds == null) {
			return;
		}

		int size = eventIds.length;
		if (size == 0) {
			return;
		}

		int affected = CoreFactory.getAnalyticsCache().deleteEventByIds(getApplicationContext(), eventIds);
		// Lowered by the number of rows actually deleted, not by the number of ids requested.
		mLastKnownSize -= affected;// update last known size
	}

	/**
	 * <p>Insert an event to the table.
	 * 
	 * @param event
	 * 
	 */
	private synchronized void addEventToDatabase(Event event) {

		if (event == null) {
			return;
		}

		long val = CoreFactory.getAnalyticsCache().insertEvent(getApplicationContext(), event);
		if (val > -1L) {
			mLastKnownSize++;
		}
	}

	@Override
	public void onDestroy() {
		mIsRunning = false;
		// A null handler makes stop() call stopSelf directly.
		mHandler = null;

		PwLog.p(TAG, "in onDestroy");

		// After this the pending list is null, and the pending-list helpers return without doing
		// anything.
		synchronized(mPendingEvents) {
			mPendingEvents.clear();
			mPendingEvents = null;
		}
		mExecutionCount = 0;

		super.onDestroy();
	}

	/**
	 * <p>Get static variable <code>isRunning</code></p>
	 * 
	 * @return <code>isRunning</code>
	 * 
	 */
	public static boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * <p>Get number of executions that have not finished yet.</p>
	 */
	public static int getExecutionCount() {
		return mExecutionCount;
	}

	/**
	 * Get the number of successfully sent events
	 */
	public static int getSuccesfullySentCount() {
		return mSuccesfullySentCount;
	}

	/**
	 * <p>Get number of failed events sent</p>
	 */
	public static int getFailedSentCount() {
		return mFailedSentCount;
	}

	/**
	 * <p>Get the last known cache size for events.</p>
	 */
	public static int getLastKnownSize() {
		return mLastKnownSize;
	}

	/**
	 * Holds -1 until onCreate reads the real count; the trim treats -1 as unknown.
	 */
	private static int mLastKnownSize = -1;
	private static final int MAX_CACHE_SIZE = 100;
}
