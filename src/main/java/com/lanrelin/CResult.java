package com.lanrelin;

/**
 * The outcome of one command to the key.
 *
 */
public class CResult {

	public long code; // 0 on success, else the key's SAR error code
	/**
	 * Null when no answer arrived; code then holds the timeout or device-removed code.
	 */
	public byte[] bmsg; // the data it answered
	public String smsg; // the same data as text
}
