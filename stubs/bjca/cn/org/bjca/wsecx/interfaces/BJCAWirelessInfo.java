// Stand-in for BJCA's WSecX SDK: device info of a key driver.
package cn.org.bjca.wsecx.interfaces;

public interface BJCAWirelessInfo {
	String getDeviceInfo(int infoType);
}
