/*
 * Extends a row of item slots with a growable list of strings. The row counts as incomplete when
 * the list holds anything, in addition to the slot and parent checks. Its storage methods hand
 * this row, or its sort order, to a ResponseDropdownDao.
 */
package com.bridalix.survey.business;

import errors.SurveyException;
import errors.QuestionDeleteDao;
import app.survey.store.ResponseDropdownDao;

import java.sql.Connection;
import java.util.ArrayList;

public class ValueList extends ItemSlots implements QuestionDeleteDao
{
	/**
	 * Created with room for one entry; add appends without checking for duplicates.
	 */
	private ArrayList values; 

	public ValueList(int itemSlots)
	{
		super(itemSlots);
		values = new ArrayList(1);
	}

	public ValueList(int itemSlots, long sortOrder)
	{
		super(itemSlots, sortOrder);
		values = new ArrayList(1);
	}

	/**
	 * Looks for an exact, case-sensitive match, so contains("A") is false when only "a" is stored;
	 * a null item gives false.
	 */
	public boolean contains(String item)
	{
		if (values != null && item != null)
		{
			for (int i = 0; i < values.size(); i++)
			{
				String buffer = (String) values.get(i);

				if (buffer != null && buffer.equals(item))
				{
					return true;
				}
			}

		} //if

		return false;
	}

	public void add(String item)
	{
		values.add(item);
	}

	/**
	 * The parent and slot checks run first, and any stored value also makes the row incomplete.
	 */
	public boolean isComplete()
	{
		boolean complete = super.isComplete();

		if (complete && values.size() > 0)
		{
			complete = false;
		}

		return complete;
	}

	/**
	 * Returns the live list, so changes through it affect this row.
	 */
	public ArrayList getValues()
	{
		return values;
	}

	/**
	 * Compares ignoring case, unlike contains, so removeValue("A") removes a stored "a".
	 */
	public void removeValue(String feBuffer)
	{
		String buffer;

		for (int i = 0; i < values.size(); i++)
		{
			buffer = (String) values.get(i);

			if (buffer.equalsIgnoreCase(feBuffer))
			{
				values.remove(i);
			}
		} //for

	}

	public void clear()
	{
		values.clear();
	}

	public void removeQuestion(Connection c, Question question) throws SurveyException
	{
		new ResponseDropdownDao().insertQuestionLogic(c, question, this);
	}

	public void updateQuestionState(Connection c, Question question) throws SurveyException
	{
		new ResponseDropdownDao().updateQuestionLogic(c, question, this);
	}

	/**
	 * Identifies the rows to delete by the owner id together with this row's sort order.
	 */
	public void deleteQuestionById(Connection connection, long ownerId) throws SurveyException
	{
		new ResponseDropdownDao().deleteQuestionLogic(connection, ownerId, getSortOrder());
	}

} //class ValueList
