package alrorio.tools;

/**
 * Stand-in for the licence library's device key: it only holds what identifies the device to the
 * licence server (that library and its server cannot be had here).
 */
public class DeviceKey {
	final byte[] seed;
	final String packageName;
	final String deviceId;

	public DeviceKey(byte[] seed, String packageName, String deviceId) {
		this.seed = seed;
		this.packageName = packageName;
		this.deviceId = deviceId;
	}
}
