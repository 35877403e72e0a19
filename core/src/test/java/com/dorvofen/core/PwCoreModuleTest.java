/*
 * Tests validateManifestCoreSetup against the test app's manifest. With everything declared, it
 * logs that CoreReceiver is registered. A missing receiver, even with ACCESS_NETWORK_STATE denied,
 * is only logged, while a denied INTERNET permission or a missing OpenUDID_service or CoreService
 * throws IllegalStateException, whose trimmed message names the gap. The removals accumulate
 * through the test, and with both services removed the message names CoreService.
 */
package com.dorvofen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.OpenUDID.OpenUDID_service;
import com.dorvofen.core.internal.CoreReceiver;
import com.dorvofen.core.internal.CoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PwCoreModuleTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The installer's part: grant what the manifest asks for.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
	}

	private void assertMissing(String message) {
		try {
			PwCoreModule.validateManifestCoreSetup(app);
			fail("no error for: " + message);
		} catch (IllegalStateException e) {
			// The message is trimmed before comparing, so leading or trailing whitespace does not
			// matter.
			assertEquals(message, e.getMessage().trim());
		}
	}

	@Test
	public void manifestCheckNamesWhatIsMissing() {
		PwCoreModule.validateManifestCoreSetup(app);
		assertEquals("CoreReceiver is registered in manifest.", ShadowLog.getLogsForTag("PwCoreModule").get(0).msg);

		shadowOf(app.getPackageManager()).removeReceiver(new ComponentName(app, CoreReceiver.class));
		// ACCESS_NETWORK_STATE is denied here, and the check below shows that the call still only
		// logs.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		ShadowLog.clear();
		PwCoreModule.validateManifestCoreSetup(app);
		assertTrue("a missing receiver is only logged",
				ShadowLog.getLogsForTag("PwCoreModule").get(0).msg.startsWith("CoreReceiver is not registered"));

		shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
		assertMissing("#Missing internet permission.");
		// INTERNET is granted again so the next checks get as far as the service tags.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, OpenUDID_service.class));
		assertMissing("#Missing service tag for OpenUDID_service.");
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, CoreService.class));
		assertMissing("#Missing service tag for CoreService.");
	}
}
