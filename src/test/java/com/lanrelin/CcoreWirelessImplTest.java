/*
 * Drives CcoreWirelessImpl on Robolectric against simulated MiniCCKey devices and checks the
 * codes, lists and bytes each call is expected to return. Before each test the phone gets the LE
 * feature and an enabled adapter, and finalizeEnv runs after each test. connect() finds the key
 * named "_1234567890" by the ServiceID its name gives, and ready() goes on to initialise its PINs,
 * log in and create container "c".
 */
package com.lanrelin;

import static javax.crypto.Cipher.ENCRYPT_MODE;
import static minicc.MiniCCKey.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import java.security.*;
import java.util.*;

import javax.crypto.spec.SecretKeySpec;

import minicc.MiniCCKey;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class CcoreWirelessImplTest {

	Application app = RuntimeEnvironment.getApplication();
	CcoreWirelessImpl cc = new CcoreWirelessImpl();
	byte[] text = "some text".getBytes();
	/**
	 * A new key is made for each test instance, so every test starts with an uninitialised key
	 * that holds no containers or files.
	 */
	MiniCCKey inRange = new MiniCCKey("_1234567890", "00:11:22:33:44:55",
			"pass", "super");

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

	// connected by the ServiceID that the key's name gives
	void connect() throws Exception {
		assertEquals(1, cc.setEnv(app));
		cc.findDevices();
		assertEquals(1, cc.connectDevice("6005201234567890", "pass"));
	}

	void ready() throws Exception {
		connect();
		assertEquals(1, cc.initDevice("super", "admin1", "user12", 3));
		assertEquals(0, cc.login("user12"));
		assertEquals(1, cc.generateKeyPair("c", 1));
	}

	@Test
	public void setEnv() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The adapter is checked while the LE feature is still present; the feature is removed
		// only for the second call.
		assertEquals(1034, cc.setEnv(app));
		cc.finalizeEnv();
		shadowOf(app.getPackageManager()).setSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertEquals(1029, cc.setEnv(app));
	}

	@Test
	public void findDevices() throws Exception {
		new MiniCCKey("Other", "00:11:22:33:44:66", "pass", "super");
		cc.setEnv(app);
		var l = cc.findDevices();
		// The underscore-named key is listed under its derived ServiceID and the other key under
		// its address.
		assertEquals(2, l.size());
		assertTrue(l.contains(Map.of("NAME", "6005201234567890",
				"ServiceID", "6005201234567890")));
		assertTrue(l.contains(Map.of("NAME", "Other", "ServiceID",
				"00:11:22:33:44:66")));
	}

	@Test
	public void connectDevice() throws Exception {
		new MiniCCKey("Other", "00:11:22:33:44:66", "pass", "super");
		connect();
		assertTrue(cc.isConnect());
		assertTrue(cc.disconnectDevice());
		assertFalse(cc.isConnect());
		assertEquals(1091, cc.connectDevice("nobody", "pass"));
		// "wrong" is not this key's pass, so the key answers PIN incorrect, which CcoreBT turns
		// into 1020.
		assertEquals(1020, cc.connectDevice("00:11:22:33:44:66", "wrong"));
		assertFalse(cc.isConnect());
	}

	@Test
	public void pins() throws Exception {
		connect();
		assertEquals(-2, cc.login("user12"));
		// With 2 retries, the first wrong login below leaves 1 try and the second locks the user
		// PIN.
		assertEquals(1, cc.initDevice("7375706572", "admin1", "user12", 2));
		assertTrue(cc.logout());
		assertEquals(1, cc.login("wrong"));
		assertEquals(-1, cc.login("wrong"));
		// Unlocking with the admin PIN sets the user PIN to user34 and restores the retry count.
		assertEquals(1, cc.unLockDevice("admin1", "user34"));
		// The simulated key puts no length rule on PINs, yet 1007 is expected for this
		// five-character new PIN.
		assertEquals(1007, cc.modifyUserPin("user34", "short"));
		assertEquals(0, cc.modifyUserPin("user34", "user56"));
		assertEquals(1007, cc.modifyAdminPin("admin1", "short"));
		assertEquals(0, cc.modifyAdminPin("admin1", "admin2"));
		assertEquals(0, cc.login("user56"));
	}

	@Test
	public void getDeviceInfo() throws Exception {
		connect();
		assertEquals("_1234567890", cc.getDeviceInfo(1));
	}

	@Test
	public void containers() throws Exception {
		ready();
		// c2 to c8 bring the count to the key's limit of 8, so c9 is refused.
		for (int i = 2; i <= 8; ++i)
			cc.generateKeyPair("c" + i, 1);
		assertEquals(1032, cc.generateKeyPair("c9", 1));
		assertEquals(1, cc.deleteContainer("c2"));
		// The key keeps containers in creation order, so the list lacks only c2.
		assertEquals(Arrays.asList("c", "c3", "c4", "c5", "c6", "c7", "c8"),
				cc.getContainerList());
		assertEquals(1, cc.importCertificate("c", 1, text));
		assertArrayEquals(text, cc.exportCertificate("c", 1));
	}

	@Test
	public void importEncryptionKeyPair() throws Exception {
		ready();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair p = g.generateKeyPair();
		SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
		// The 16-byte all-zero AES wrap key is encrypted with c's exported signing key, and the
		// private key is encrypted under that AES key; the key stores the result as c's encryption
		// pair, key type 2.
		assertEquals(1, cc.importEncryptionKeyPair("c", crypt(RSA, ENCRYPT_MODE,
				publicKey(cc.exportPubKey("c", 1)), null, aes.getEncoded()), p
				.getPublic().getEncoded(), crypt("AES/ECB/PKCS5Padding", ENCRYPT_MODE, aes,
				null, p.getPrivate().getEncoded()), 1));
		byte[] e = crypt(RSA, ENCRYPT_MODE, p.getPublic(), null, text);
		assertArrayEquals(text, cc.priKeyDecryption("c", 2, e));
	}

	@Test
	public void publicKeyOperations() throws Exception {
		ready();
		byte[] pub = cc.exportPubKey("c", 1);
		byte[] e = cc.pubKeyEncryption("c", 1, text);
		assertArrayEquals(text, cc.priKeyDecryption("c", 1, e));
		e = cc.pubKeyEncryption(pub, text);
		assertArrayEquals(text, cc.priKeyDecryption("c", 1, e));
		byte[] sig = cc.signData("c", 1, 1, text, false);
		assertTrue(cc.verifySignedData(pub, text, sig, 1, false));
		assertFalse(cc.verifySignedData(pub, "other".getBytes(), sig, 1, false));
		cc.finalizeEnv(); // logs out
		connect();
		// The reconnected key is no longer logged in, so signing is expected to give null.
		assertNull(cc.signData("c", 1, 1, text, false));
	}

	@Test
	public void symmetricAndRandom() throws Exception {
		connect();
		byte[] key = cc.genRandom(16);
		assertEquals(16, key.length);
		assertFalse(org.robolectric.shadows.ShadowLog.getLogs().toString().contains(new String(key)));
		byte[] e = cc.symEncrypt(key, text, 1, 0, null);
		assertArrayEquals(text, cc.symDecrypt(key, e, 1, 0, null));
	}

	@Test
	public void files() throws Exception {
		connect();
		assertEquals(9, cc.writeFile("f", text));
		// The file calls below are expected to work after disconnectDevice.
		cc.disconnectDevice();
		assertEquals(Arrays.asList("f"), cc.getFileList());
		assertArrayEquals(text, cc.readFile("f"));
		assertEquals(1, cc.deleteFile("f"));
	}
}
