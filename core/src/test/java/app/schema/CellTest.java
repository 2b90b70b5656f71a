/*
 * Checks that the Cell constructor fills text, label and column in that order, and that setting
 * text and column changes only those two, leaving the label as it was.
 */
package app.schema;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CellTest {

	@Test
	public void settersChangeWhatTheGettersReturn() {
		Cell cell = new Cell("OPS_Survey", "SurveyIndex", "SurveyId");
		assertEquals("OPS_Survey", cell.getText());
		assertEquals("SurveyIndex", cell.getLabel());
		assertEquals("SurveyId", cell.getColumn());

		cell.setText("OPS_Report");
		cell.setColumn("ReportId");
		assertEquals("OPS_Report", cell.getText());
		assertEquals("ReportId", cell.getColumn());
		assertEquals("SurveyIndex", cell.getLabel());
	}
}
