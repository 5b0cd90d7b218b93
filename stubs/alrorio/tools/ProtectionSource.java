package alrorio.tools;

import android.content.Context;

/**
 * Stand-in for the licence library's source of licence answers: it only holds the context and
 * the device key (that library and its server cannot be had here).
 */
public class ProtectionSource {
	final Context context;
	final DeviceKey deviceKey;

	public ProtectionSource(Context context, DeviceKey deviceKey) {
		this.context = context;
		this.deviceKey = deviceKey;
	}
}
