// Stand-in for BJCA's WSecX SDK: hex decoding.
package cn.org.bjca.wsecx.outter.encoder;

import java.util.HexFormat;

public class Hex {
	public static byte[] decode(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
