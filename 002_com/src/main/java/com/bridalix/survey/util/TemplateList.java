/*
 * Keeps TemplateItem objects in insertion order and offers lookup by value, reordering, reversal,
 * and conversion into TemplateBean objects localized to a user's language. Lookups scan the list
 * from the front and return the first hit.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import com.bridalix.survey.bean.TemplateBean;
import com.bridalix.survey.business.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A list of template items.
 */
public class TemplateList
{
	//---------------
	// Constructor
	//---------------

	public TemplateList ()
	{
		this.items = new ArrayList ();
	}

	//-----------------
	// Public methods 
	//-----------------

 	public void
	addItem (TemplateItem item)
	{
		this.items.add (item);
	}

	public boolean
	moveItem (TemplateItem item, int index)
	{
		// A negative index, an item not in the list, or an item already at that index all return
		// false and leave the list unchanged.
		if (index < 0)
		{
			return false;
		}

		int oldIndex = this.items.indexOf (item);

		if (oldIndex >= 0)
		{
			if (oldIndex != index)
			{
				// Removal shortens the list before insertion, so index counts positions without
				// the item: moving A to 2 in [A,B,C] gives [B,C,A], and index must be at most size
				// minus one.
				this.items.remove (item);
				this.items.add (index, item);

				return (true);
			}
		}

		return (false);
	}

	public void
	setItem (int index, TemplateItem item)
	{
		this.items.set (index, item);
	}

 	public TemplateItem 
	getItem (int index)
	{
		return ((TemplateItem) this.items.get (index));
	}

	public boolean
	isEmpty ()
	{
		return (this.items.isEmpty());
	}

	public int 
	size ()
	{
		return (this.items.size());
	}

	public Iterator
	iterator ()
	{
		return (this.items.iterator());
	}

	public void
	reverse ()
	{
		Collections.reverse (this.items);
	}

	public TemplateItem findByValue (String value)
	{
		for (int i = 0; i < size (); i++)
		{
			TemplateItem item = getItem (i);
	
			// The match ignores case; null is returned when no item matches.
			if (item.getValue ().equalsIgnoreCase(value))
			{
				return (item);
			}
		}

		return (null);
	}

	public ArrayList
	buildTemplateBeans (User user)
	{
		String prefs = user.getUserInfo ().getLanguage ();

		ArrayList beans = new ArrayList (); 

		for (int i = 0; i < size (); i++)
		{
			TemplateItem item = getItem (i);

			TemplateBean bean = new TemplateBean ();
			// Only the name and description are localized with the user's language; the value and
			// the three URLs are copied unchanged.
			bean.setDescription (Utilities.getLocalizedText (item.getDescription (), prefs));
			bean.setName (Utilities.getLocalizedText (item.getName (), prefs));
			bean.setValue (item.getValue ());
			bean.setPreviewUrl (item.getPreviewUrl ());
			bean.setThumbUrl (item.getThumbUrl ());	
			bean.setUrl (item.getUrl());	

			beans.add (bean);
		}

		return (beans);
	}

	public TemplateItem 
	findDefault ()
	{
		return (findByValue (StringTable.get (157890)));	
	}

	//------------------
	// Member variables 
	//------------------

	private ArrayList items;
}
