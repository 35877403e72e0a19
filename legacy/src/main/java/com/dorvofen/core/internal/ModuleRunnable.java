package com.dorvofen.core.internal;

import android.content.Context;

import com.dorvofen.core.PwCoreModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable executed asynchronously on a separate THREAD. Handles executing
 * tasks with the core modules.
 * 
 */

public class ModuleRunnable implements Runnable {
    private static final String TAG = "ModuleRunnable";
    private CoreServiceTask mTask;
    private CoreService.CoreServiceRunnableListener mListener;
    /**
     * True only while onServiceAction runs on this thread.
     */
    private boolean mIsRunning;
    private Context mContext;

    public ModuleRunnable(Context context, CoreServiceTask task) {
        mContext = context;
        mTask = task;
    }

    public void setOnRunnableListener(CoreService.CoreServiceRunnableListener listener) {
        mListener = listener;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public void run() {
        mIsRunning = true;
        boolean isSuccess = PwCoreModule.getInstance().getCoreModuleManager()
                .onServiceAction(mContext, mTask);
        mIsRunning = false;
        // Reads CoreService's shared failed list, creating it if absent, appends this task and
        // stores the list back. A null task is not added, but the list is still stored. Module
        // threads can fail together, so each does this under one lock.
        if (!isSuccess) {
            synchronized (CoreService.class) {
                List<CoreServiceTask> failedTasks = CoreService.getFailedTasks();
                if (failedTasks == null) {
                    failedTasks = new ArrayList<CoreServiceTask>();
                }
                if (mTask != null) {
                    failedTasks.add(mTask);
                }

                CoreService.setFailedTasks(failedTasks);
            }
        }

        // Runs after success and after failure, so the queue advances either way.
        if (mListener != null) {
            mListener.onExecuteNextTask();
        }
    }

    @Override
    public String toString() {
        return "ModuleRunnable [mTask=" + mTask + ", mIsRunning=" + mIsRunning + "]";
    }

}
