/*
 * Saves and restores the text overrides of a report, which are held in a ReportTexts object hung
 * on the Report as its style sheet. Store and replace both ensure the report has a ReportTexts,
 * created in the report's language or in English when that language is empty. They insert one
 * OPS_ReportAttribute row per entry of getNonDefaultValues and then update heading, header and
 * footer in OPS_Report. Load reads those rows back and passes each known name to the matching
 * ReportTexts setter. Every method takes its own pooled connection and closes it in finally,
 * logging close failures instead of throwing them.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import lombok.SneakyThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ReportTextDB {
   
   /**
    * Used only to log warnings when closing a result set, statement or connection fails.
    */
   protected static Logger log = Logger.getLogger("com.bridalix.survey.database.ReportTextDB");

   /**
    * Parameters are row id, attribute name, text value and owning report id; the id is supplied by
    * the caller from SequenceManager, not generated by the table.
    */
   private final static String insertAttributeSql = "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, BigTextValue, ReportId) VALUES(?, ?, ?, ?)";
   /**
    * Writes the three report-level texts that sit in OPS_Report itself rather than in attribute
    * rows.
    */
   private final static String updateReportSql = "UPDATE OPS_Report SET Heading = ?, Header = ?, Footer = ? WHERE reportId = ? ";
   /**
    * Matches on both name and report id, so only this report's row or rows for one attribute are
    * removed.
    */
   private final static String deleteAttributeSql = "DELETE FROM OPS_ReportAttribute WHERE AttributeName = ? AND ReportId = ? ";
   /**
    * Load reads the two columns by position, name as 1 and value as 2.
    */
   private final static String selectAttributeSql = "SELECT AttributeName, BigTextValue FROM OPS_ReportAttribute WHERE reportId = ?";
 
  /**
   * Stores modified components of ReportTexts, i.e. those components that
   * are not in the default language.
   */
  public void storeReportTexts(Report report) throws PersistenceException {
	   
	  // Declared outside try so that finally can close whatever was opened before a failure.
	  Connection con = null;
	  PreparedStatement ps = null;
	  
	  try {
		  
	      // Every statement below runs on this one connection, including the sequence lookups for
	      // new row ids.
	      con = ConnectionPool2.getConnection();
  
	      ReportTexts rt = report.getStyleSheet(); 
	      // A report without texts gets a fresh ReportTexts here, so the non-default comparison
	      // below always has an object to work on.
	      if (rt == null) { // report has no report texts yet
	    	  String language = report.getLanguage();
	    	  // For language "de" the object is built for Locale("de"); when isNotEmpty rejects
	    	  // the language, English is used instead.
	    	  if (Utilities.isNotEmpty(language)) {
	    		  rt = new ReportTexts(new Locale(language));
	    	  }
	    	  else { // fall back to English
	    		  rt = new ReportTexts(new Locale("en"));
	    	  }
	    	  // Attaching the new object means later calls on the same report reuse it instead of
	    	  // creating another.
	    	  report.setStyleSheet(rt);
	      }   
	      
	      // The defaults are judged against the report's current language with the same English
	      // fallback, which can differ from the locale an existing ReportTexts was built with.
	      String language = report.getLanguage();
	      HashMap changedAttributes = null;
	      if (Utilities.isNotEmpty(language)) {
	    	  changedAttributes = rt.getNonDefaultValues(new Locale(language));    	  
	      }
	      else { // fall back to English
	    	  changedAttributes = rt.getNonDefaultValues(new Locale("en")); 
	      }

	      long reportId = report.getReportId();
	      
	      // Rows are only added here; replaceReportTexts is the method that removes earlier rows
	      // for these names first.
	      for (Iterator iterator = changedAttributes.keySet().iterator(); iterator.hasNext();) {
	    	  String attributeName = (String)iterator.next();
	    	  String attributeValue = (String)changedAttributes.get(attributeName);

	    	  // A new statement is prepared per row and closed at the end of the iteration, so at
	    	  // most one is open at a time.
	    	  ps = con.prepareStatement(insertAttributeSql); 
	    	  // The id is drawn through the same connection from SequenceManager with the argument
	    	  // 46, the same one replaceReportTexts uses for these rows.
	    	  ps.setLong(1, SequenceManager.nextIdWithConnection(con, 46));
	    	  ps.setString(2, attributeName);
	    	  ps.setString(3, attributeValue);
	    	  ps.setLong(4, reportId);
	    	  ps.executeUpdate();
	    	  ps.close();
	    	  // Clearing the reference keeps finally from closing a statement that is already
	    	  // closed; only one left open by an exception gets closed there.
	    	  ps = null;
	      }
	  
	      // update the report heading, header and footer
	      ps = con.prepareStatement(updateReportSql);
	      ps.setString(1, report.getHeading());
	      ps.setString(2, report.getHeader());
	      ps.setString(3, report.getFooter());     
	      ps.setLong(4, reportId);

	      // Runs even when no attribute differed from its default, so heading, header and footer
	      // are always written back.
	      ps.execute();
	      ps.close();
	      ps = null;
  
      } catch (SQLException e) {
         // The SQLException text and the current statement, possibly null, are passed on in the
         // PersistenceException.
         throw new PersistenceException("ReportTextDB.storeReportTexts(): " + e.toString(), ps);
      } finally {
	      // Statement is closed before the connection it belongs to.
	      if (ps != null) try { ps.close(); } catch (Exception e) { log.warn("ReportTextDB.storeReportTexts(): Cannot close PreparedStatement\n: " + e.getMessage()); }
		  if (con != null) try { con.close(); } catch (Exception e) { log.warn("ReportTextDB.storeReportTexts(): Cannot close Connection\n: " + e.getMessage()); }
	  }
  }

  /**
   * Deletes the stored attributes for every report text key and
   * stores the non-default values again.
   */
  @SneakyThrows
  public void replaceReportTexts(Report report) {
	   
	  // Same resource handling as storeReportTexts: both held outside try for cleanup in finally.
	  Connection con = null;
	  PreparedStatement ps = null;
	  
	  try {
		  
	      con = ConnectionPool2.getConnection();
  
	      ReportTexts rt = report.getStyleSheet(); 
	      
	      String language = report.getLanguage();
	      Locale locale = null;
    	  // The locale is computed once and serves both for creating a missing ReportTexts and for
    	  // judging which values are defaults.
    	  if (Utilities.isNotEmpty(language)) {
    		  locale = new Locale(language);
    	  }
    	  else { // fall back to English
    		  locale = new Locale("en");
    	  }
	      
	      // An existing ReportTexts keeps its own locale; only a missing one is created with the
	      // locale above.
	      if (rt == null) {
	    	  rt = new ReportTexts(locale);
	    	  report.setStyleSheet(rt);
	      }   
	      
	      // getValueMap supplies the full key set to clear; for example, a key reset to its
	      // default gets its old row deleted here and, not being in the non-default map, no new
	      // row, so the override disappears.
	      HashMap overridenAttributes = rt.getValueMap();
	      // Remove all stored attributes, then store the non-default ones again
	      
	      long reportId = report.getReportId();
	      
	      // One delete per key, each restricted to this report by its id.
	      for (Iterator iterator = overridenAttributes.keySet().iterator(); iterator.hasNext();) {
	    	  String attributeName = (String)iterator.next();

	    	  ps = con.prepareStatement(deleteAttributeSql); 
	    	  ps.setString(1, attributeName);
	    	  ps.setLong(2, reportId);
	    	  ps.execute();
	    	  ps.close();
	    	  ps = null;
	      }
	      
	      // Must come after the deletes: reversing the two loops would delete the rows just
	      // inserted.
	      HashMap changedAttributes = rt.getNonDefaultValues(locale);    	  

	      for (Iterator iterator = changedAttributes.keySet().iterator(); iterator.hasNext();) {
	    	  String attributeName = (String)iterator.next();
	    	  String attributeValue = (String)changedAttributes.get(attributeName);

	    	  ps = con.prepareStatement(insertAttributeSql); 
	    	  // Row ids come from the same SequenceManager call with 46 as in storeReportTexts.
	    	  ps.setLong(1, SequenceManager.nextIdWithConnection(con, 46));
	    	  ps.setString(2, attributeName);
	    	  ps.setString(3, attributeValue);
	    	  ps.setLong(4, reportId);
	    	  ps.executeUpdate();
	    	  ps.close();
	    	  ps = null;
	      }
	  
	      // update the report heading, header and footer
	      ps = con.prepareStatement(updateReportSql);
	      ps.setString(1, report.getHeading());
	      ps.setString(2, report.getHeader());
	      ps.setString(3, report.getFooter());     
	      ps.setLong(4, reportId);

	      ps.execute();
	      ps.close();
	      ps = null;
  
      } catch (SQLException e) {
         // PersistenceException leaves this method without a throws clause through Lombok's
         // @SneakyThrows, so callers are not forced by the compiler to handle it.
         throw new PersistenceException("ReportTextDB.storeReportTexts(): " + e.toString(), ps);
      } finally {
	      if (ps != null) try { ps.close(); } catch (Exception e) { log.warn("ReportTextDB.storeReportTexts(): Cannot close PreparedStatement\n: " + e.getMessage()); }
		  if (con != null) try { con.close(); } catch (Exception e) { log.warn("ReportTextDB.storeReportTexts(): Cannot close Connection\n: " + e.getMessage()); }
	  }
  }

  /**
   * Reads every attribute row of the report and copies each recognized one onto the report's
   * ReportTexts, creating and attaching that object first when the report has none; values not
   * stored keep what the ReportTexts already held.
   */
  public void loadReportTexts(Report report) throws PersistenceException {
        
	  Connection con = null;
	  PreparedStatement ps = null;
	  ResultSet rs = null;
	  
	  try {
		  
	      con = ConnectionPool2.getConnection();
	      
	      // See if there is an existing ReportTexts object on the report
	      ReportTexts reportTexts = report.getStyleSheet();
	      // Creating the object here means a report with no stored rows still ends up with a
	      // ReportTexts in its language.
	      if (reportTexts == null) {

	    	  // Create a report text object in the language of the report
	    	  String language = report.getLanguage();
	    	  // Null is rejected explicitly before isNotEmpty; either failure falls back to
	    	  // English.
	    	  if (language != null && Utilities.isNotEmpty(language)) {
	    		  reportTexts = new ReportTexts(new Locale(language));
	    	  }
	    	  else { // fall back to English
	    		  reportTexts = new ReportTexts(new Locale("en"));
	    	  }
	    	  report.setStyleSheet(reportTexts);
	      }
	      
	      // Only one query is issued, its result set read row by row.
	      ps = con.prepareStatement(selectAttributeSql);
	      ps.setLong(1, report.getReportId());
	      rs = ps.executeQuery();
	      // Each row overwrites the matching field; with several rows for one name the last one
	      // returned wins, and the query sets no order.
	      while (rs.next()) {
	         String attributeName = rs.getString(1);
	         String attributeValue = rs.getString(2);
	    	  // Names are compared by exact, case-sensitive equality; a name that matches none of
	    	  // the branches is skipped without error.
	    	  if (attributeName.equals("reportDate")) reportTexts.setReportDate(attributeValue);
	    	  else if (attributeName.equals("startDate")) reportTexts.setStartDate(attributeValue);
	    	  else if (attributeName.equals("stopDate")) reportTexts.setStopDate(attributeValue);
	    	  else if (attributeName.equals("storedRespondents")) reportTexts.setStoredRespondents(attributeValue);
	    	  else if (attributeName.equals("completedRespondents")) reportTexts.setCompletedRespondents(attributeValue);
	    	  else if (attributeName.equals("inviteeCount")) reportTexts.setInviteeCount(attributeValue); 
	    	  else if (attributeName.equals("inviteeCountResponded")) reportTexts.setInviteeCountResponded(attributeValue);
	    	  else if (attributeName.equals("responseRate")) reportTexts.setResponseRate(attributeValue);
	    	  else if (attributeName.equals("conclusionTitle")) reportTexts.setConclusionTitle(attributeValue);
	    	  else if (attributeName.equals("executiveSummaryTitle")) reportTexts.setExecutiveSummaryTitle(attributeValue);
	    	  else if (attributeName.equals("introductionTitle")) reportTexts.setIntroductionTitle(attributeValue);
	    	  else if (attributeName.equals("methodOfResearchTitle")) reportTexts.setMethodOfResearchTitle(attributeValue);
	    	  else if (attributeName.equals("preliminaryResearchReviewTitle")) reportTexts.setPreliminaryResearchReviewTitle(attributeValue);
	    	  else if (attributeName.equals("surveyResearchFindingsTitle")) reportTexts.setSurveyResearchFindingsTitle(attributeValue);
	    	  else if (attributeName.equals("frequencyTable")) reportTexts.setFrequencyTable(attributeValue);
	    	  else if (attributeName.equals("ratingItems")) reportTexts.setRatingItems(attributeValue);
	    	  else if (attributeName.equals("numericItems")) reportTexts.setNumericItems(attributeValue);
	    	  else if (attributeName.equals("dropdownItems")) reportTexts.setDropdownItems(attributeValue);
	    	  else if (attributeName.equals("multipleItems")) reportTexts.setMultipleItems(attributeValue);
	    	  else if (attributeName.equals("checkboxItems")) reportTexts.setCheckboxItems(attributeValue);
	    	  else if (attributeName.equals("checkboxChecked")) reportTexts.setCheckboxChecked(attributeValue);
	    	  else if (attributeName.equals("checkboxNotChecked")) reportTexts.setCheckboxNotChecked(attributeValue);
	    	  
	    	  else if (attributeName.equals("weight")) reportTexts.setWeight(attributeValue);
	    	  else if (attributeName.equals("code")) reportTexts.setCode(attributeValue);
	    	  else if (attributeName.equals("absoluteFrequency")) reportTexts.setAbsoluteFrequency(attributeValue);
	    	  else if (attributeName.equals("cumulativeAbsoluteFrequency")) reportTexts.setCumulativeAbsoluteFrequency(attributeValue);
	    	  else if (attributeName.equals("relativeFrequency")) reportTexts.setRelativeFrequency(attributeValue);
	    	  else if (attributeName.equals("cumulativeRelativeFrequency")) reportTexts.setCumulativeRelativeFrequency(attributeValue);
	    	  else if (attributeName.equals("adjustedFrequency")) reportTexts.setAdjustedFrequency(attributeValue);
	    	  else if (attributeName.equals("cumulativeAdjustedFrequency")) reportTexts.setCumulativeAdjustedFrequency(attributeValue);
	    	  else if (attributeName.equals("notAnswered")) reportTexts.setNotAnswered(attributeValue);
	    	  else if (attributeName.equals("totalAnswered")) reportTexts.setTotalAnswered(attributeValue);
	    	  else if (attributeName.equals("sum")) reportTexts.setSum(attributeValue);
	    	  
	    	  else if (attributeName.equals("intervalUnder")) reportTexts.setIntervalUnder(attributeValue);
	    	  else if (attributeName.equals("intervalOver")) reportTexts.setIntervalOver(attributeValue);
	    	  else if (attributeName.equals("intervalBetween")) reportTexts.setIntervalBetween(attributeValue);
	    	  else if (attributeName.equals("intervalInclusive")) reportTexts.setIntervalInclusive(attributeValue);
	    	  else if (attributeName.equals("intervalExclusive")) reportTexts.setIntervalExclusive(attributeValue);
	    	  
	    	  else if (attributeName.equals("average")) reportTexts.setAverage(attributeValue);
	    	  else if (attributeName.equals("median")) reportTexts.setMedian(attributeValue);
	    	  else if (attributeName.equals("minimum")) reportTexts.setMinimum(attributeValue);
	    	  else if (attributeName.equals("maximum")) reportTexts.setMaximum(attributeValue);
	    	  else if (attributeName.equals("variance")) reportTexts.setVariance(attributeValue);
	    	  else if (attributeName.equals("stdDeviation")) reportTexts.setStdDeviation(attributeValue);    
	    	  
	    	  else if (attributeName.equals("textListTitle")) reportTexts.setTextListTitle(attributeValue);
	    	  else if (attributeName.equals("textListTitleLastChoice")) reportTexts.setTextListTitleLastChoice(attributeValue);
	    	  else if (attributeName.equals("drilldownInfo")) reportTexts.setDrilldownInfo(attributeValue);
	    	  
	    	  else if (attributeName.equals("tableOfContents")) reportTexts.setTableOfContents(attributeValue);
	    	  else if (attributeName.equals("introduction")) reportTexts.setIntroduction(attributeValue);
	    	  else if (attributeName.equals("questionTitle")) reportTexts.setQuestionTitle(attributeValue);
	    	  else if (attributeName.equals("numericCellElementTitle")) reportTexts.setNumericCellElementTitle(attributeValue);
	    	  else if (attributeName.equals("dropdownCellElementTitle")) reportTexts.setDropdownCellElementTitle(attributeValue);
	    	  else if (attributeName.equals("checkboxCellElementTitle")) reportTexts.setCheckboxCellElementTitle(attributeValue);
	    	  else if (attributeName.equals("textInputCellElementTitle")) reportTexts.setTextInputCellElementTitle(attributeValue);
	    	  
	    	  else if (attributeName.equals("inTextElementTitle")) reportTexts.setInTextElementTitle(attributeValue);
		      
	    	  else if (attributeName.equals("row")) reportTexts.setRow(attributeValue);
	    	  else if (attributeName.equals("column")) reportTexts.setColumn(attributeValue);
	    	  
	    	  else if (attributeName.equals("noDataToReport")) reportTexts.setNoDataToReport(attributeValue);
	    			
	    	  else if (attributeName.equals("executiveSummary")) reportTexts.setExecutiveSummary(attributeValue);
	    	  else if (attributeName.equals("conclusion")) reportTexts.setConclusion(attributeValue);
	    	  
	    	  else if (attributeName.equals("introduction")) reportTexts.setIntroduction(attributeValue);
	    	  else if (attributeName.equals("methodOfResearch")) reportTexts.setMethodOfResearch(attributeValue);
	    	  else if (attributeName.equals("surveyResearchFindings")) reportTexts.setSurveyResearchFindings(attributeValue);
	    	  else if (attributeName.equals("conclusion")) reportTexts.setConclusion(attributeValue);
	    	  else if (attributeName.equals("preliminaryResearchReview")) reportTexts.setPreliminaryResearchReview(attributeValue);
	    	  
	    	  else if (attributeName.equals("numberSequence")) reportTexts.setNumberSequence(attributeValue);
	    	  else if (attributeName.equals("relativeFrequencyColumn")) reportTexts.setRelativeFrequencyColumn(attributeValue);
	    	  else if (attributeName.equals("relativeFrequencyRow")) reportTexts.setRelativeFrequencyRow(attributeValue);
	    	  
	    	  else if (attributeName.equals("reportInfo")) reportTexts.setReportInfo(attributeValue);
	    	  else if (attributeName.equals("reportSummary")) reportTexts.setReportSummary(attributeValue);
	    	  else if (attributeName.equals("show")) reportTexts.setShow(attributeValue);
	    	  else if (attributeName.equals("hide")) reportTexts.setHide(attributeValue);
	    	  
	      } 
      } catch (SQLException e) {
         // Unlike the store methods, the message carries the full stack trace of the SQLException.
         throw new PersistenceException("ReportTextDB.load(): " + Utilities.getStackTraceAsString(e), ps);
      } finally {
	      // Resources are closed in reverse order of opening: result set, statement, then
	      // connection, each independently so one failure does not stop the others.
	      if (rs != null) try { rs.close(); } catch (Exception e) { log.warn("ReportTextDB.load(): Cannot close ResultSet 1\n" + e.getMessage()); }
		  if (ps != null) try { ps.close(); } catch (Exception e) { log.warn("ReportTextDB.load(): Cannot close PreparedStatement\n: " + e.getMessage()); }
		  if (con != null) try { con.close(); } catch (Exception e) { log.warn("ReportTextDB.load(): Cannot close Connection\n: " + e.getMessage()); }
	  }
  }
}
