// Stand-in for the MiniCC key: the far side of Android's Bluetooth under
// Robolectric. It answers the wire format written in com.lanrelin.CcoreBT.
package minicc;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;

import com.lanrelin.CcoreBT;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.spec.*;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.*;

import org.robolectric.shadows.*;

public class MiniCCKey extends BluetoothGattCallback implements
		ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	static final int FAIL = 0xA000001, NOT_HELD = 0xA00001B,
			PIN_INCORRECT = 0xA000024, LOCKED = 0xA000025, NO_FILE = 0xA000031;
	public static final String RSA = "RSA/ECB/PKCS1Padding";

	static class Container {
		KeyPair[] pair = new KeyPair[3]; // by keyType: 1 signing, 2 encryption
		byte[][] cert = new byte[3][];
	}

	final String name, address, pass, superPin;
	String adminPin, userPin;
	int retries, maxRetries;
	boolean loggedIn;
	final LinkedHashMap<String, Container> containers = new LinkedHashMap<>();
	final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
	BluetoothGattCallback driver;
	BluetoothGattCharacteristic notify;

	public MiniCCKey(String name, String address, String pass, String superPin) {
		this.name = name;
		this.address = address;
		this.pass = pass;
		this.superPin = superPin;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
				new ScanResult(device, null, -50, 0));
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		BluetoothGattService s = new BluetoothGattService(CcoreBT.SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(CcoreBT.WRITE,
				PROPERTY_WRITE, PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(CcoreBT.NOTIFY,
				PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(CcoreBT.CCCD, 0));
		s.addCharacteristic(notify);
		ShadowBluetoothGatt g = shadowOf(gatt);
		g.addDiscoverableService(s);
		g.allowCharacteristicNotification(notify);
		driver = g.getGattCallback();
		g.setGattCallback(this);
		g.notifyConnection(address);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int state) {
		driver.onConnectionStateChange(gatt, status, state);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		driver.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor d, int status) {
		driver.onDescriptorWrite(gatt, d, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic c, int status) {
		driver.onCharacteristicWrite(gatt, c, status);
		ByteBuffer in = ByteBuffer.wrap(c.getValue());
		int op = in.get();
		byte[][] args = new byte[5][];
		for (int i = 0; in.hasRemaining(); ++i) {
			args[i] = new byte[in.getShort() & 0xffff];
			in.get(args[i]);
		}
		byte[] a;
		try {
			a = answer(op, args);
		} catch (RuntimeException e) {
			a = code(NOT_HELD); // no such container, key or certificate
		} catch (GeneralSecurityException e) {
			a = code(FAIL);
		}
		notify.setValue(a);
		if (notify.getDescriptor(CcoreBT.CCCD).getValue() != null)
			driver.onCharacteristicChanged(gatt, notify, a);
	}

	static byte[] code(int code, byte[]... data) {
		byte[] d = data.length > 0 ? data[0] : new byte[0];
		return ByteBuffer.allocate(4 + d.length).putInt(code).put(d).array();
	}

	static String s(byte[] a) {
		return new String(a);
	}

	static int n(byte[] a) {
		return ByteBuffer.wrap(a).getInt();
	}

	public static PublicKey publicKey(byte[] x509) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(x509));
	}

	public static byte[] crypt(String algorithm, int mode, Key key, byte[] iv,
			byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance(algorithm);
		c.init(mode, key, iv == null ? null : new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	byte[] answer(int op, byte[][] a) throws GeneralSecurityException {
		if (!loggedIn && (op == 11 || op == 13 || op == 22 || op == 23))
			return code(0xA00002D); // not logged in
		if (userPin == null && (op == 4 || op >= 7 && op <= 9))
			return code(0xA000029); // not initialised
		Container k = a[0] == null ? null : containers.get(s(a[0]));
		switch (op) {
		case 1: // pass
			return code(s(a[0]).equals(pass) ? 0 : PIN_INCORRECT);
		case 4: // login, and 7: change the user PIN
		case 7:
			if (retries == 0)
				return code(LOCKED);
			if (!s(a[0]).equals(userPin))
				return --retries == 0 ? code(LOCKED) : code(PIN_INCORRECT,
						new byte[] { (byte) retries });
			if (op == 4)
				loggedIn = true;
			else
				userPin = s(a[1]);
			return code(0);
		case 5:
			loggedIn = false;
			return code(0);
		case 6:
			if (!s(a[0]).equals(superPin))
				return code(PIN_INCORRECT);
			adminPin = s(a[1]);
			userPin = s(a[2]);
			retries = maxRetries = n(a[3]);
			containers.clear();
			files.clear();
			return code(0);
		case 8: // change the admin PIN, and 9: unlock
		case 9:
			if (!s(a[0]).equals(adminPin))
				return code(PIN_INCORRECT);
			if (op == 8)
				adminPin = s(a[1]);
			else {
				userPin = s(a[1]);
				retries = maxRetries;
			}
			return code(0);
		case 10:
			return n(a[0]) == 1 ? code(0, name.getBytes()) : n(a[0]) == 2 ? code(
					0, address.getBytes()) : code(0xA000006);
		case 11:
			if (k == null && containers.size() >= 8)
				return code(0xA000030); // no room
			if (k == null)
				containers.put(s(a[0]), k = new Container());
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			k.pair[1] = g.generateKeyPair();
			return code(0);
		case 12:
			k.cert[n(a[1])] = a[2];
			return code(0);
		case 13:
			byte[] wrapKey = crypt(RSA, Cipher.DECRYPT_MODE,
					k.pair[1].getPrivate(), null, a[1]);
			byte[] priKey = crypt("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE,
					new SecretKeySpec(wrapKey, "AES"), null, a[3]);
			k.pair[2] = new KeyPair(publicKey(a[2]), KeyFactory.getInstance(
					"RSA").generatePrivate(new PKCS8EncodedKeySpec(priKey)));
			return code(0);
		case 14:
			return code(0, k.cert[n(a[1])]);
		case 15:
			return code(0, k.pair[n(a[1])].getPublic().getEncoded());
		case 16: // the container list, and 28: the file list
		case 28:
			ByteArrayOutputStream names = new ByteArrayOutputStream();
			for (String name : op == 16 ? containers.keySet() : files.keySet()) {
				names.writeBytes(name.getBytes());
				names.write(0);
			}
			return code(0, names.toByteArray());
		case 17:
			return code(containers.remove(s(a[0])) == null ? NOT_HELD : 0);
		case 18: // symmetric encryption, and 19: decryption
		case 19:
			boolean cbc = a[3].length > 0;
			return code(0, crypt(cbc ? "AES/CBC/PKCS5Padding"
					: "AES/ECB/PKCS5Padding", op == 18 ? Cipher.ENCRYPT_MODE
					: Cipher.DECRYPT_MODE, new SecretKeySpec(a[0], "AES"),
					cbc ? a[3] : null, a[2]));
		case 20:
			byte[] random = new byte[n(a[0])];
			new SecureRandom().nextBytes(random);
			return code(0, random);
		case 21: // a certificate is read as the X.509 public-key block
			return code(0, crypt(RSA, Cipher.ENCRYPT_MODE, a[2].length > 0
					? publicKey(a[2]) : k.pair[n(a[1])].getPublic(), null, a[3]));
		case 22:
			return code(0, crypt(RSA, Cipher.DECRYPT_MODE,
					k.pair[n(a[1])].getPrivate(), null, a[2]));
		case 23:
			Signature sign = Signature.getInstance("SHA256withRSA");
			sign.initSign(k.pair[n(a[1])].getPrivate());
			sign.update(a[3]);
			return code(0, sign.sign());
		case 24:
			Signature verify = Signature.getInstance("SHA256withRSA");
			verify.initVerify(publicKey(a[0]));
			verify.update(a[1]);
			return code(verify.verify(a[2]) ? 0 : FAIL);
		case 25:
			files.put(s(a[0]), a[1]);
			return code(0);
		case 26:
			return files.containsKey(s(a[0])) ? code(0, files.get(s(a[0])))
					: code(NO_FILE);
		case 27:
			return code(files.remove(s(a[0])) == null ? NO_FILE : 0);
		default: // 2, 3: open and close application
			return code(0);
		}
	}
}
