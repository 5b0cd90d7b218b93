package alrorio.tools;

/**
 * The licence library's answer to a check. Its four answers stand under two name sets, one a
 * listener of the game implements: each set falls through to the other, so a listener answers
 * under whichever set it overrides.
 */
public interface AlertListener {
	default void onNetworkError(int code) { onFirstAlert(code); }
	default void onTimeout(int code) { onSecondAlert(code); }
	default void onConnectError(int code) { onThirdAlert(code); }
	default void onServerResponse(int code) { onFourthAlert(code); }

	default void onFirstAlert(int alertClass) { onNetworkError(alertClass); }
	default void onSecondAlert(int alertClass) { onTimeout(alertClass); }
	default void onThirdAlert(int alertClass) { onConnectError(alertClass); }
	default void onFourthAlert(int alertClass) { onServerResponse(alertClass); }
}
