/*
 * Repeats the calls of the tests' ready() on a fresh driver, then signs the bytes of the data
 * property, which is empty by default. It verifies the signature with the exported public key and
 * prints each step's result.
 */
package com.lanrelin;

import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Plays BJCA's engine: signs the text in -Ddata with a MiniCC key in range.
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	static void show(String step, Object result) {
		System.out.println(step + ": " + result);
	}

	@Test
	public void run() throws Exception {
		// Building the test class is what puts its MiniCCKey in range, and its app is the one
		// passed to setEnv.
		CcoreWirelessImplTest phone = new CcoreWirelessImplTest();
		phone.phone(); // Bluetooth LE present and on, its key in range
		byte[] data = System.getProperty("data", "").getBytes();
		CcoreWirelessImpl cc = new CcoreWirelessImpl();
		show("setEnv", cc.setEnv(phone.app));
		show("findDevices", cc.findDevices());
		show("connectDevice", cc.connectDevice("6005201234567890", "pass"));
		show("initDevice", cc.initDevice("super", "admin1", "user12", 3));
		show("login", cc.login("user12"));
		show("generateKeyPair", cc.generateKeyPair("c", 1));
		byte[] sig = cc.signData("c", 1, 1, data, false);
		show("signData", HexFormat.of().formatHex(sig));
		show("verifySignedData", cc.verifySignedData(cc.exportPubKey("c", 1), data, sig, 1, false));
		show("disconnectDevice", cc.disconnectDevice());
		show("finalizeEnv", cc.finalizeEnv());
	}
}
