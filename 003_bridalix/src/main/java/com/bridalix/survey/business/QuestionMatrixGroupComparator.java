package com.bridalix.survey.business;

import java.util.Comparator;

/**
 * Compare method of this class is used to sort the Goup object list.
 */
final class QuestionMatrixGroupComparator implements Comparator
{
	public QuestionMatrixGroupComparator()
	{
	}

	/**
	 * Groups are ordered by starty and then startx, both ascending. Example: (y=0, x=5) sorts
	 * before (y=1, x=0). Equal starting cells compare as 0.
	 */
	@Override
	public int compare(Object obj1, Object obj2)
	{
		// Coming in groups are sort in ascending order:
		//	leftSide.compareTo(rightSide) > 0
		// e.g. returns >0 when 'leftSide' is after 'rightSide'
		QuestionMatrixGroup group1 = (QuestionMatrixGroup)obj1;
		QuestionMatrixGroup group2 = (QuestionMatrixGroup)obj2;

		if (group1.getStarty()==group2.getStarty() &&
			group1.getStartx()==group2.getStartx())
				return 0;

		// Just compare the the group column and row indexes:
		if (group1.getStarty()>group2.getStarty())
			return 1;
		else if (group1.getStarty()<group2.getStarty())
			return -1;
		else if (group1.getStarty()==group2.getStarty())
		{
			if (group1.getStartx()>group2.getStartx())
				return 1;
			else if (group1.getStartx()<group2.getStartx())
				return -1;
		}
		return 0;
	}
}
