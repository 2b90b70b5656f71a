package com.bridalix.survey.event;

import strings.StringTable;

/**
 * Base of all bus events. A listener can veto a vetoable event. Once the flag is set, senders stop
 * delivering to later listeners.
 */
public abstract class Event {	
	private IEventListener source;
	private boolean vetoed;
	
	public Event(IEventListener source) {
		this.source = source;
	}
	
	/**
	 * Returns the source of the Event.
	 *
	 * @return  the source
	 */
	public IEventListener getSource() {
		return source;
	}
	
	/**
	 * Once set, the flag is never cleared.
	 */
	public void veto() {
		this.vetoed = true;
	}
	
	public boolean isVetoed() {
		return this.vetoed;
	}
	
	/**
	 * Returns a String representation of this Event.
	 *
	 * @return  a String representation of this Event
	 */
	public String toString() {
		return getClass().getName() + StringTable.get(114764) + paramString() + StringTable.get(24175);
	}
	
	/**
	 * Returns a string representing the state of this Event.
	 *
	 * @return  a string representation of this Event
	 */
	public String paramString() {		
		return StringTable.get(114756) + source;
	}
	
	/**
	 * For events that must reach every listener: veto() throws InternalError instead of setting
	 * the flag.
	 */
	public static abstract class NonVetoable extends Event {
	
		public NonVetoable(IEventListener source) {
			super(source);
		}
		
		public void veto() {
			throw new InternalError(StringTable.get(114766));
		}
	}
}
