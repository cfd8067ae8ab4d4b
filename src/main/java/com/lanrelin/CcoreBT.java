/*
 * The driver blocks its caller at each step. The constructor records in errno why Bluetooth LE
 * cannot be used, getDeviceList scans for one second and fills seen with the IDs that connect
 * accepts, and connect opens GATT, waits until notifications are enabled and sends the pass. After
 * that, each cc method frames one request in cmd, writes it and waits up to 5 seconds for the next
 * notification. The GATT callback runs on another thread and hands results over through the
 * answers queue and the volatile req field, which is non-null only while the link is usable.
 */
package com.lanrelin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE link to the MiniCC key, and the key's command set: a request,
 * written to fff1, is a command byte (1 the pass, then the cc methods below in
 * their order) and each argument as a 2-byte length and its bytes; the key
 * notifies on fff2 its 4-byte SAR code, then its data.
 */
public class CcoreBT {

	/**
	 * uuid() puts each short ID into the Bluetooth base UUID, so fff1 becomes
	 * 0000fff1-0000-1000-8000-00805f9b34fb.
	 */
	public static final UUID SERVICE = uuid("fff0"), WRITE = uuid("fff1"),
			NOTIFY = uuid("fff2"), CCCD = uuid("2902");

	private final String tag = "SDCC";
	/**
	 * Set only by the constructor: 0 when usable, -1 without the LE feature, -3 without a manager
	 * or adapter, -4 when the adapter is off.
	 */
	public int errno = 0;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private volatile BluetoothGattCharacteristic req;
	/**
	 * Maps each ID that connect accepts to a device address; every scan adds entries and none are
	 * removed.
	 */
	private final HashMap<String, String> seen = new HashMap<String, String>();
	/**
	 * Cleared before each connect and each request, so answer() returns what arrived after that
	 * point rather than an earlier leftover.
	 */
	private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status,
				int state) {
			Log.d(tag, "connection state = " + state);
			// Any state other than connected drops req, so later requests fail at once and
			// isConnected turns false.
			if (state == BluetoothProfile.STATE_CONNECTED)
				g.discoverServices();
			else
				req = null;
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService s = g.getService(SERVICE);
			// If the service is missing or notifications cannot be enabled, no descriptor write
			// follows and the ready marker never comes, so connect gives 1091 after its 5-second
			// wait.
			if (s != null
					&& g.setCharacteristicNotification(
							s.getCharacteristic(NOTIFY), true)) {
				BluetoothGattDescriptor d = s.getCharacteristic(NOTIFY)
						.getDescriptor(CCCD);
				d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				req = s.getCharacteristic(WRITE);
				g.writeDescriptor(d);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g,
				BluetoothGattDescriptor d, int status) {
			answers.add(new byte[0]); // an empty answer: the link is ready
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g,
				BluetoothGattCharacteristic c) {
			answers.add(c.getValue());
		}
	};

	private static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * The checks run in order and the first failure sets errno; when the LE feature is absent,
	 * adapter stays null and getDeviceList returns null.
	 */
	public CcoreBT(PackageManager pm, BluetoothManager bm) {
		if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			errno = -1;
		else if (bm == null || (adapter = bm.getAdapter()) == null)
			errno = -3;
		else if (!adapter.isEnabled())
			errno = -4;
	}

	public ArrayList<NameAddr> getDeviceList() {
		BluetoothLeScanner s = adapter == null ? null : adapter
				.getBluetoothLeScanner();
		if (s == null)
			return null;
		final ConcurrentHashMap<String, NameAddr> found = new ConcurrentHashMap<String, NameAddr>();
		ScanCallback cb = new ScanCallback() {
			@Override
			public void onScanResult(int type, ScanResult r) {
				found.put(r.getDevice().getAddress(), new NameAddr(r
						.getDevice().getName(), r.getDevice().getAddress()));
			}
		};
		s.startScan(cb);
		sleep(1000);
		s.stopScan(cb);
		for (NameAddr na : found.values()) {
			seen.put(na.addr, na.addr);
			// A name of 11 characters starting with '_' also gives a ServiceID: "_1234567890" is
			// registered as "6005201234567890".
			if (na.name != null && na.name.length() == 11
					&& na.name.charAt(0) == '_')
				seen.put("600520" + na.name.substring(1), na.addr);
		}
		return new ArrayList<NameAddr>(found.values());
	}

	// id is a ServiceID from findDevices(); callers always wait.
	public synchronized int connect(String id, String pass, boolean wait) {
		// Returns 1 when the key accepts the pass, 1020 when it answers SAR_PIN_INCORRECT, and
		// 1091 for an unknown ID, a timeout or any other code.
		String addr = seen.get(id);
		if (addr == null)
			return 1091;
		disconnect();
		answers.clear();
		gatt = adapter.getRemoteDevice(addr).connectGatt(null, false, callback);
		// The first answer expected is the empty marker from onDescriptorWrite; if it does not
		// come within 5 seconds the pass is not sent and the timeout code stands.
		long r = answer() == null ? 0xa00000fL : cmd(1, pass).code;
		if (r == 0)
			return 1;
		disconnect();
		return r == 0xa000024L ? 1020 : 1091; // SAR_PIN_INCORRECT
	}

	public boolean isConnected() {
		return req != null;
	}

	/**
	 * Shares the object lock with connect and cmd, so it waits for a request in progress; it
	 * returns false when there was no link.
	 */
	public synchronized boolean disconnect() {
		req = null;
		if (gatt == null)
			return false;
		gatt.disconnect();
		gatt.close();
		gatt = null;
		return true;
	}

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// the key's next answer, null after 5 seconds
	private byte[] answer() {
		try {
			// An interrupt is also reported as null, which callers treat like a timeout.
			return answers.poll(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	// one request and its answer
	private synchronized CResult cmd(int c, Object... args) {
		// Frame example: cmd(4, "abc") writes 04 00 03 61 62 63; an Integer becomes 4 big-endian
		// bytes, so 3 is sent as 00 04 00 00 00 03, and a null argument becomes the empty field 00
		// 00.
		CResult r = new CResult();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(c);
		for (Object a : args) {
			byte[] b = new byte[0];
			if (a instanceof String)
				b = ((String) a).getBytes(StandardCharsets.UTF_8);
			else if (a instanceof Integer)
				b = ByteBuffer.allocate(4).putInt((Integer) a).array();
			else if (a != null)
				b = (byte[]) a;
			o.write(b.length >> 8);
			o.write(b.length);
			o.write(b, 0, b.length);
		}
		BluetoothGattCharacteristic w = req;
		r.code = 0xa000023L; // SAR_DEVICE_REMOVED
		if (w == null)
			return r;
		answers.clear();
		w.setValue(o.toByteArray());
		// If the write cannot be started there is nothing to wait for, and the result is reported
		// as a timeout.
		byte[] a = gatt.writeCharacteristic(w) ? answer() : null;
		// A reply shorter than the 4-byte code, such as the empty ready marker, also counts as a
		// timeout.
		if (a == null || a.length < 4) {
			r.code = 0xa00000fL; // SAR_TIMEOUTERR
			return r;
		}
		// The mask reads the code as unsigned, so a code with its top bit set stays positive in
		// the long.
		r.code = ByteBuffer.wrap(a).getInt() & 0xffffffffL;
		r.bmsg = Arrays.copyOfRange(a, 4, a.length);
		r.smsg = new String(r.bmsg, StandardCharsets.UTF_8);
		return r;
	}

	public long ccOpenApp() {
		return cmd(2).code;
	}

	public long ccCloseApp() {
		return cmd(3).code;
	}

	// the retries left when the PIN is wrong, else the key's code
	public long ccLogin(String pin) {
		CResult r = cmd(4, pin);
		// The count is returned only when the reply is a single byte between 1 and 99; a wrong PIN
		// without that byte returns the raw code, and success returns 0.
		if (r.code == 0xa000024L && r.bmsg.length == 1 // SAR_PIN_INCORRECT
				&& r.bmsg[0] > 0 && r.bmsg[0] < 100)
			return r.bmsg[0];
		return r.code;
	}

	public long ccLogout() {
		return cmd(5).code;
	}

	public long ccInitDevice(String superPin, String adminPin, String userPin,
			int retryNum) {
		return cmd(6, superPin, adminPin, userPin, retryNum).code;
	}

	public long ccModifyUserPin(String oldPin, String newPin) {
		return cmd(7, oldPin, newPin).code;
	}

	public long ccModifyAdminPin(String oldPin, String newPin) {
		return cmd(8, oldPin, newPin).code;
	}

	public long ccUnlockDevice(String adminPin, String userPin) {
		return cmd(9, adminPin, userPin).code;
	}

	public CResult ccGetDeviceInfo(int infoType) {
		return cmd(10, infoType);
	}

	public long ccGenerateKeyPair(String container, int algType) {
		return cmd(11, container, algType).code;
	}

	public long ccImportCertificate(String container, int keyType, byte[] cert) {
		return cmd(12, container, keyType, cert).code;
	}

	public long ccImportEncryptionKeyPair(String container, byte[] wrapKey,
			byte[] pubKey, byte[] priKey, int algType) {
		return cmd(13, container, wrapKey, pubKey, priKey, algType).code;
	}

	public CResult ccExportCertificate(String container, int keyType) {
		return cmd(14, container, keyType);
	}

	public CResult ccExportPubKey(String container, int keyType) {
		return cmd(15, container, keyType);
	}

	public CResult ccGetContainerList() {
		return cmd(16);
	}

	public long ccDeleteContainer(String container) {
		return cmd(17, container).code;
	}

	public CResult ccSymmEncrypt(byte[] key, int algType, byte[] in, byte[] iv) {
		return cmd(18, key, algType, in, iv);
	}

	public CResult ccSymmDecrypt(byte[] key, int algType, byte[] in, byte[] iv) {
		return cmd(19, key, algType, in, iv);
	}

	public CResult ccGetRandom(int len) {
		return cmd(20, len);
	}

	public CResult ccPubKeyEncryption(String container, int keyType,
			byte[] cert, byte[] in) {
		return cmd(21, container, keyType, cert, in);
	}

	public CResult ccPriKeyDecryption(String container, int keyType, byte[] in) {
		return cmd(22, container, keyType, in);
	}

	public CResult ccSignData(String container, int keyType, int hashType,
			byte[] in) {
		return cmd(23, container, keyType, hashType, in);
	}

	public long ccVerifySignedData(byte[] cert, byte[] in, byte[] sig,
			int hashType) {
		return cmd(24, cert, in, sig, hashType).code;
	}

	public long ccWriteFile(String name, byte[] data) {
		return cmd(25, name, data).code;
	}

	public CResult ccReadFile(String name) {
		return cmd(26, name);
	}

	public long ccDeleteFile(String name) {
		return cmd(27, name).code;
	}

	public CResult ccGetFileList() {
		return cmd(28);
	}
}
