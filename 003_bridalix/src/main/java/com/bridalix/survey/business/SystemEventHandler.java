package com.bridalix.survey.business;

/**
 * The SystemEventHandler handles the system event of type 0 by reloading the system information.
 */

class SystemEventHandler implements ClusterEventListener
{
	long id;

	@Override
	public void setId( long id )
	{
		this.id = id;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void handleClusterEvent( ClusterEvent event )
	{
		// Only type 0 is handled; status 0 is set after the reload, and other types are left
		// unchanged.
		int type = event.getType();
		
		switch( type )
		{
			case 0:
				SystemGlobals.loadSystemInfo( true );
				event.setStatus( 0 );
				break;
		}
	
	}
}
