package com.bridalix.survey.plugin.event;

import strings.StringTable;

import com.bridalix.survey.plugin.IPBComponent;

/**
 * Root of all plugin bus events. It carries the originating component and a veto flag that
 * listeners share.
 */
public abstract class PluginBusEvent {

	private IPBComponent source;
	/**
	 * Starts false. Once veto() sets it, nothing here clears it again.
	 */
	private boolean vetoed;
	
	/**
	 * Constructor
	 * @param source the plugin that is the source of the event
	 */
    public PluginBusEvent(IPBComponent source) {
        this.source = source;
    }

    /**
    * Returns the source component that triggered the event.
    * @return the source of the event
    */
    public IPBComponent getSource() {
		return source;
	}
    
	/**
	 * marks the event as vetoed
	 */
	public void veto(){
	    this.vetoed = true;
	}
	
	/**
	 * checks whether the event was vetoed or not
	 * @return true if it is vetoed, false otherwise
	 */
	public boolean isVetoed(){
		return this.vetoed;
	}
	
	/**
	 * returns a string representation of this object.
	 * @return a string representation of this object.
	 */
	public String toString(){
	    // Subclasses change this text by overriding paramString, not toString.
	    return getClass().getName() + StringTable.getString(186519) + paramString() + StringTable.getString(186521);
	}
    
    /**
	 * Returns a string representing the state of this event.
	 * @return  a string representing the state of this event.
	 */
	public String paramString(){
        // A null source prints as "null" here and does not throw.
        return StringTable.getString(114756) + source;
	}
	
	/**
	 * For events that cannot be vetoed. veto() throws InternalError, so isVetoed always stays
	 * false.
	 */
	public static abstract class NonVetoable extends PluginBusEvent {
	    public NonVetoable( IPBComponent source) {
	        super( source);
	    }
	    
	    public void veto(){
	        throw new InternalError( StringTable.getString(374831));
	    }
	}
}
