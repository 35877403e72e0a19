/*
 * Runs queued work as an Android service: each task pulled from CoreServiceManager's queue is
 * handed to a ModuleRunnable on a new thread, and location tasks first get a fix, either live
 * through LocationHandler on the main thread or from the best provider's last known location. One
 * CoreServiceRunnableListener is shared by the timer and every ModuleRunnable, and its
 * onExecuteNextTask is the path back into executeNextTask. The service stops through stopMe once
 * the queue is empty and no runnable reports running. Static fields hold the running flag, the
 * timer handler and failed tasks, which onDestroy puts back on the queue.
 */
package com.dorvofen.core.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class CoreService extends Service {

    private static final String TAG = CoreService.class.getSimpleName();

    public static final String ACTION_SERVICE = "com.dorvofen.core.coreservice.ACTION_SERVICE";

    /**
     * Static so isRunning can be read without an instance; true from onCreate until the end of
     * onDestroy.
     */
    private static boolean mIsRunning = false;
    
    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), the oldest a last known fix may be and
     * still be used.
     */
    private static final int LOCATION_LAST_KNOWN_MIN = 1000 * 60 * 2;
    protected static final int SERVICE_TIMEOUT_SEC = 30;
    
    private CoreServiceManager mServiceManager;
    private CoreServiceRunnableListener mRunnableListener;
    
    private LocationHandler mLocationHandler;
    
    private static Handler mTimerHandler;
    private TimerRunnable mTimerRunnable;
    
    /**
     * Set from outside through setFailedTasks and only read back into the queue by
     * saveIncompleteTasks.
     */
    private static List<CoreServiceTask> mFailedTasks;
    
    private List<ModuleRunnable> mModuleRunnableList;
    
	public interface CoreServiceRunnableListener {
		void onExecuteNextTask();
		void onTimer(int seconds);
	}
    
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // sets internal state that informs it as an running service
        mIsRunning = true;
        
        mServiceManager = CoreServiceManager.createCoreServiceManager(this);
        
        // The factory may give null; the fallback listener drives executeNextTask and ignores
        // timer ticks.
        mRunnableListener = CoreFactory.createCoreServiceRunnableListener();
        
        if(mRunnableListener == null) {
        	mRunnableListener = new CoreServiceRunnableListener() {
				@Override
				public void onExecuteNextTask() {
					executeNextTask();					
				}
				@Override
				public void onTimer(int seconds) {}
			};
        }
        
        // Runs the timer once right away with the listener set above, so mRunnableListener must be
        // assigned first.
        startTimer();       
    }

    /**
     * The intent is never read; START_REDELIVER_INTENT asks the system to restart the service and
     * redeliver the last intent if it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
    	
    	// keeps the service running
        return START_REDELIVER_INTENT;
    }
    
  
    /***************************************************
     * CHECK IF SERVICE MUST CONTINUE
     **************************************************/
    

		public synchronized void stopMe(){
			
			if(mModuleRunnableList == null || mModuleRunnableList.isEmpty()) {
				stopSelf();
			}
			
			boolean empty = true;
			boolean stop = false;
			
			if(mModuleRunnableList != null){
				
				int s = mModuleRunnableList.size();
				
				// Finished runnables are pruned in place; with [A running, B done, C done], B is
				// removed at i = 1, s drops to 2, i returns to 1 and C is then removed, leaving
				// [A].
				for(int i = 0; i <  s; i ++){
					
					stop = mModuleRunnableList.get(i).isRunning();
					
					if(!stop) {
						
						// step back so the element shifted into this index is checked next
						mModuleRunnableList.remove(i);
						s--;
						i--;
					}
				}
				empty = mModuleRunnableList.isEmpty();
			}

			if(empty) {
				
				stopSelf();
			} 
		}
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        clearLocation();
        clearTimer();
        // Location updates and timer callbacks are dropped before failed tasks are re-queued, and
        // the running flag is cleared last.
        saveIncompleteTasks();

        mIsRunning = false;
    }
    
    /**************************************************
    * GET/SET
    **************************************************/
    
    public static boolean isRunning() {
        return mIsRunning;
    }
    
    public static List<CoreServiceTask> getFailedTasks() {
    	return mFailedTasks;
    }
    
    public static Handler getTimerHandler() {
    	return mTimerHandler;
    }
    
    public static void setFailedTasks(List<CoreServiceTask> tasks) {
    	mFailedTasks = tasks;
    }
    
    /**************************************************
     * PRIVATE
     **************************************************/
    
    private void executeNextTask() {    	
    	
    	mTimerRunnable.setTimer(1);

        final CoreServiceTask currentTask = mServiceManager.pullTaskFromQueue();
        
        // if there are no tasks in the queue, stop the service
        if(currentTask == null) {
        	
            stopMe();
        
        } else {
        	
        	final String action = currentTask.getAction();
        	
        	// Assumes a non-null action; an action matching none of the three branches is dropped
        	// without starting a thread.
        	if(action.equals(CoreServiceTask.ACTION_THREAD)){
        	
        		startModuleThread(currentTask);	
        	
        	} else if(action.equals(CoreServiceTask.ACTION_THREAD_LOCATION)){

        		// location updates are only requested from the main thread
        		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
        			startLocation(currentTask);
        		
        		} else {
        			
        			// Off the main thread this location task is handed to the main thread.
        			new Handler(Looper.getMainLooper()).post(new Runnable() {
        				@Override
        				public void run() {
        					startLocation(currentTask);
        				}
        			});
        		}
        	
        	} else if(action.equals(CoreServiceTask.ACTION_THREAD_LASTKNOWNLOCATION)) {
            	
            	startLastKnownLocation(currentTask);
            }
        }
    }
    
    /**************************************************
     * MEMORY MANAGEMENT
     **************************************************/
    
    private void clearLocation() {
    	
    	if(mLocationHandler != null) {
    		mLocationHandler.unRegisterLocationManager();
            mLocationHandler = null;
    	}
    }
    
    private void clearTimer() {

    	if(mTimerHandler != null) {
    		mTimerHandler.removeCallbacks(mTimerRunnable);
        	mTimerHandler = null;
    	}
    }
    
    private void saveIncompleteTasks() {

    	if (mFailedTasks != null && mFailedTasks.size() > 0){
           mServiceManager.addTasksToQueue(mFailedTasks);
           mFailedTasks = null;
       }
    }
    
    /**************************************************
     * START
     **************************************************/
    
    private void startLocation(final CoreServiceTask task) {
    
    	// The flag marks the location step as done, so a task that already has it goes straight to
    	// its module thread.
    	if(task.getIsFetchingLocation()) {
    		startModuleThread(task);
    		
    	} else {
    		
    		if(mLocationHandler == null) {
        		mLocationHandler = new LocationHandler(getApplicationContext());
        	}
    		
        	mLocationHandler.setOnLocationHandler(new LocationHandler.LocationHandlerListener() {
				@Override
				public void onLocationDataProcessed(Location location) {
					
					// The handler is unregistered and released before the task runs, so each
					// registration delivers one fix to one task.
					clearLocation();
					task.setLocation(location);
					task.setIsFetchingLocation(true);
					startModuleThread(task);				
				}
			});
        	mLocationHandler.registerLocationManager();
    	}
    }
    
    private void startLastKnownLocation(final CoreServiceTask task) {
    	
    	if(!task.getIsFetchingLocation()) {
    	
    		final Criteria criteria = new Criteria();
        
    		// With enabledOnly true, getBestProvider returns null when no provider is enabled, and
    		// the task then continues with no location.
    		final LocationManager locationM = (LocationManager) getApplicationContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    		final String bestProvider = locationM.getBestProvider(criteria, true);
    			
    		Location location = null;
    		boolean isStaleData = true;
    		
    		if(bestProvider != null) {
    			location = locationM.getLastKnownLocation(bestProvider);
    		}
    		if(location != null) {
    			
    			// check if the data is recent
    			final long timeDelta = location.getTime() - System.currentTimeMillis();
                // A past fix gives a negative delta: 90 seconds old is -90000, above -120000, so
                // it is kept; 3 minutes old is -180000, so it is stale and not set.
                isStaleData = timeDelta < -LOCATION_LAST_KNOWN_MIN;
                
                if(!isStaleData) {
                	task.setLocation(location);
                }
    		}
    		
    		// Set whether or not a usable location was found, so the lookup is not repeated for
    		// this task.
    		task.setIsFetchingLocation(true);
    	}
 
    	startModuleThread(task);
    }
    
	/**
	 * Synchronized on the service like stopMe, so the list is not added to while it is being
	 * pruned.
	 */
	private synchronized void startModuleThread(final CoreServiceTask task) {
		
		if(mModuleRunnableList == null) {
			mModuleRunnableList = new ArrayList<ModuleRunnable>();
		}
		
		ModuleRunnable moduleRunnable = new ModuleRunnable(CoreService.this, task);
		mModuleRunnableList.add(moduleRunnable);
		
		// Each runnable gets the shared listener, the route by which onExecuteNextTask reaches
		// executeNextTask.
		moduleRunnable.setOnRunnableListener(mRunnableListener);
		new Thread(moduleRunnable).start(); 
	}
    
    private void startTimer() {
    	
    	// The static handler binds to the looper of the thread calling startTimer; clearTimer
    	// nulls it so a later service creates a fresh one.
    	if(mTimerHandler == null) {
    		mTimerHandler = new Handler();
    	}
    	
    	if(mTimerRunnable == null) {
    		mTimerRunnable = new TimerRunnable(0);
    	}
    	
    	mTimerRunnable.setOnRunnableListener(mRunnableListener);
    	mTimerRunnable.run();
    }
}
