package com.calvodex.dsp.casb.utils;

/**
 * CasbOsUtils is a utils related to the OS-detection.
 */
public final class CasbOsUtils {

	public static final Integer OTHERS = 0;
	public static final Integer UNIX = 1;
	public static final Integer WINDOWS = 2;

	private static String osName = null;
	private static Integer currentOS = null;

	/**
	 * Used to get the currently running OS name.
	 * @return OS name as String.
	 */
	public static String OSname() {
		// The result is computed once and cached. OSname() is the only place that sets currentOS,
		// and it does so only while osName is null.
		if (osName == null) {
			osName = System.getProperty("os.name").toLowerCase();
			// osName is already lower case here, so "Mac OS X" matches through contains. Names
			// such as "freebsd" fall through to OTHERS.
			if ((osName.equalsIgnoreCase("linux") || osName.equalsIgnoreCase("sunos"))
					|| osName.contains("mac os")) {
				currentOS = UNIX;
			} else if (osName.startsWith("windows")) {
				currentOS = WINDOWS;
			} else {
				currentOS = OTHERS;
			}
		}
		return osName;
	}

	/**
	 * Used to get the value of the currently running OS.
	 * @return Current value of OS as Integer.
	 */
	public static Integer currentOS() {
		if (currentOS == null) {
			// osName is reset to force OSname() to run its classification again, since that only
			// happens when osName is null.
			osName = null; OSname();
		}
		return currentOS;
	}

	/**
	 * Used to check if the currently running OS is Windows.
	 * @return true if the current OS running is Windows, else false.
	 */
	public static boolean isWindows(){
		// This compares references, which holds because currentOS is only ever assigned one of the
		// three constants.
		return (currentOS() == WINDOWS);
	}

	/**
	 * Used to check if the currently running OS is Unix like.
	 * @return true if the current OS running is Unix like, else false.
	 */
	public static boolean isUnix(){
		return (currentOS() == UNIX);
	}

}
