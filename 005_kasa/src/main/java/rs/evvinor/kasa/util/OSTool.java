package rs.evvinor.kasa.util;

/**
 * Tells which kind of operating system the JVM runs on.
 */
public class OSTool {

	/**
	 * Read once at class load. An absent property gives "", so both checks are false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isUnix() {
		// macOS counts as Unix here.
		return OS.contains("nix") || OS.contains("nux") || OS.contains("aix") || OS.contains("mac");
	}
}
