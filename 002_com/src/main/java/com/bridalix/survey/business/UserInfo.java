/*
 * Holds one user's profile settings: id, email, language, memo, creation and last-login times,
 * default folder, poll style, chart attributes and a map of named string attributes. Every
 * instance starts with that map seeded with the JVM's default time-zone ID, because the id
 * constructor chains to the no-argument one.
 */
package com.bridalix.survey.business;

import strings.StringDecoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.TimeZone;

public class UserInfo implements Serializable
{
	//* INSTANCE VARIABLES

	private long userId;
	private String email;
	/**
	 * Defaults the language to a decoded constant; the id constructor assigns the same value
	 * again.
	 */
	private String language = StringDecoder.decode(77040);
	private String memo;
	private long createdDate;
	private long lastLogin;
	private long defaultFolder;
	private String defaultPollStyle;
	private HashMap defaultChartAttributes;
	private HashMap attributes;
	
	//* CONSTRUCTORS

	public UserInfo()
	{
		attributes = new HashMap();
		// Records the JVM default time-zone ID at construction time, so the map is never empty at
		// first.
		attributes.put(StringDecoder.decode(78762), TimeZone.getDefault().getID());
	}

	public UserInfo(long userId)
	{
		// Runs the no-argument constructor first so the attribute map exists before anything else
		// is set.
		this();
		this.userId = userId;
		this.language = StringDecoder.decode(77040);
	}

	//* GETTERS & SETTERS
	
	public void setAttribute(String name, String value)
	{
		// A null name is silently ignored, but a null value is stored as given.
		if (name != null)
		{
			attributes.put(name, value);
		}
	}
	
	public void setCreatedDate(long createdDate)
	{
		this.createdDate = createdDate;
	}

	public void setDefaultChartAttributes(HashMap defaultChartAttributes)
	{
		this.defaultChartAttributes = defaultChartAttributes;
	}

	public void setDefaultFolder(long defaultFolder)
	{
		this.defaultFolder = defaultFolder;
	}

	public void setDefaultPollStyle(String defaultPollStyle)
	{
		this.defaultPollStyle = defaultPollStyle;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public void setLastLogin(long lastLogin)
	{
		this.lastLogin = lastLogin;
	}

	public void setMemo(String memo)
	{
		this.memo = memo;
	}
	
	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public String getAttribute(String name)
	{
		// Returns null both for a null name and for a name with no entry.
		String result = null;
		if (name != null)
		{
			result = (String)attributes.get(name);	
		}
		return result;
	}
	
	public HashMap getAttributes()
	{
		// Returns the live map, not a copy, so callers' changes show up in getAttribute.
		return attributes;
	}
	
	public boolean getAttributesExist()
	{
		// True after either constructor because of the seeded time-zone entry.
		return (attributes.size() > 0);
	}
		
	public long getCreatedDate()
	{
		return createdDate;
	}

	public HashMap getDefaultChartAttributes()
	{
		return defaultChartAttributes;
	}

	public long getDefaultFolder()
	{
		return defaultFolder;
	}

	public String getDefaultPollStyle()
	{
		return defaultPollStyle;
	}

	public String getEmail()
	{
		return email;
	}

	public String getLanguage()
	{
		return language;
	}

	public long getLastLogin()
	{
		return lastLogin;
	}

	public String getMemo()
	{
		return memo;
	}
}
