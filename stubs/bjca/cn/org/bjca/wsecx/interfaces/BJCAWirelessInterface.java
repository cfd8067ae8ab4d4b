// Stand-in for BJCA's WSecX SDK: what its engine calls on a key driver.
package cn.org.bjca.wsecx.interfaces;

import android.content.Context;

import java.util.Vector;

public interface BJCAWirelessInterface {
	int setEnv(Context context) throws WSecurityEngineException;
	long openApp();
	boolean finalizeEnv();
	int initDevice(String superPin, String adminPin, String userPin, int retryNum);
	int modifyUserPin(String oldUserPin, String newUserPin);
	int modifyAdminPin(String oldAdminPin, String newAdminPin);
	int login(String userPin);
	boolean logout();
	int unLockDevice(String adminPin, String userPin);
	int generateKeyPair(String containerName, int algType) throws WSecurityEngineException;
	int importCertificate(String containerName, int keyType, byte[] cert);
	int importEncryptionKeyPair(String containerName, byte[] encryptedWrapKey, byte[] pubKey, byte[] encryptedPriKey, int algType);
	int importP12(String containerName, int keyType, byte[] pkcs12, byte[] p12Password) throws WSecurityEngineException;
	byte[] exportCertificate(String containerName, int keyType) throws WSecurityEngineException;
	byte[] exportPubKey(String containerName, int keyType) throws WSecurityEngineException;
	Vector<String> getContainerList();
	int deleteContainer(String containerName);
	byte[] symEncrypt(byte[] key, byte[] inData, int algType, int mode, byte[] iv) throws WSecurityEngineException;
	byte[] symDecrypt(byte[] key, byte[] inData, int algType, int mode, byte[] iv) throws WSecurityEngineException;
	byte[] genRandom(int randomLen) throws WSecurityEngineException;
	byte[] pubKeyEncryption(String containerName, int keyType, byte[] inData) throws WSecurityEngineException;
	byte[] pubKeyEncryption(byte[] cert, byte[] inData) throws WSecurityEngineException;
	byte[] priKeyDecryption(String containerName, int keyType, byte[] encryptedData) throws WSecurityEngineException;
	byte[] signData(String containerName, int keyType, int hashType, byte[] inData, boolean isHash) throws WSecurityEngineException;
	boolean verifySignedData(byte[] cert, byte[] inData, byte[] signedValue, int hashType, boolean isHash) throws WSecurityEngineException;
	int writeFile(String fileName, byte[] fileData);
	byte[] readFile(String fileName);
	int deleteFile(String fileName);
	Vector<String> getFileList();
}
