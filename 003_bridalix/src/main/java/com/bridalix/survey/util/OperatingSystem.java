/*
 * Detects the operating system once, when the class loads, from the lowercased os.name property
 * and answers later questions from the stored code. The substring checks run in order and the
 * first match wins; for example, "Linux" becomes "linux", which contains "nux", so it is classed
 * as UNIX.
 */
package com.bridalix.survey.util;

public class OperatingSystem 
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.util.OperatingSystem");
	//OS types
	private static final int UNIX = 1;
	private static final int WINDOWS = 2;
	private static final int OS2 = 3;
	private static final int MAC = 4;
	private static final int UNKNOWN = 5;
	//Store the currect operating system type
	private static int osType;

	static 
	{
		String os = System.getProperty("os.name").toLowerCase();;

		if (os.contains("win")) 
		{
			osType = WINDOWS;

		} else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {

			osType = UNIX;

		} else if (os.contains("mac")) {

			osType = MAC;

		} else if (os.contains("os/2")) {

			osType = OS2;

		} else {

			osType = UNKNOWN;
			log.info("OperatingSystem: Cannot detect operating system:\n");
		}
	}
	
	public static final boolean isWindows()
	{
		return osType == WINDOWS;
	}

	public static final boolean isOS2()
	{
		return osType == OS2;
	}
	
	public static final boolean isUnix()
	{
		// Mac counts as Unix, so on a Mac both isUnix and isMac return true.
		return (osType == UNIX) || (osType == MAC);
	}
	
	public static final boolean isMac()
	{
		return osType == MAC;
	}
}
