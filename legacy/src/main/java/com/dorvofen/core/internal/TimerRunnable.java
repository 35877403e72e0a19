package com.dorvofen.core.internal;

/**
 * Runnable responsible for managing timers. Allows monitoring tasks that run
 * longer than the time permitted.
 * 
 */
public class TimerRunnable implements Runnable {
    private int mCount;
    private CoreService.CoreServiceRunnableListener mListener;

    public TimerRunnable(int count) {
        mCount = count;
    }

    public void setOnRunnableListener(CoreService.CoreServiceRunnableListener listener) {
        mListener = listener;
    }

    public void setTimer(int count) {
        mCount = count;
    }

    @Override
    public void run() {
        // With a fresh count of 0, the first tick starts the next task before onTimer receives 1.
        if (mCount == 0 && mListener != null) {
            mListener.onExecuteNextTask();
        }

        // The count keeps rising past 30, so the 30-tick move fires once per setTimer reset.
        // Starting from 0, that is about 30 seconds after the first tick.
        mCount++;

        if (mListener != null) {
            mListener.onTimer(mCount);
        }

        // After 30 ticks, move on to the next task
        if (mCount == 30 && mListener != null) {
            mListener.onExecuteNextTask();
        }

        // Reschedules every 1000 ms only while CoreService has a timer handler. Without one, the
        // loop stops.
        if (CoreService.getTimerHandler() != null) {
            CoreService.getTimerHandler().postDelayed(this, 1000); // 1 second
        }
    }

}
