/*
 * Checks that ReportPortal still reports changed properties after setCreatedBy, even when a later
 * setCreatedDate passes 0.
 */
package com.bridalix.survey.reportportal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportPortalTest {

	@Test
	public void unchangedCreatedDateKeepsEarlierCreatorChange() {
		ReportPortal portal = new ReportPortal(null);
		portal.setCreatedBy(7L);
		portal.setCreatedDate(0L);
		assertTrue(portal.isPropertiesChanged());
	}
}
