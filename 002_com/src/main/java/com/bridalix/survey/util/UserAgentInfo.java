/*
 * Holds browser details for one user agent: the raw string, version, vendor, browser and platform
 * names, numeric versions, and mobile and tablet flags. All are set from outside through setters
 * and default to a table string, zero or false. It can pull the first number out of the version
 * string and test the raw agent for fixed tokens.
 */
package com.bridalix.survey.util;

import strings.StringTable;

public class UserAgentInfo
{
	private String userAgent = StringTable.get(72614);
	private String versionString = StringTable.get(72614);
	private String vendorString = StringTable.get(72614);
	private int majorVersion = 0;
	private int minorVersion = 0;
	private String browserName = StringTable.get(72614);
	private String platformName = StringTable.get(72614);
	private boolean mobile = false;
	private boolean tablet = false;


	//Setters for members
	//====================================================

	public void setUserAgent(String value)
	{
		userAgent = value;
	}

	public void setVersionString(String value)
	{
		versionString = value;
	}

	public void setVendorString(String value)
	{
		vendorString = value;
	}

	public void setMajorVersion(int value)
	{
		majorVersion = value;
	}

	public void setMinorVersion(int value)
	{
		minorVersion = value;
	}

	public void setBrowserName(String value)
	{
		browserName = value;
	}

	public void setPlatformName(String value)
	{
		platformName = value;
	}

	public void setMobile(boolean flag)
	{
		mobile = flag;
	}

	public void setTablet(boolean flag)
	{
	    tablet = flag;
	}



	//Getters for members
	//====================================================

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getVersionString()
	{
		return versionString;
	}

	public String getVendorString()
	{
		return vendorString;
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	public String getBrowserName()
	{
		return browserName;
	}

	public String getPlatformName()
	{
		return platformName;
	}

	/**
	 * Skips leading non-digits, then takes the run of digits that follows: "v12.5" gives start 1,
	 * end 3 and returns 12. With no digits the substring is empty and parsing fails, as it does
	 * for a run too large for an int, so both return -1.
	 */
	public int parseVersionNumber()
	{
		int charOffset = 0;

		while((charOffset < versionString.length()) && !Character.isDigit(versionString.charAt(charOffset)))
		{
			charOffset++;
		}

		int endOffset = charOffset;

		while((endOffset < versionString.length()) && Character.isDigit(versionString.charAt(endOffset)))
		{
			endOffset++;
		}

		try
		{
			return(Integer.parseInt(versionString.substring(charOffset, endOffset)));
		}
		catch(NumberFormatException numEx)
		{
			return(-1);
		}
	}

	public boolean containsTokenA() {
		// Uppercases the agent before searching, so the agent's case is ignored, but the check
		// matches only if the table token is itself uppercase; the other token checks work the
		// same way and all need a non-null user agent.
		return (userAgent.toUpperCase().indexOf(StringTable.get(72610)) != -1);
	}

	public boolean containsTokenE() {
	    return (userAgent.toUpperCase().indexOf(StringTable.get(72603)) != -1);
	}

	public boolean containsTokenG()
	{
        return (userAgent.toUpperCase().indexOf(StringTable.get(72597)) != -1);
	}

    public boolean containsTokenH() {
        return (userAgent.toUpperCase().indexOf(StringTable.get(72591)) != -1);
    }

    public boolean containsTokenK() {
        return (userAgent.toUpperCase().indexOf(StringTable.get(72570)) != -1);
    }

    public boolean containsTokenL() {
        return (userAgent.toUpperCase().indexOf(StringTable.get(72559)) != -1);
    }

	public boolean isMobile()
	{
		return mobile;
	}


	public boolean isTablet()
	{
	    return tablet;
	}

	public String toString()
	{
		// Lines are joined by the value of a system property whose name comes from the table; the
		// last line has no separator after it.
		String nl = System.getProperty(StringTable.get(2707));
		StringBuffer buf = new StringBuffer();

		buf.append(StringTable.get(72432)).append(userAgent).append(nl);
		buf.append(StringTable.get(72448)).append(versionString).append(nl);
		buf.append(StringTable.get(72467)).append(vendorString).append(nl);
		buf.append(StringTable.get(72482)).append(browserName).append(nl);
		buf.append(StringTable.get(72496)).append(platformName).append(nl);
		// The minor version is written before the major one, and the mobile and tablet flags are
		// not included.
		buf.append(StringTable.get(72513)).append(minorVersion).append(nl);
		buf.append(StringTable.get(72536)).append(majorVersion);

		return(buf.toString());
	}
}
