/*
 * Holds a list of child service tasks and sends them across a Parcel along with the inherited task
 * fields. The constructor fixes the action and id, and children are appended with addTask.
 * createFromParcel reads fields in the same order writeToParcel writes them, ending with the child
 * list.
 */
package com.dorvofen.core.internal;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CoreServiceAggregateTask extends CoreServiceTask {

	public CoreServiceAggregateTask() {
		super();
		mAction = ACTION_THREAD;
		mId = SERVICE_TASK_AGGREGATE;
		// The list starts empty, so isEmpty is true until addTask runs.
		mTasks = new ArrayList<CoreServiceTask>();
	}

	public final static String SERVICE_TASK_AGGREGATE = "com.dorvofen.core.SERVICE_TASK_AGGREGATE";
	private ArrayList<CoreServiceTask> mTasks;

	public void addTask(CoreServiceTask task) {
		mTasks.add(task);
	}

	/**
	 * Returns the live list, so caller changes alter this task.
	 */
	public ArrayList<CoreServiceTask> getTasks() {
		return mTasks;
	}

	public boolean isEmpty() {
		return (mTasks == null || mTasks.size() == 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static Parcelable.Creator<CoreServiceTask> CREATOR = new Parcelable.Creator<CoreServiceTask>() {
		public CoreServiceTask createFromParcel(Parcel in) {

			CoreServiceAggregateTask returnValue = new CoreServiceAggregateTask();
			returnValue._id = in.readLong();
			// Parceled id and action overwrite the constructor's defaults.
			returnValue.mId = in.readString();
			returnValue.mAction = in.readString();
			returnValue.mExtras = in.readBundle();
			returnValue.mLocation = in.readParcelable(Location.class.getClassLoader());
			returnValue.mIsLocationFetchSet = in.readByte() == 1;
			returnValue.mEventType = in.readString();
			returnValue.mState = in.readInt();
			returnValue.mSessionId = in.readString();
			// Fills the constructor's list in place, loading children with the CoreServiceTask
			// class loader.
			in.readList(returnValue.mTasks, CoreServiceTask.class.getClassLoader());
			
			return returnValue;
		}

		public CoreServiceTask[] newArray(int size) {
			return new CoreServiceTask[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeString(mId);
		dest.writeString(mAction);
		dest.writeBundle(mExtras);
		dest.writeParcelable(mLocation, flags);
		// Stored as one byte, 1 for true, matching the comparison on read.
		dest.writeByte((byte) (mIsLocationFetchSet ? 1 : 0));
		dest.writeString(mEventType);
		dest.writeInt(mState);
		dest.writeString(mSessionId);
		// Must stay last to match readList, since any reordering shifts every later read.
		dest.writeList(mTasks);
	}
}
