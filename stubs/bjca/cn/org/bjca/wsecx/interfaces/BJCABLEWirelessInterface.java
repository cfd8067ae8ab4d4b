// Stand-in for BJCA's WSecX SDK: what its engine calls on a Bluetooth LE key driver.
package cn.org.bjca.wsecx.interfaces;

import java.util.List;
import java.util.Map;

public interface BJCABLEWirelessInterface {
	List<Map<String, String>> findDevices();
	int connectDevice(String btID, String btPass);
	boolean isConnect();
	boolean disconnectDevice();
}
