/*
 * Simple id and name pair that Folder uses to return subfolder and survey listings. Only package
 * code or subclasses can create one, but the public setters let anyone change it afterwards.
 */
package com.bridalix.survey.plugin.api;

public class ListItem
{
    private long    itemId;
    private String  itemName;

    protected ListItem( long itemId, String itemName )
    {
        setItemId( itemId );
        setItemName( itemName );
    }

    public void setItemId( long id )
    {
       itemId = id;
    }

    public void setItemName( String n )
    {
        itemName = n;
    }

	/**
		Returns item id.
	*/
	public long getItemId()
	{
		return itemId;
	}

	/**
		Returns item name.
	*/
	public String getItemName()
	{
		return itemName;
	}

}
