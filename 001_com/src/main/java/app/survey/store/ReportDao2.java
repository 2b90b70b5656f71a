/*
 * Saves and loads the LocaleMessages of a SurveyDocument as name and value rows in a report
 * attribute table, keyed by the document's survey id. Before any database work, both methods make
 * sure the document has a LocaleMessages. If it has none, they build one from the locale string in
 * the notes field, or from a default locale read from StringTable, and set it on the document, so
 * even a load with no stored rows leaves the document with a template. saveReport writes every
 * message-map entry as a fresh attribute row and then updates the report's footer, error and help
 * texts. loadReport reads the rows back and routes each one by name to a LocaleMessages setter.
 */
package app.survey.store;

import errors.SurveyException;
import app.report.LocaleMessages;
import app.report.SurveyDocument;
import app.strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class ReportDao2 {
	/**
	 * Uses the same StringTable logger name as PropertyDao. It only receives warnings when closing
	 * fails.
	 */
	private static final Logger logger = Logger.getLogger(StringTable.get(3181));

    /**
     * Replaces the stored attributes that match the document's current message keys. Stored rows
     * whose names are no longer in the map are not deleted here.
     */
    public void saveReport(SurveyDocument report) throws SurveyException {
        Connection cnxn = null;
        PreparedStatement stmt = null;

        try {
            cnxn = ConnectionPoolManager.openConnection();
            
            // get the locale messages object
			LocaleMessages localeMessages = report.getTemplate();
			
			// If it does not exist,  create a new localeMessages object
			// and set to survey document.
			if (localeMessages==null){
				// Get locale from notes field.
				String locale = report.getNotes();
				if (Utilities.isNotEmpty(locale)){
					// The notes string is passed whole as the Locale language, so "fr" yields
					// French, while a value such as "fr_CA" is not split into a language and a
					// country.
					localeMessages = new LocaleMessages(new java.util.Locale(locale));
				} else {
					// The notes field is empty (fallback).
					// Use the default locale.
					localeMessages = new LocaleMessages(new java.util.Locale(StringTable.get(74851)));
				}
				// Assign localeMessages to survey doc.
				report.setTemplate(localeMessages);
			}
			
            // The map is a raw HashMap. Keys and values are cast to String, so a non-String entry
            // throws ClassCastException, and that exception is not wrapped in SurveyException.
            HashMap table = localeMessages.getMessageMap();
            Iterator items = table.keySet().iterator();
			// The survey id is read once and keys both the attribute rows and the final report
			// update.
			long reportId = report.getSurveyId();
            while(items.hasNext()) {

                 String attributeName = (String)items.next();
                
                 String attributeTextValue = (String)table.get(attributeName);
				
			
				// To be sure that the attribute doesn't already exist,
				// if so, overwrite.
                stmt = cnxn.prepareStatement(StringTable.get(204455));
                // The delete binds the attribute name first and the report id second, so a second
                // save of the same key leaves one row for it, not two.
                stmt.setString(1, attributeName);
                stmt.setLong(2, reportId);
                stmt.execute();
                // Each statement is closed and set to null before the next is prepared. The
                // finally block then closes only a statement that is still open, and a failure
                // reports the statement that was running.
                stmt.close();
                stmt = null;

                stmt = cnxn.prepareStatement(StringTable.get(204529));
                // Each attribute gets its own key from SequenceIdAllocator, with 46 as its
                // argument. A map with 10 entries therefore draws 10 ids and runs 20 statements
                // before the report update.
                long reportAttributeId = SequenceIdAllocator.nextId(cnxn, 46);
                stmt.setLong(1, reportAttributeId);
                stmt.setString(2, attributeName);
                stmt.setString(3, attributeTextValue);
                stmt.setLong(4, reportId);
                stmt.executeUpdate();
                stmt.close();
                stmt = null;
            }
            
			// This update runs even when the message map is empty. The bind order is footer, error
			// text, help text, then the report id last.
			stmt = cnxn.prepareStatement(StringTable.get(204638));
            stmt.setString(1, report.getFooter());
            stmt.setString(2, report.getErrorText());
            stmt.setString(3, report.getHelpText());
            stmt.setLong(4, reportId);
            stmt.execute();
            stmt.close();
            stmt = null;
			
        }
        catch(SQLException e) {
            // stmt is whichever statement was open at the moment of failure, or null if the
            // failure fell between two statements.
            throw new SurveyException(StringTable.get(204716)+e.toString(), stmt);
        }
        finally {
            // This block catches Exception, not only SQLException, so no error thrown while
            // closing escapes the finally block.
            if(stmt != null)
                try { stmt.close(); } catch(Exception e) {
                    logger.warn(StringTable.get(204750)+e.getMessage());
                }

            if(cnxn != null)
                try { cnxn.close(); } catch(Exception e) {
                    logger.warn(StringTable.get(204817)+e.getMessage());
                }
        }
    }

    /**
     * Fills the document's LocaleMessages from the stored attribute rows. Setters whose names
     * never appear in the rows keep whatever values the template already had.
     */
    public void loadReport(SurveyDocument report) throws SurveyException {

        Connection cnxn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            cnxn = ConnectionPoolManager.openConnection();
			
			// Get locale messages object
			LocaleMessages localeMessages = report.getTemplate();
			
			// If it doesn't exist, create a new localeMessages object
			// and assign to survey doc.
			if (localeMessages==null){
				// Get locale from notes field.
				String locale = report.getNotes();
				// Unlike saveReport, this branch checks for null explicitly before calling
				// Utilities.isNotEmpty. Either way, an absent locale falls back to the StringTable
				// default.
				if (locale!=null && Utilities.isNotEmpty(locale)){
					localeMessages = new LocaleMessages(new java.util.Locale(locale));
				} else {
					// Use default locale.
					localeMessages = new LocaleMessages(new java.util.Locale(StringTable.get(74851)));
				}
				// Assign to report
				report.setTemplate(localeMessages);
			}
			
			
            // All attribute rows for the survey id are read in a single query, and each row
            // carries the name in column 1 and the text value in column 2.
            stmt = cnxn.prepareStatement(StringTable.get(201483));
            stmt.setLong(1, report.getSurveyId());
            rs = stmt.executeQuery();
			
            while(rs.next()) {
                // A null name from the database makes the equals call below throw
                // NullPointerException. That exception is not wrapped in SurveyException.
                String attributeName = rs.getString(1);
				String attributeValue = rs.getString(2);
				// In this chain the first equal name wins and later branches are not tested. A
				// name that matches no branch is ignored without any log entry.
				if (attributeName.equals(StringTable.get(201562))){
					localeMessages.setMessagePut(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201573))){
					localeMessages.setMessageToString(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201583))){
					localeMessages.setMessageI3(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201592))){
					localeMessages.setMessageZ(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201610))){
					localeMessages.setMessageC(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201631))){
					localeMessages.setMessageB(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201644))){
					localeMessages.setMessageD(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201666))){
					localeMessages.setMessageF(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201679))){
					localeMessages.setMessageJ2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201695))){
					localeMessages.setMessageA2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201717))){
					localeMessages.setMessageG2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201735))){
					localeMessages.setMessageK2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201757))){
					localeMessages.setMessageM2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201788))){
					localeMessages.setMessageO2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201816))){
					localeMessages.setMessageZ2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201831))){
					localeMessages.setMessageC2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201843))){
					// setMessageR is also reached by a second name further down. If both rows
					// exist, the value from whichever row is read last is kept.
					localeMessages.setMessageR(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201856))){
					localeMessages.setMessageD2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201870))){
					localeMessages.setMessageF2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201884))){
					localeMessages.setMessageJ(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201898))){
					localeMessages.setMessageS(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201914))){
					localeMessages.setMessageA(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(143916))){
					localeMessages.setMessageE(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201933))){
					localeMessages.setMessageG(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201938))){
					localeMessages.setMessageH(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201956))){
					localeMessages.setMessageK(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(201984))){
					localeMessages.setMessageL(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202002))){
					localeMessages.setMessageM(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202030))){
					localeMessages.setMessageN(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202048))){
					localeMessages.setMessageO(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202076))){
					localeMessages.setMessageR(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202088))){
					localeMessages.setMessageGetMessage(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202102))){
					localeMessages.setMessageU(attributeValue);
			
				} else if (attributeName.equals(StringTable.get(202106))){
					localeMessages.setMessageV(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202120))){
					localeMessages.setMessageW(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202133))){
					localeMessages.setMessageX(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202149))){
					localeMessages.setMessageII(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202167))){
					localeMessages.setMessageT2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202185))){
					localeMessages.setMessageCI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202193))){
					localeMessages.setMessageBI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202200))){
					localeMessages.setMessageDI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202208))){
					localeMessages.setMessageFI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202216))){
					localeMessages.setMessageJI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202225))){
					localeMessages.setMessageSI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202238))){
					localeMessages.setMessageAI(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202252))){
					// A few names go to setters such as setMessageTitle and setMessageHeader
					// instead of the lettered ones. They are matched in the same first-match way
					// as every other branch.
					localeMessages.setMessageTitle(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202266))){
					localeMessages.setMessageClone(attributeValue);
				
				} else if (attributeName.equals(StringTable.get(202282))){
					localeMessages.setMessageE2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202295))){
					localeMessages.setMessageRW(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202309))){
					localeMessages.setMessageU2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202333))){
					localeMessages.setMessageY(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202358))){
					localeMessages.setMessageHeader(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202383))){
					localeMessages.setMessageX2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202409))){
					localeMessages.setMessageP2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202428))){
					localeMessages.setMessageT(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202432))){
					localeMessages.setMessageV2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202439))){
					localeMessages.setMessageW2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202454))){
					localeMessages.setMessageS2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202471))){
					localeMessages.setMessageE2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202282))){
					localeMessages.setMessageE2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202482))){
					localeMessages.setMessageH2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202499))){
					localeMessages.setMessageN2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202471))){
					localeMessages.setMessageH2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202522))){
					localeMessages.setMessageL2(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202548))){
					// Three different stored names all feed setMessageQ3, so when more than one is
					// present, the value read last replaces the earlier ones.
					localeMessages.setMessageQ3(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202563))){
					localeMessages.setMessageQ3(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202587))){
					localeMessages.setMessageQ3(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202608))){
					localeMessages.setMessageQ(attributeValue);
					
				} else if (attributeName.equals(StringTable.get(202619))){
					// This is the last branch. Names that reach past it leave localeMessages
					// unchanged.
					localeMessages.setMessageZI(attributeValue);
					
				}

			}

        }
        catch(SQLException e) {
            // Unlike the other failure paths, this message carries the full stack trace text from
            // Utilities, not just the SQLException's toString.
            throw new SurveyException(StringTable.get(202633)+Utilities.getStackTraceAsString(e), stmt);
        }
        finally {
            // The result set, the statement and the connection are each closed in their own try
            // block, so a failure on one still lets the rest close.
            if(rs != null)
                try { rs.close(); } catch(Exception e) {
                    logger.warn(StringTable.get(202655)+e.getMessage());
                }

            if(stmt != null)
                try { stmt.close(); } catch(Exception e) {
                    logger.warn(StringTable.get(202702)+e.getMessage());
                }

            if(cnxn != null)
                try { cnxn.close(); } catch(Exception e) {
                    logger.warn(StringTable.get(202757)+e.getMessage());
                }
        }
    }


    private static final String insertAttributeSql =
        "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, " +
        "BigTextValue, ReportId) VALUES(?, ?, ?, ?)";


    private static final String updateReportSql =
        "UPDATE OPS_Report SET Heading = ?, Header = ?, Footer = ? "+
		"WHERE reportId = ? ";

    private static final String deleteAttributeSql = "DELETE FROM OPS_ReportAttribute " +
	        "WHERE AttributeName = ? AND ReportId = ? ";

    private static final String selectAttributeSql =
        "SELECT AttributeName, BigTextValue FROM OPS_ReportAttribute " +
        "WHERE reportId = ?";


}
