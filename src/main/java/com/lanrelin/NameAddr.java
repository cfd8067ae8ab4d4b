package com.lanrelin;

/**
 * This class records the <b>name</b> and <b>address</b> of Bluetooth device
 * This class is used by findDevices()
 *
 */
public class NameAddr {

	/**
	 * findDevices() skips an entry whose name or address is null.
	 */
	public String name;
	public String addr;

	public NameAddr(String n, String a) {
		name = n;
		addr = a;
	}

	public NameAddr() {
		name = "";
		addr = "";
	}
}
