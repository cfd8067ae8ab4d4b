package com.lanrelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CcoreWirelessImplTest {

	Application app = RuntimeEnvironment.getApplication();
	CcoreWirelessImpl cc = new CcoreWirelessImpl();

	@Before
	public void phone() {
		shadowOf(app.getPackageManager()).setSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void end() {
		cc.finalizeEnv();
	}

	@Test
	public void setEnv() throws Exception {
		assertEquals(1, cc.setEnv(app));
		cc.finalizeEnv();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals(1034, cc.setEnv(app));
		cc.finalizeEnv();
		shadowOf(app.getPackageManager()).setSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(1029, cc.setEnv(app));
	}
}
