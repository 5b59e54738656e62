package com.tibco.eclipse.p2.installer.helpers;

import java.util.Locale;

public class OSUtils {
	/**
	 * Both constants are fixed once, when the class loads, from "os.name". Linux gets ".bin" and
	 * other non-Windows systems get an empty executable extension.
	 */
	public static final String SCRIPT_EXTENSION = isWindows() ? ".cmd" : ".sh";
	public static final String EXE_EXTENSION = isWindows() ? ".exe" : isLinux() ? ".bin" : "";

	public static String getExeExtension() {
		return EXE_EXTENSION;
	}

	/**
	 * Returns <code>true</code> if running on Windows
	 */
	public static boolean isWindows() {
		String osName = getOSNameLower();
		if ( osName.indexOf("windows") > -1 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns platform-specific executable extension
	 */
	public static String getExecutableExtension() {
		// Unlike EXE_EXTENSION, Linux gets an empty string here, not ".bin".
		return isWindows() ? ".exe" : "";
	}

	/**
	 * Returns <code>true</code> if running on linux
	 */
	public static boolean isLinux() {
		String osName = getOSNameLower();
		if ( osName.indexOf("nux") > -1 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns <code>true</code> if running on Mac OS
	 */
	public static boolean isMac() {
		String osName = getOSNameLower();
		return (osName.indexOf("mac") >= 0) ? true : false;
	}

	/**
	 * Returns <code>true</code> if running on Solaris OS
	 */
	public static boolean isSolaris() {
		String osName = getOSNameLower();
		return osName.indexOf("sunos") >= 0 ? true : false;
	}

	/**
	 * Returns <code>true</code> if running on Unix (Linux, AIX, etc.)
	 */
	public static boolean isUnix() {
		String osName = getOSNameLower();
		// "nix" matches names such as "unix", and "nux" matches "linux".
		return (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf( "aix" ) >= 0) ? true : false;
	}

	/**
	 * Returns the lower case name of the OS as returned by "os.name" system property (e.g. windows)
	 */
	public static String getOSNameLower() {
		// Every name that contains "windows" becomes exactly "windows", so version suffixes such
		// as "windows 10" never reach callers. Throws NullPointerException if "os.name" is unset.
		String osName = System.getProperty( "os.name" ).toLowerCase(Locale.US);
		if ( osName.indexOf("windows") > -1 ) {
			return "windows";
		} else {
			return osName;
		}
	}

	/**
	 * Returns the lower case OS name and architecture joined by "_" (e.g. linux_x86_64)
	 */
	public static String getOSArch() {
		String osName = getOSNameLower();
		String architecture = System.getProperty("os.arch").toLowerCase(Locale.US);
		// The x86 64-bit names "amd64" and "x86_64" are reported as "x86_64", so "amd64" on Linux
		// gives "linux_x86_64". Other values, such as "aarch64", pass through lowercased.
		if ( architecture.equals("amd64") || architecture.equals("x86_64") ) {
			architecture = "x86_64";
		}
		return osName + "_" + architecture;
	}

	/**
	 * Returns the lower case OS name and architecture joined by the given separator
	 */
	public static String getOSArch(String separator) {

		String osName = getOSNameLower();
		String architecture = System.getProperty("os.arch").toLowerCase(Locale.US);

		if (architecture.equals("amd64") || architecture.equals("x86_64")) {
			// With separator "-", "amd64" on Linux gives "linux-x86-64".
			architecture = "x86" + separator + "64";
		}

		return osName + separator + architecture;

	}


	/**
	 * Returns the lower case OS name (linux abbreviated to lnx) and architecture joined by the given separator
	 */
	public static String getOSArch(String separator, boolean abbrOSName) {

		String osName = getOSNameLower();
		// Only an exact "linux" becomes "lnx", and only when asked; with "_" and "amd64" this gives
		// "lnx_x86_64".
		if (abbrOSName && osName.equals("linux")) {
			osName = "lnx";
		}
		String architecture = System.getProperty("os.arch").toLowerCase(Locale.US);

		if (architecture.equals("amd64") || architecture.equals("x86_64")) {
			architecture = "x86" + separator + "64";
		}

		return osName + separator + architecture;

	}


	public static void main( String args[] ) {
		System.out.println(OSUtils.isWindows() );
	}
}
