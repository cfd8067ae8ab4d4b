// Stand-in for BJCA's WSecX SDK: the engine's checked exception.
package cn.org.bjca.wsecx.interfaces;

public class WSecurityEngineException extends Exception {
	public WSecurityEngineException(String message) {
		super(message);
	}
}
