package com.calrolin.bdarenaconnector.core;

/**
 * Where the SDK finds the Arena servers. The system property bdarena.rest points the REST API
 * elsewhere.
 */
public class BDArenaSettings {

	/**
	 * Read on each received push, so a change applies from the next one.
	 */
	private static boolean showNotificationPanel = true;

	/** Ends with "/": methods are appended as "name.php". */
	public static String getArenaRestApiURL() {
		// A value set through the property must also end with "/", or the method URLs run
		// together.
		return System.getProperty("bdarena.rest", "https://api.bdarena.example/rest/");
	}

	/** Whether a received push shows a notification. */
	public static boolean showsNotificationPanel() {
		return showNotificationPanel;
	}

	public static void setShowNotificationPanel(boolean show) {
		showNotificationPanel = show;
	}

	/** The privacy policy in a language; the system property bdarena.privacy points it elsewhere. */
	public static String getPrivacyURL(String languageCode) {
		// languageCode is appended as is, so the base must end with "/". A null code appends the
		// text "null".
		return System.getProperty("bdarena.privacy", "https://www.bdarena.example/privacy/") + languageCode;
	}

	/** Whether the chat connector logs its traffic (system property bdarena.chat.log). */
	public static boolean isEnabledArenaChatConsoleLog() {
		return Boolean.getBoolean("bdarena.chat.log");
	}

	/** Whether the ad connector logs its traffic (system property bdarena.adv.log). */
	public static boolean isEnabledArenaAdvConsoleLog() {
		return Boolean.getBoolean("bdarena.adv.log");
	}

	/** Whether the SDK runs against the sandbox servers (system property bdarena.sandbox). */
	public static boolean isRunInSandbox() {
		return Boolean.getBoolean("bdarena.sandbox");
	}

	/** The ad server, as host:port in the system property bdarena.adv. */
	public static String getArenaAdvHost() {
		// The value must contain ':'; without one, substring(0, -1) throws. The host is everything
		// before the last ':'.
		String adv = System.getProperty("bdarena.adv", "adv.bdarena.example:7000");
		return adv.substring(0, adv.lastIndexOf(':'));
	}

	public static int getArenaAdvPort() {
		String adv = System.getProperty("bdarena.adv", "adv.bdarena.example:7000");
		// Everything after the last ':' must parse as an int, or NumberFormatException is thrown.
		// "host:7000" gives 7000.
		return Integer.parseInt(adv.substring(adv.lastIndexOf(':') + 1));
	}
}
