/*
 * Describes one row of fixed-size item slots: an array of PipingValue entries, an optional parent
 * value, row text, sort order, a modification time and visible and enabled flags. The slot count
 * is fixed when the row is built. Index errors in the slot accessors are rethrown as
 * IllegalArgumentException. isComplete reports whether neither the parent nor any slot holds a
 * non-empty value. ValueList builds on this check.
 */
package com.bridalix.survey.business;

public class ItemSlots
{
	private PipingString text;

	private PipingValue[] items;
	
	private PipingValue parent;

	private long lastModified;

	private long sortOrder;

	private boolean visible;

	private boolean enabled;

	/**
	 * Every slot starts null; enabled starts true, while visible starts false and sortOrder starts
	 * at 0.
	 */
	public ItemSlots(int itemSlots)
	{
		items = new PipingValue[itemSlots];
		enabled = true;
	}

	public ItemSlots(int itemSlots, long sortOrder)
	{
		items = new PipingValue[itemSlots];
		this.sortOrder = sortOrder;
		enabled = true;
	}

	public void setText(PipingString text)
	{
		this.text = text;
	}

	/**
	 * Any failure while storing, such as an index outside 0..length-1, is turned into an
	 * IllegalArgumentException whose message ends with the bad index.
	 */
	public void setItem(int index, PipingValue item) throws IllegalArgumentException
	{
		try
		{
			items[index] = item;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(I.I_2.I(88958) + index);
		}

	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public void setSortOrder(long sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * Set the parent item
	 * 
	 * @param parent
	 *            A parent item, or null
	 */
	public void setParent(PipingValue parent)
	{
		this.parent = parent;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public PipingString getText()
	{
		return text;
	}

	/**
	 * The rethrown message carries the index and the original exception text, so an out-of-range
	 * read is reported with its cause.
	 */
	public PipingValue getItem(int index) throws IllegalArgumentException
	{
		try
		{
			return items[index];
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(I.I_2.I(88913) + index + I.I_2.I(68806) + e.toString());
		}
	}

	/**
	 * Returns the internal array itself, so writing through it changes this row's slots.
	 */
	public PipingValue[] getItems()
	{
		return items;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public long getSortOrder()
	{
		return sortOrder;
	}

	public PipingValue getParent()
	{
		return parent;
	}

	/**
	 * Test for row with no essentials set
	 */
	public boolean isComplete()
	{
		boolean complete = true;

		if (parent != null && !parent.isEmpty())
		{
			complete = false;
		}
		else if (items != null)
		{
			// The loop also tests complete, so it stops at the first slot that holds a non-empty
			// value.
			for (int i = 0; complete && i < items.length; i++)
			{
				if (items[i] != null && !items[i].isEmpty())
				{
					complete = false;
				}
			}
		}

		return complete;
	}

	/**
	 * Test for visibility
	 * 
	 * @return The visibility
	 */
	public boolean isVisible()
	{
		return visible;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Sets the slot back to null. A bad index becomes an IllegalArgumentException that names the
	 * index, as in setItem.
	 */
	public void clearItem(int index)
	{
		try
		{
			items[index] = null;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(I.I_2.I(88866) + index);
		}

	}

} //class ItemSlots
