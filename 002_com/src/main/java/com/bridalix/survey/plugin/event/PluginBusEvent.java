/*
 * Base type for events that carry the component that raised them and a one-way veto flag. Any
 * holder may call veto and later readers check isVetoed; nothing here clears the flag once set.
 * Subclasses of NonVetoable refuse the veto outright, and toString wraps paramString, which
 * subclasses can extend, between the class name and table text.
 */
package com.bridalix.survey.plugin.event;

import strings.StringTable;

import com.bridalix.survey.plugin.IPBComponent;

public abstract class PluginBusEvent
{
	//---------------
	// Constructor
	//---------------

	public PluginBusEvent (IPBComponent 
		source)
	{
		this.source = source;
	}

	//--------------------------------
	// Bean methods: getters/setters 
	//--------------------------------

	public IPBComponent 
	getSource ()
	{
		return source;
	}

	//-----------------
	// Public methods 
	//-----------------

	public void
	veto ()
	{
		this.vetoed = true;
	}

	public boolean
	isVetoed ()
	{
		return (vetoed);
	}

	public String 
	toString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append (getClass().getName()).append (StringTable.get (193260));
		sb.append (paramString()).append (StringTable.get (193262));
		return (sb.toString ());
	}

	public String
	paramString ()
	{
		StringBuffer sb = new StringBuffer ();
		sb.append (StringTable.get (120462)).append (source);
		return (sb.toString ());
	}
	
	//------------------
	// Member variables 
	//------------------

	private IPBComponent source;
	private boolean vetoed;

	//-------------------------
	// Inner Class Declaration 
	//-------------------------

	public static abstract class NonVetoable extends PluginBusEvent
	{
		//---------------
		// Constructor
		//---------------

		public NonVetoable (IPBComponent source)
		{
			super (source);
		}
	
		//------------------
		// Overriden methods 
		//------------------

		public void
		veto ()
		{
			// A veto on this kind of event is an error, not a no-op: InternalError is thrown and
			// the flag stays false.
			throw new InternalError (StringTable.get (389369));
		}
	}
}
