/*
 * Bridges a security-key SDK interface onto a shared CcoreBT Bluetooth link, turning each call
 * into a cc* device operation and mapping its result onto the integer, byte-array or string codes
 * the interface returns. setEnv must run first because it creates the static CcoreBT that every
 * other method uses. connectDevice stores the device ID and password. openApp, which nearly every
 * operation calls before touching the key, opens the device application and reconnects with those
 * stored values when the link has dropped. disconnectDevice tears down login, application and link
 * together and clears the appOpen flag that openApp relies on.
 */
package com.lanrelin;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.org.bjca.wsecx.interfaces.BJCABLEWirelessInterface;
import cn.org.bjca.wsecx.interfaces.BJCAWirelessInfo;
import cn.org.bjca.wsecx.interfaces.BJCAWirelessInterface;
import cn.org.bjca.wsecx.interfaces.WSecurityEngineException;
import cn.org.bjca.wsecx.outter.encoder.Hex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Interface to the MiniCC key.
 *
 */
public class CcoreWirelessImpl implements BJCABLEWirelessInterface,
		BJCAWirelessInterface, BJCAWirelessInfo {

	private final String tag = "SDCC";
	/**
	 * Static, so every instance shares one link; it is created by setEnv and set back to null by
	 * finalizeEnv.
	 */
	static private CcoreBT bto = null;
	/**
	 * Whether ccOpenApp has succeeded on the current link; openApp skips reopening while it is
	 * true, and every path that drops the link or starts over clears it.
	 */
	private boolean appOpen = false;
	/**
	 * Credentials kept from connectDevice so that openApp can reconnect through connectDeviceWait
	 * after the link is lost; setEnv resets both to "".
	 */
	private String mbtID, mbtPass;

	public CcoreWirelessImpl() {
		Log.d(tag, "CcoreWirelessImpl is constructed");
	}

	public synchronized List<Map<String, String>> findDevices() {
		ArrayList<NameAddr> l = null;
		ArrayList<Map<String, String>> ret = new ArrayList<Map<String, String>>();

		Log.d(tag, "begin calling findDevices()");

		// disconnect the pre-existing connection.
		disconnectDevice();
		Log.d(tag, "end disconnect");

		// retry fetching the device list a few times
		for (int i = 0; i < 3; ++i) {
			Log.d(tag, "bto.getDeviceList(), i = " + i);
			l = bto.getDeviceList();
			if (l != null && l.size() > 0)
				break;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (l == null)
			return ret;

		for (NameAddr na : l) {
			if (na.name == null || na.addr == null)
				continue;

			Map<String, String> map = new HashMap<String, String>();

			// An 11-character name starting with '_' is rewritten with a "600520" prefix, and that
			// text also becomes the ServiceID. For example, "_1234567890" becomes
			// "6005201234567890". Any other name keeps its Bluetooth address as the ServiceID.
			if (na.name.length() == 11 && na.name.charAt(0) == '_') {
				map.put("NAME", "600520" + na.name.substring(1));
				map.put("ServiceID", "600520" + na.name.substring(1));
			} else {
				map.put("NAME", na.name);
				map.put("ServiceID", na.addr);
			}
			ret.add(map);
		}

		return ret;
	}

	public synchronized int connectDevice(String btID, String btPass) {
		Log.d(tag, "begin calling connectDevice()");
		if (isConnect())
			disconnectDevice();
		mbtID = btID;
		mbtPass = btPass;
		// The new link starts with the application closed, so the next openApp opens it again.
		appOpen = false;
		return bto.connect(btID, btPass, true);
	}

	/**
	 * Returns 2 when already connected, 1 after a successful connect, otherwise 1020 if the last
	 * of five attempts returned 1020, else 1091. openApp treats any value above 9 as a lost
	 * connection.
	 */
	private synchronized int connectDeviceWait(String btID, String btPass) {
		int r = -1;
		if (isConnect())
			return 2;

		Log.d(tag, "begin calling connectDeviceWait()");

		disconnectDevice();

		for (int i = 0; i < 5; ++i) {
			if (bto.isConnected())
				bto.disconnect();

			r = bto.connect(btID, btPass, true);
			if (r == 1)
				return 1;
			bto.sleep(500);
		}

		return r == 1020 ? 1020 : 1091;
	}

	public synchronized boolean isConnect() {
		return bto.isConnected();
	}

	public synchronized boolean disconnectDevice() {
		// Logout and close-app are sent before the link is dropped, while the device can still
		// receive them; their results are ignored.
		Log.i(tag, "logout, closeApp, disConnect");
		bto.ccLogout();
		bto.ccCloseApp();
		appOpen = false;
		return bto.disconnect();
	}

	public synchronized int setEnv(Context context)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling setEnv(), bto is null == " + (bto == null));
		// JELLY_BEAN_MR2 is API level 18; older platforms get 1029 without a CcoreBT being
		// created.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return 1029;
		// A second setEnv reuses the existing link object after disconnecting it instead of
		// building a new one.
		if (bto != null)
			disconnectDevice();
		else
			bto = new CcoreBT(context.getPackageManager(),
					(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));

		appOpen = false;

		mbtPass = "";
		mbtID = "";

		// Maps the CcoreBT errno to the interface codes: -1 to 1029, -3 to 1030, -4 to 1034; any
		// other value counts as success (1).
		if (bto.errno == -1)
			return 1029;
		else if (bto.errno == -3)
			return 1030;
		else if (bto.errno == -4)
			return 1034;

		return 1;
	}

	/**
	 * Returns 1 when the application is already open, 0 when it was opened now, and -1 on failure,
	 * so callers test only for a negative result.
	 */
	public synchronized long openApp() {
		if (appOpen)
			return 1;

		for (int i = 0; i < 3; ++i) {
			if (!isConnect()) {
				// Reconnects with the credentials saved by connectDevice; results 1 and 2 from
				// connectDeviceWait carry on to opening the application.
				if (connectDeviceWait(mbtID, mbtPass) > 9) {
					Log.e(tag, "Connection is lost");
					return -1;
				}
			}
			Log.d(tag, "begin calling openApp(), i = " + i);
			if (bto.ccOpenApp() == 0) {
				appOpen = true;
				return 0;
			}
			// After a failed open, the link is dropped so that the next pass reconnects from
			// scratch.
			disconnectDevice();
			bto.sleep(500);
		}

		return -1;
	}

	public synchronized boolean finalizeEnv() {
		if (bto != null)
			disconnectDevice();
		bto = null;
		return true;
	}

	public synchronized int initDevice(String superPin, String adminPin,
			String userPin, int retryNum) {
		String ips = null;
		Log.d(tag, "begin calling initDevice()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1007;
		}
		try {
			// A hex-encoded superPin is decoded to text before use; for example "313233" becomes
			// "123". If decoding throws or gives an empty string, the raw superPin is used.
			ips = new String(Hex.decode(superPin));
		} catch (Exception e) {
			ips = superPin;
		}
		if (ips == null || ips.equals(""))
			ips = superPin;

		long r = bto.ccInitDevice(ips, adminPin, userPin, retryNum);

		// Success is reported as 1 here, while modifyUserPin and modifyAdminPin report 0.
		if (r == 0)
			return 1;
		Log.e(tag,
				"initDevice() return 0x" + String.format("%x", r));
		return 1007;
	}

	public synchronized int modifyUserPin(String oldUserPin,
			String newUserPin) {
		Log.d(tag, "begin calling modifyUserPin()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1007;
		}
		// The new PIN must be 6 to 16 characters; this check runs only after openApp, so the
		// application is opened even when the PIN is rejected.
		if (newUserPin.length() < 6 || newUserPin.length() > 16)
			return 1007;

		long r = bto.ccModifyUserPin(oldUserPin, newUserPin);
		if (r == 0) {
			return 0;
		} else {
			Log.i(tag, String.format(
					"modifyUserPin()'s internal error code = 0x%x", r));
			return 1007;
		}

	}

	public synchronized int modifyAdminPin(String oldAdminPin,
			String newAdminPin) {
		Log.d(tag, "begin calling modifyAdminPin()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1007;
		}
		if (newAdminPin.length() < 6 || newAdminPin.length() > 16) {
			Log.i(tag, "password should be 6-16 bytes.");
			return 1007;
		}

		long r = bto.ccModifyAdminPin(oldAdminPin, newAdminPin);
		if (r == 0) {
			Log.i(tag, "modifyAdminPin() succeeds.");
			return 0;
		} else {
			Log.i(tag,
					String.format(
							"modifyAdminPin()'s internal error code = 0x%x", r));
			return 1007;
		}
	}

	public synchronized int login(String userPin) {
		Log.d(tag, "begin calling login()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			// Failure to open the application shares -2 with the not-initialized case below.
			return -2;
		}
		long r = bto.ccLogin(userPin);
		if (r == 0)
			return 0;

		// A device code of 1 to 99 is returned as-is as the number of remaining tries, so 3 means
		// three attempts are left.
		if (r > 0 && r < 100) {
			Log.i(tag, String.format("incorrect pin, %d times retry remain", r));
			return (int) r;
		}

		if (r == 0xa000025) {
			Log.i(tag, "key is locked");
			return -1;
		}

		if (r == 0xa000029 || r == 0xa00000c) {
			Log.i(tag, "key is not initialized");
			return -2;
		}

		Log.i(tag, String.format("CC_Login() rturns error 0x%x", r));
		// Any other device code is returned unchanged, cast to int.
		return (int) r;
	}

	public synchronized boolean logout() {
		Log.d(tag, "begin calling logout()");
		// Does not call openApp; it sends logout on whatever link exists and is true only when the
		// device returns 0.
		if (bto.ccLogout() == 0)
			return true;
		return false;
	}

	public synchronized int unLockDevice(String adminPin, String userPin) {
		Log.d(tag, "begin calling unlockDevice()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1007;
		}
		long r = bto.ccUnlockDevice(adminPin, userPin);
		if (r == 0)
			return 1;
		return 1007;
	}

	public synchronized String getDeviceInfo(int infoType) {
		Log.d(tag, "begin calling getDeviceInfo()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return "";
		}
		CResult s = bto.ccGetDeviceInfo(infoType);
		if (s.code == 0)
			return s.smsg;
		// Any device failure gives an empty string, the same as an openApp failure.
		return "";
	}

	public synchronized int generateKeyPair(String containerName,
			int algType) throws WSecurityEngineException {
		Log.d(tag, "begin calling generateKeyPair()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1002;
		}
		long r = bto.ccGenerateKeyPair(containerName, algType);
		Log.d(tag, "generateKeyPair() error code = " + r);
		// Returns 1 on success, and 1032 for device code 0xa000030, which importCertificate and
		// importEncryptionKeyPair map to 1032 as well; anything else gives 1002.
		if (r == 0)
			return 1;
		if (r == 0xa000030)
			return 1032;
		return 1002;
	}

	public synchronized int importCertificate(String containerName,
			int keyType, byte[] cert) {
		Log.d(tag, "begin calling importCertificate()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1005;
		}
		long r = bto.ccImportCertificate(containerName, keyType, cert);
		Log.d(tag,
				"importCertificate() error code = 0x" + String.format("%x", r));
		if (r == 0)
			return 1;
		if (r == 0xa000030)
			return 1032;
		return 1005;
	}

	public synchronized int importEncryptionKeyPair(String containerName,
			byte[] encryptedWrapKey, byte[] pubKey, byte[] encryptedPriKey,
			int algType) {
		Log.d(tag, "begin calling importEncryptionKeyPair()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1998;
		}

		StringBuffer sf = new StringBuffer("");
		for (byte b : encryptedPriKey) {
			sf.append(String.format("%x ", b));
		}

		Log.d(tag, "encryptedPriKey = " + sf);

		long r = bto.ccImportEncryptionKeyPair(containerName,
				encryptedWrapKey, pubKey, encryptedPriKey, algType);

		Log.d(tag, "importEncryptionKeyPair() error code = 0x"
				+ String.format("%x", r));
		if (r == 0)
			return 1;
		if (r == 0xa000030)
			return 1032;
		return 1998;
	}

	public synchronized int importP12(String containerName, int keyType,
			byte[] pkcs12, byte[] p12Password) throws WSecurityEngineException {
		return 1999;
	}

	public synchronized byte[] exportCertificate(String containerName,
			int keyType) throws WSecurityEngineException {
		Log.d(tag, "begin calling exportCertficate()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccExportCertificate(containerName, keyType);
		// Returns the certificate bytes from the device on success, and null for either an openApp
		// or device failure.
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized byte[] exportPubKey(String containerName, int keyType)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling exportPubKey()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccExportPubKey(containerName, keyType);
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized Vector<String> getContainerList() {
		Log.d(tag, "begin calling getContainerList()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return new Vector<String>();
		}

		CResult r = bto.ccGetContainerList();

		Vector<String> v = new Vector<String>();

		// The device returns names separated by zero bytes, and runs of zeros are skipped. For
		// example, bytes 'a','b',0,0,'c',0 yield "ab" and "c". Each name is decoded with the
		// platform default charset.
		if (r.code == 0) {
			for (int i = 0; i < r.bmsg.length;) {
				while (i < r.bmsg.length && r.bmsg[i] == 0)
					++i;
				if (i >= r.bmsg.length)
					break;

				int j = i;
				while (i < r.bmsg.length && r.bmsg[i] != 0)
					++i;
				if (i >= r.bmsg.length)
					break;

				byte[] t = new byte[i - j];
				for (int k = j; k < i; ++k)
					t[k - j] = r.bmsg[k];

				v.add(new String(t));
			}
		}

		return v;
	}

	public synchronized int deleteContainer(String containerName) {
		Log.d(tag, "begin calling deleteContainer()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return 1998;
		}
		long r = bto.ccDeleteContainer(containerName);
		// Returns 1 on success and 1998 on any failure, the same failure code as
		// importEncryptionKeyPair.
		if (r == 0)
			return 1;
		return 1998;
	}

	public synchronized byte[] symEncrypt(byte[] key, byte[] inData,
			int algType, int mode, byte[] iv) throws WSecurityEngineException {
		Log.d(tag, "begin calling symEncrypt()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccSymmEncrypt(key, algType, inData, iv);
		Log.d(tag,
				"symEncrypt() error code = "
						+ String.format("%x", r.code));
		if (r.code == 0)
			return r.bmsg;
		// On that timeout code the method returns the bytes of the text "timeout error" instead of
		// null, so a caller receives a non-null array on this failure.
		if (r.code == 0xa00000f) // Data received timeout
			return "timeout error".getBytes();
		return null;
	}

	public synchronized byte[] symDecrypt(byte[] key, byte[] inData,
			int algType, int mode, byte[] iv) throws WSecurityEngineException {
		Log.d(tag, "begin calling symDecrypt()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccSymmDecrypt(key, algType, inData, iv);
		Log.d(tag,
				"symDecrypt() error code = "
						+ String.format("%x", r.code));
		if (r.code == 0)
			return r.bmsg;
		// Same timeout handling as symEncrypt: code 0xa00000f returns the "timeout error" bytes
		// rather than null.
		if (r.code == 0xa00000f)
			return "timeout error".getBytes();
		return null;
	}

	public synchronized byte[] genRandom(int randomLen)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling getRandom()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		Log.d(tag, "begin genRandom");
		// The length actually returned is whatever the device sends; it is logged but not compared
		// with randomLen.
		CResult r = bto.ccGetRandom(randomLen);
		if (r.code == 0) {
			Log.d(tag, "random length = " + r.bmsg.length);
			return r.bmsg;
		}
		Log.d(tag, "genRandom fails");
		return null;
	}

	public synchronized byte[] pubKeyEncryption(String containerName,
			int keyType, byte[] inData) throws WSecurityEngineException {
		Log.d(tag, "begin calling pubKeyEncryption()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		// Shares ccPubKeyEncryption with the certificate overload. This one passes an empty
		// certificate array, while the other passes "" as the container name and 0 as the key
		// type.
		CResult r = bto.ccPubKeyEncryption(containerName, keyType,
				new byte[0], inData);
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized byte[] pubKeyEncryption(byte[] cert, byte[] inData)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling pubKeyEncryption()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccPubKeyEncryption("", 0, cert, inData);
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized byte[] priKeyDecryption(String containerName,
			int keyType, byte[] encryptedData) throws WSecurityEngineException {
		Log.d(tag, "begin calling priKeyDecryption()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccPriKeyDecryption(containerName, keyType,
				encryptedData);
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized byte[] signData(String containerName, int keyType,
			int hashType, byte[] inData, boolean isHash)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling signData()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccSignData(containerName, keyType, hashType,
				inData);
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized boolean verifySignedData(byte[] cert, byte[] inData,
			byte[] signedValue, int hashType, boolean isHash)
			throws WSecurityEngineException {
		Log.d(tag, "begin calling verifySingedData()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return false;
		}
		long r = bto.ccVerifySignedData(cert, inData, signedValue,
				hashType);
		// True only for device code 0; openApp failure and every other code give false.
		if (r == 0)
			return true;
		return false;
	}

	public synchronized int writeFile(String fileName, byte[] fileData) {
		Log.d(tag, "begin calling writeFile()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return -1;
		}
		// On success returns the number of bytes written, for example 20 for a 20-byte array;
		// otherwise -1.
		return bto.ccWriteFile(fileName, fileData) == 0 ? fileData.length : -1;
	}

	public synchronized byte[] readFile(String fileName) {
		Log.d(tag, "begin calling readFile");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return null;
		}
		CResult r = bto.ccReadFile(fileName);
		Log.d(tag, "readFile(): error = " + String.format("0x%x", r.code));
		if (r.code == 0)
			return r.bmsg;
		return null;
	}

	public synchronized int deleteFile(String fileName) {
		Log.d(tag, "begin calling deleteFile()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return -1;
		}
		// Returns 1 or -1, unlike writeFile, which returns a byte count on success.
		return bto.ccDeleteFile(fileName) == 0 ? 1 : -1;
	}

	public synchronized Vector<String> getFileList() {
		Vector<String> v = new Vector<String>();

		Log.d(tag, "begin calling getFileList()");
		if (openApp() < 0) {
			Log.e(tag, "OpenApp fails");
			return v;
		}
		CResult r = bto.ccGetFileList();

		// File names use the same zero-separated layout that getContainerList parses.
		if (r.code == 0) {
			for (int i = 0; i < r.bmsg.length;) {
				while (i < r.bmsg.length && r.bmsg[i] == 0)
					++i;
				if (i >= r.bmsg.length)
					break;

				int j = i;
				while (i < r.bmsg.length && r.bmsg[i] != 0)
					++i;
				if (i >= r.bmsg.length)
					break;

				byte[] t = new byte[i - j];
				for (int k = j; k < i; ++k)
					t[k - j] = r.bmsg[k];

				v.add(new String(t));
			}
		}

		return v;
	}
}
