package alrorio.tools;

import android.content.Context;

/**
 * Stand-in for the licence library and its licence server, which cannot be had here. It always
 * refuses: every check is answered as a licence server answers a device it does not license.
 * Nothing makes it allow.
 */
public class ProtectionManager {
	/** The server's answer for a device without a licence. */
	public static final int NOT_LICENSED = 561;

	private final ProtectionSource source;
	private final String key;

	public ProtectionManager(Context context, ProtectionSource source, String key) {
		this.source = source;
		this.key = key;
	}

	public void check(AlertListener listener) {
		listener.onServerResponse(NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
