package com.dorvofen.core.internal;

import android.annotation.SuppressLint;
import android.os.Parcelable;

/**
 * A simple runnable object for the core
 */
@SuppressLint("ParcelCreator")
public interface CoreRunnable extends Runnable, Parcelable {
}
