package com.OpenUDID;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the OpenUDID library's service, which no registry serves. The core only names
 * this class, to check that the app's manifest declares it; the stand-in is a plain service
 * that binds nothing.
 */
public class OpenUDID_service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
