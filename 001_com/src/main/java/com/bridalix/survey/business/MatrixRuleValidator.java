/*
 * Validates a matrix answer against one rule, chosen by the inherited dataType, which validate
 * dispatches to a private check method. Counting rules look up a cell group through rangeStart,
 * count the non-null answer cells inside its x and y span per column, per row or in total, and
 * compare the count with rangeEnd. Sum rules instead add numeric cells over the area from minCount
 * to precision and from maxCount to scale, and compare the sum with lowerBound. Each check returns
 * false for an unanswered matrix without marking it; on a rule failure it marks the answer
 * incomplete and sets errorText before returning false.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

import strings.StringTable;

public class MatrixRuleValidator extends QuestionValidator2 {
	/**
	 * These are the values dataType may hold; validate throws for any value not listed here.
	 */
	public static final int RULE_ANY_CELL = 1;
	public static final int RULE_ONE_PER_COLUMN = 2;
	public static final int RULE_AT_MOST_ONE_PER_COLUMN = 3;
	public static final int RULE_MIN_TOTAL = 4;
	public static final int RULE_MAX_TOTAL = 5;
	public static final int RULE_ZERO_OR_EXACT_TOTAL = 6;
	public static final int RULE_MIN_PER_ROW = 7;
	public static final int RULE_MAX_PER_ROW = 8;
	public static final int RULE_ZERO_OR_EXACT_PER_ROW = 9;
	public static final int RULE_MIN_PER_COLUMN = 10;
	public static final int RULE_MAX_PER_COLUMN = 12;
	public static final int RULE_EXACT_PER_COLUMN = 13;
	public static final int RULE_SUM_EQUALS = 14;
	public static final int RULE_SUM_BELOW = 15;
	public static final int RULE_SUM_AT_MOST = 16;
	
	private static final Logger log2 = Logger.getLogger(StringTable.get(1698));
	
	public MatrixRuleValidator(long surveyId, int type, int gaugeId) {
		super(surveyId, type, gaugeId);
	}
	
	public MatrixRuleValidator(int count, int type) {
		super(count, type);
	}
	
	public MatrixRuleValidator(QuestionValidator2 qv) {
		super(qv);
	}
	
	public boolean isIntextValidator() {
		return false;
	}
	
	/**
	 * When softOnly is set, the any-cell, one-per-column, min-total, min-per-row and
	 * min-per-column rules return true without checking; every other rule runs regardless of
	 * softOnly.
	 */
	public boolean validate(Question question, ItemSlots answer, boolean softOnly) throws ValidationException3 {
		MatrixQuestion mq = (MatrixQuestion) question;
		QuestionMatrix ma = (QuestionMatrix) answer;
		
		if (log2.isDebugEnabled())
			log2.debug(StringTable.get(134252) + getMinCount() + StringTable.get(134294) + getMaxCount() + StringTable.get(134310) + dataLength + StringTable.get(134324) + dataType);
		
		switch (dataType) {
			case RULE_ANY_CELL: {
				if (softOnly)
					return true;
				
				return requireAnyCell(mq, ma);
			}
				
			case RULE_ONE_PER_COLUMN: {
				if (softOnly)
					return true;
				
				return checkColumnCounts(mq, ma, true);
			}
				
			case RULE_AT_MOST_ONE_PER_COLUMN:
				return checkColumnCounts(mq, ma, false);
				
			case RULE_MIN_TOTAL:
				if (softOnly)
					return true;
				else
					return checkMinTotal(mq, ma);
				
			case RULE_MAX_TOTAL:
				return checkMaxTotal(mq, ma);
				
			case RULE_ZERO_OR_EXACT_TOTAL:
				return checkZeroOrExactTotal(mq, ma);				
				
			case RULE_MIN_PER_ROW: {				
				if (softOnly)
					return true;
				else
					return checkMinPerRow(mq, ma);
			}
				
			case RULE_MAX_PER_ROW:
				return checkMaxPerRow(mq, ma);
				
			case RULE_ZERO_OR_EXACT_PER_ROW:
				return checkZeroOrExactPerRow(mq, ma);				
				
			case RULE_MIN_PER_COLUMN:
				if (softOnly)
					return true;
				else
					return checkMinPerColumn(mq, ma);
				
			case RULE_MAX_PER_COLUMN:
				return checkMaxPerColumn(mq, ma);
				
			case RULE_EXACT_PER_COLUMN:
				return checkExactPerColumn(mq, ma);				
							
			case RULE_SUM_EQUALS:
				return checkSumEquals(mq, ma);
				
			case RULE_SUM_BELOW:
				return checkSumBelow(mq, ma);
				
			case RULE_SUM_AT_MOST:
				return checkSumAtMost(mq, ma);				
		}
		
		// This line is reached only when dataType matches no case, since every case returns.
		throw new ValidationException3(StringTable.get(134341) + dataType);
	}
	
	/**
	 * Passes as soon as one cell inside the group's inclusive bounds is answered. If the matrix is
	 * answered elsewhere but not in this group, the answer is marked incomplete.
	 */
	private boolean requireAnyCell(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		
		// Group type 5 is not supported by these rules
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
		
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					return true;
				}
			}
		}
		
		ma.setComplete(false);
		ma.setErrorText(errorText);
		return false;	
	}
	
	/**
	 * Counts answered cells column by column. With oneExactly, every column needs exactly one;
	 * otherwise a column may have none or one. For column counts 1, 0, 2, the strict form fails at
	 * the second column and the lenient form at the third, and the first failing column stops the
	 * scan.
	 */
	private boolean checkColumnCounts(MatrixQuestion mq, QuestionMatrix ma, boolean oneExactly) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
			
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			count = 0;
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
										
			if (oneExactly) {
				if (count != 1) {
					ma.setComplete(false);
					ma.setErrorText(errorText);
					return false;
				}
			} else {
				// It is ok to have 0
				if (count > 0 && count != 1) {
					ma.setComplete(false);
					ma.setErrorText(errorText);
					return false;
				}
			}				 
		}
		
		return true;
	}
	
	/**
	 * Counts every answered cell in the group. For group types 1 and 2 it then divides by the
	 * number of rows or columns, giving a per-line total, and fails when that total falls below
	 * rangeEnd.
	 */
	private boolean checkMinTotal(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count = 0;
								
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}			
		}
		
		// Scale if matrix groups by rows or columns
		if (grpType == 1) {
			// This is integer division: 7 answered cells over 3 rows (starty 0 to endy 2) gives 2,
			// so a rangeEnd of 3 fails.
			count /= mmg.getEndy() - mmg.getStarty() + 1;
		}
		else if (grpType == 2) {
			count /= mmg.getEndx() - mmg.getStartx() + 1;
		}
		else if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
		
		if (count < rangeEnd) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
								
		return true;
	}
	
	/**
	 * Fails when more than rangeEnd cells in the whole group are answered; unlike checkMinTotal,
	 * no per-line scaling is applied.
	 */
	private boolean checkMaxTotal(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count = 0;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
							
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}			
		}
		
		if (count > rangeEnd) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
								
		return true;
	}
	
	/**
	 * Zero answered cells passes, so the group may be left empty; otherwise the count must equal
	 * rangeEnd exactly. With rangeEnd 3, counts of 0 and 3 pass and a count of 2 fails.
	 */
	private boolean checkZeroOrExactTotal(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count = 0;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
							
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}			
		}
		
		if (count > 0 && count != rangeEnd) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
								
		return true;
	}
	
	/**
	 * Scans row by row (y outer, x inner) and fails at the first row with fewer than rangeEnd
	 * answered cells, so an empty row fails whenever rangeEnd is above 0.
	 */
	private boolean checkMinPerRow(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
		
		for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
			count = 0;
			for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
							
			if (count < rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Fails at the first row with more than rangeEnd answered cells; empty rows always pass.
	 */
	private boolean checkMaxPerRow(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
		
		for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
			count = 0;
			for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
							
			if (count > 0 && count > rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Each row must be empty or hold exactly rangeEnd answered cells: with rangeEnd 2, rows
	 * counting 0 and 2 pass and a row of 1 fails.
	 */
	private boolean checkZeroOrExactPerRow(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
		
		for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
			count = 0;
			for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
										
			if (count > 0 && count != rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Works like checkMinPerRow but scans column by column, failing at the first column with fewer
	 * than rangeEnd answered cells.
	 */
	private boolean checkMinPerColumn(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
			
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			count = 0;
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
										
			if (count < rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}				 
		}
		
		return true;
	}
	
	/**
	 * Fails at the first column with more than rangeEnd answered cells; empty columns pass.
	 */
	private boolean checkMaxPerColumn(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
			
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			count = 0;
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
										
			if (count > 0 && count > rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}				 
		}
		
		return true;
	}
	
	/**
	 * An empty column passes; a column with any answers needs exactly rangeEnd of them.
	 */
	private boolean checkExactPerColumn(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixGroup mmg = mq.getGroup(rangeStart);
		int grpType = mmg.getGroupType();
		int count;
		
		if (grpType == 5) {
			throw new ValidationException3(StringTable.get(134177) + grpType);
		}
			
		for (int x = mmg.getStartx(); x <= mmg.getEndx(); x++) {			
			count = 0;
			for (int y = mmg.getStarty(); y <= mmg.getEndy(); y++) {
				if (ma.getCell(x, y) != null) {
					count++;
				}
			}
										
			if (count > 0 && count != rangeEnd) {
				ma.setComplete(false);
				ma.setErrorText(errorText);
				return false;
			}				 
		}
		
		return true;
	}
	
	/**
	 * Adds up the answered numeric cells in the rectangle from y = minCount to precision and x =
	 * maxCount to scale, and fails unless the sum equals lowerBound. Cells the question does not
	 * define are skipped, and only question cells of type 6 or 7 count. The sum is kept as a
	 * double, so long entries are widened before they are added.
	 */
	private boolean checkSumEquals(MatrixQuestion mq, QuestionMatrix ma) {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixCell cell;
		int cellType;
		long lvalue;
		double dvalue;
		double sum = 0;
		
		for (int y = minCount; y <= precision; y++) {
			for (int x = maxCount; x <= scale; x++) {
				cell = mq.getCell(y, x);
				
				if (cell == null)
					continue;
								
				// Only cells of type 6 and 7 are summed
				cellType = cell.getType();
				if ((cellType == 6 || cellType == 7) && ma.getCell(y, x) != null) {
					// A type 6 or 7 cell left blank in the answer is skipped as having no value.
					lvalue = ma.getCell(y, x).getLongValue();
					dvalue = ma.getCell(y, x).getDoubleValue();
					
					// A long value above Long.MIN_VALUE takes priority; otherwise the double is
					// used unless it equals Double.MIN_VALUE. For example, a long of 4 adds 4 even
					// if a double is also present, while a long of Long.MIN_VALUE with a double of
					// 2.5 adds 2.5.
					if (lvalue > Long.MIN_VALUE || dvalue != Double.MIN_VALUE) {
						if (lvalue > Long.MIN_VALUE)
							sum += lvalue;
						else if (dvalue != Double.MIN_VALUE)
							sum += dvalue;
					}
				}
			}
		}
		
		if (sum != lowerBound) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sums the same area and cells as checkSumEquals and passes only when the sum is strictly
	 * below lowerBound; a sum of 10 against a lowerBound of 10 fails.
	 */
	private boolean checkSumBelow(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixCell cell;
		int cellType;
		long lvalue;
		double dvalue;
		double sum = 0;
		
		for (int y = minCount; y <= precision; y++) {
			for (int x = maxCount; x <= scale; x++) {
				cell = mq.getCell(y, x);
				
				if (cell == null)
					continue;
								
				cellType = cell.getType();
				if ((cellType == 6 || cellType == 7) && ma.getCell(y, x) != null) {
					lvalue = ma.getCell(y, x).getLongValue();
					dvalue = ma.getCell(y, x).getDoubleValue();
					
					if (lvalue > Long.MIN_VALUE || dvalue != Double.MIN_VALUE) {
						if (lvalue > Long.MIN_VALUE)
							sum += lvalue;
						else if (dvalue != Double.MIN_VALUE)
							sum += dvalue;
					}
				}
			}
		}
		
		if (sum >= lowerBound) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sums the same way and fails when the sum is at or below lowerBound, so it passes only when
	 * the sum is strictly greater: a sum of 10 with a lowerBound of 10 fails, and 10.5 passes.
	 */
	private boolean checkSumAtMost(MatrixQuestion mq, QuestionMatrix ma) throws ValidationException3 {
		if (!ma.isAnswered())
			return false;
		
		QuestionMatrixCell cell;
		int cellType;
		long lvalue;
		double dvalue;
		double sum = 0;
		
		for (int y = minCount; y <= precision; y++) {
			for (int x = maxCount; x <= scale; x++) {
				cell = mq.getCell(y, x);
				
				if (cell == null)
					continue;
								
				cellType = cell.getType();
				if ((cellType == 6 || cellType == 7) && ma.getCell(y, x) != null) {
					lvalue = ma.getCell(y, x).getLongValue();
					dvalue = ma.getCell(y, x).getDoubleValue();
					
					// Without the outer guard the outcome is the same: an entry holding
					// Long.MIN_VALUE and Double.MIN_VALUE adds nothing.
					if (lvalue > Long.MIN_VALUE)
						sum += lvalue;
					else if (dvalue != Double.MIN_VALUE)
						sum += dvalue;
				}
			}
		}
		
		if (sum <= lowerBound) {
			ma.setComplete(false);
			ma.setErrorText(errorText);
			return false;
		}
		
		return true;
	}
}
