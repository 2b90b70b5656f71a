package com.bridalix.survey.util;

/**
 * Wraps an internationalized message for validation errors and warnings.
 */
public class ValidationMessage
{
	
	/**
	 * The values 1, 2 and 4 are distinct bits, but type holds only the single value passed in.
	 */
	public static final int TYPE_NONE = 0; 
	public static final int TYPE_WARNING = 1; 
	public static final int TYPE_ERROR = 2; 
	public static final int TYPE_FATAL = 4; 
	
	private int type;
	
	private String key;
	/**
	 * Neither constructor sets this; it stays null until setMessage is called.
	 */
	private String message;
	private String[] args;

	/**
	 * Constructor for a new validation error.
	 */
	public ValidationMessage(int type, String key)
	{
		this.type = type;
		this.key = key;
	}

	/**
	 * Constructor for a new validation error.
	 */
	public ValidationMessage(int type, String key, String args[])
	{
		this.type = type;
		this.key = key;
		// The array is kept by reference, so later changes by the caller show through getArgs.
		this.args = args;
	}
	
	/**
	 * @return Returns the args.
	 */
	public String[] getArgs()
	{
		return args;
	}
	/**
	 * @param args The args to set.
	 */
	public void setArgs(String[] args)
	{
		this.args = args;
	}
	/**
	 * @return Returns the key.
	 */
	public String getKey()
	{
		return key;
	}
	/**
	 * @param key The key to set.
	 */
	public void setKey(String key)
	{
		this.key = key;
	}
	/**
	 * @return Returns the message.
	 */
	public String getMessage()
	{
		return message;
	}
	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @param type The type to set.
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	
}
