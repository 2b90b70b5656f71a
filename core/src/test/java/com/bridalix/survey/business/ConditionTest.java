/*
 * Each test sets a condition's branch type and marked values, then calls checkValue with plain
 * answers, switching the type on the same object to compare the variants. The numeric checks also
 * cover Long.MIN_VALUE and Double.MIN_VALUE, which count as no answer.
 */
package com.bridalix.survey.business;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The checks of the branch conditions (BranchNumeric, BranchMultiple, BranchRating,
 * BranchDropdown) against an answer.
 */
public class ConditionTest {

	@Test
	public void numericBoundsAreInclusiveAndNoAnswerNeverHolds() throws Exception {
		BranchNumeric c = new BranchNumeric();
		c.setBranchType(BranchNumeric.BOTH);
		c.setIntegerMin(1);
		c.setIntegerMax(10);
		// Both ends pass, so the bounds are inclusive: 1 and 10 hold, 0 and 11 fail.
		assertTrue(c.checkValue(1L));
		assertTrue(c.checkValue(10L));
		assertFalse(c.checkValue(0L));
		assertFalse(c.checkValue(11L));

		c.setBranchType(BranchNumeric.MAX_ONLY);
		// checkValue with a double uses the decimal bounds: 2.5 equals the maximum and holds, 2.6
		// is over it.
		c.setDecimalMax(2.5);
		assertTrue(c.checkValue(2.5));
		assertFalse(c.checkValue(2.6));

		c.setBranchType(BranchNumeric.MIN_ONLY);
		c.setIntegerMin(Long.MIN_VALUE);
		// Long.MIN_VALUE would meet a minimum of Long.MIN_VALUE, yet the check fails, so that
		// value counts as no answer.
		assertFalse(c.checkValue(Long.MIN_VALUE));
		c.setDecimalMin(-1.0);
		// Double.MIN_VALUE is the smallest positive double, well above -1.0, so only its no-answer
		// meaning makes this check fail.
		assertFalse(c.checkValue(Double.MIN_VALUE));
	}

	@Test
	public void multipleChecksOnlyTheMarkedOptions() throws Exception {
		BranchMultiple c = new BranchMultiple(3);
		// Options 0 and 2 are marked; option 1 is not, so an answer with only option 1 checked
		// touches no marked option.
		c.setOptions(new boolean[] { true, false, true });
		boolean[] firstOnly = { true, false, false };
		boolean[] middleOnly = { false, true, false };

		c.setBranchType(BranchMultiple.AT_LEAST_ONE);
		// AT_LEAST_ONE holds when any marked option is checked: option 0 counts, option 1 alone
		// does not.
		assertTrue(c.checkValue(firstOnly));
		assertFalse(c.checkValue(middleOnly));

		c.setBranchType(BranchMultiple.NONE);
		// NONE is the reverse: it holds only when no marked option is checked.
		assertFalse(c.checkValue(firstOnly));
		assertTrue(c.checkValue(middleOnly));

		c.setBranchType(BranchMultiple.ALL);
		// ALL needs every marked option checked: option 0 alone misses option 2.
		assertFalse(c.checkValue(firstOnly));
		assertTrue(c.checkValue(new boolean[] { true, false, true }));
	}

	@Test
	public void ratingMatchesTheMarkedLevelsAndNoRating() throws Exception {
		BranchRating c = new BranchRating(5);
		// Levels are indexed from 0, so only level 2 of five is marked, and noneSelected adds the
		// no-rating answer -1 to the matches.
		c.setOptions(new boolean[] { false, false, true, false, false });
		c.setNoneSelected(true);

		c.setBranchType(BranchRating.ONE);
		assertTrue(c.checkValue(2));
		assertFalse(c.checkValue(3));
		assertTrue(c.checkValue(-1));
		// 5 is past the last level, 4; it matches nothing and does not throw.
		assertFalse(c.checkValue(5));

		c.setBranchType(BranchRating.NONE);
		// NONE inverts ONE: level 3 now holds, while the marked level 2 and no rating fail.
		assertFalse(c.checkValue(2));
		assertTrue(c.checkValue(3));
		assertFalse(c.checkValue(-1));
	}

	@Test
	public void dropdownComparesValuesIgnoringCase() throws Exception {
		BranchDropdown c = new BranchDropdown();
		c.setSelectedValues(new ArrayList(Arrays.asList("Red", "Blue")));
		ArrayList blue = new ArrayList(Arrays.asList("blue"));
		ArrayList green = new ArrayList(Arrays.asList("green"));

		c.setBranchType(BranchDropdown.AT_LEAST_ONE);
		// "blue" matches the selected "Blue" because the comparison ignores case.
		assertTrue(c.checkValue(blue));
		assertFalse(c.checkValue(green));

		c.setBranchType(BranchDropdown.NONE);
		assertFalse(c.checkValue(blue));
		assertTrue(c.checkValue(green));

		c.setBranchType(BranchDropdown.ALL);
		// ALL needs both selected values: "blue" alone misses "Red", while "RED" and "blue" cover
		// both.
		assertFalse(c.checkValue(blue));
		assertTrue(c.checkValue(new ArrayList(Arrays.asList("RED", "blue"))));
	}

	@Test
	public void anUnknownBranchTypeThrows() {
		BranchNumeric c = new BranchNumeric();
		// The setter accepts 9; only checkValue throws BranchException for it.
		c.setBranchType(9);
		try {
			c.checkValue(1L);
			fail("branch type 9 is no numeric check");
		} catch (BranchException expected) {
		}
	}
}
