package com.bridalix.survey.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The tickets the server writes into a page and checks when it comes back: the survey preview and
 * chart ticket (formatSurveyLabel) and the respondent upload key (encryptId, written as hashId).
 */
public class UtilitiesTest {
	@Test
	public void ticketsAreStableButNotTheCharacterSumOfTheirInput() {
		// the same survey gets the same ticket, so the preview page and the survey page agree
		assertEquals(Utilities.formatSurveyLabel(12, "Wedding guests"), Utilities.formatSurveyLabel(12, "Wedding guests"));
		assertEquals(Utilities.encryptId(4711), Utilities.hashId(4711));
		// a client that knows only the id and name cannot work them out with encrypt's sum
		assertNotEquals(Utilities.encrypt(12, "Wedding guests"), Utilities.formatSurveyLabel(12, "Wedding guests"));
		assertNotEquals(Utilities.encrypt(4711, "4711"), Utilities.encryptId(4711));
		// names with the same letters give different tickets
		assertNotEquals(Utilities.formatSurveyLabel(12, "Wedding guests"), Utilities.formatSurveyLabel(12, "Guests wedding"));
	}
}
