/*
 * Saves a report's message pool as named attribute rows and loads those rows back into the pool.
 * saveReport walks the pool's message map, replacing one row per entry, and then updates the
 * report row itself; loadReportAttributes reads all rows for the report id and routes each value
 * to the pool setter chosen by its name. Both methods create the pool on demand when the context
 * has none, building its locale from the context's state label or, if that is empty, from a fixed
 * StringTable entry, and store it back on the context so later calls reuse it. Each call opens and
 * closes its own pooled connection.
 */
package app.export;

import app.errors.DataAccessException;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportMessages;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import com.bridalix.survey.database.SequenceManager;

public class ReportAttributeStore {

    private static final Logger log = Logger.getLogger(StringTable.get(4776));

    private static final String insertAttributeSql = "INSERT INTO OPS_ReportAttribute(ReportAttributeId, AttributeName, BigTextValue, ReportId) VALUES(?, ?, ?, ?)";
    private static final String updateReportSql = "UPDATE OPS_Report SET Heading = ?, Header = ?, Footer = ? WHERE reportId = ? ";
    private static final String deleteAttributeSql = "DELETE FROM OPS_ReportAttribute WHERE AttributeName = ? AND ReportId = ? ";
    private static final String selectAttributeSql = "SELECT AttributeName, BigTextValue FROM OPS_ReportAttribute WHERE reportId = ?";

    /**
     * Writes the context's message map and report fields using one connection. The index counter
     * is reset to 1 before each statement so that placeholders are always numbered from the first
     * position.
     */
    public void saveReport(ReportContext contxt) throws DataAccessException {
    	int index = 0;
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = ConnectionPoolManager.openConnection();
            ReportMessages pool = contxt.getPool();
            // The pool is created here rather than required from the caller, so saving a context
            // with no pool stores whatever messages the new pool's map holds for that locale.
            if(pool == null) {
              	String lang = contxt.getStateLabel();
              	if(Utilities.isNotEmpty(lang)) {
            	  pool = new ReportMessages(new Locale(lang));
              	} else {
            	  pool = new ReportMessages(new Locale(StringTable.get(77040)));
              	}
            	// Storing the new pool on the context lets the caller and any later load share it
            	// instead of rebuilding it.
            	contxt.setPool(pool);
            }
    		// The map is raw, so keys and values are cast to String; a non-String entry throws
    		// ClassCastException, which the SQLException handler does not catch, although the
    		// finally block still closes resources.
    		HashMap poolMap = pool.getMessageMap();
    		long reportId = contxt.getReportId();
    		Set keySet = poolMap.keySet();
    		Iterator itr = keySet.iterator();
    		// Each entry costs two statements, a delete and then an insert. For example, a map
    		// with 3 entries runs 3 deletes, 3 inserts and the final update, which is 7 statements
    		// in all.
    		while(itr.hasNext()) {
	    		String name = (String)itr.next();
	    		String value = (String)poolMap.get(name);
	    		// replace any stored attribute of the same name
	    		index = 1;
	            pst = con.prepareStatement(StringTable.get(211432));
	            pst.setString(index++, name);
	            pst.setLong(index++, reportId);
	            pst.execute();
	            // Closing and clearing pst after every statement keeps the finally block from
	            // closing it twice and leaves only the statement currently in use attached to any
	            // exception.
	            pst.close();
	            pst = null;
	            index = 1;
	            pst = con.prepareStatement(StringTable.get(211506));
	            // A fresh id is drawn for every inserted row, after the statement is prepared, on
	            // the same connection.
	            long attrGid = SequenceManager.nextIdWithConnection(con, 46);
	            pst.setLong(index++, attrGid);
	            pst.setString(index++, name);
	            pst.setString(index++, value);
	            pst.setLong(index++, reportId);
	            pst.executeUpdate();
	            pst.close();
	            pst = null;
    		}
    		// update the owner report's heading, header and footer
    		index = 1;
            // Bound from getElementId, getQuestionRange and getName in that order, with the report
            // id last; this runs even when the message map is empty.
            pst = con.prepareStatement(StringTable.get(211615));
            pst.setString(index++, contxt.getElementId());
            pst.setString(index++, contxt.getQuestionRange());
            pst.setString(index++, contxt.getName());
            pst.setLong(index++, reportId);
            pst.execute();
            pst.close();
            pst = null;
        } catch (SQLException se) {
            // pst is null here unless the failing statement was the one in progress, because each
            // completed statement has already been closed and cleared.
            throw new DataAccessException(StringTable.get(211693) +  se.toString(), pst);
        } finally {
            // Catches any Exception while closing and logs only its message, so cleanup never
            // throws out of the method.
            if (pst != null)  { 
            	try { 
            		pst.close(); 
            	} catch (Exception e) { 
            		log.warn(StringTable.get(211727) + e.getMessage()); } 
            }
            if (con != null) {
            	try { con.close(); } catch(Exception e) { 
            		log.warn(StringTable.get(211794) + e.getMessage());
            	} 
            }
        }
    }

    /**
     * Fills the context's pool from stored attribute rows. Messages with no stored row keep
     * whatever value the pool already held, so loading never clears a message.
     */
    public void loadReportAttributes(ReportContext contxt) throws DataAccessException {
        Connection con = null;
        PreparedStatement pst = null;
    	ResultSet rs = null;
        try {
            con = ConnectionPoolManager.openConnection();
            ReportMessages pool = contxt.getPool();
            if(pool == null) {
              	String lang = contxt.getStateLabel();
              	// Same locale fallback as saveReport: an empty or missing state label selects the
              	// StringTable locale.
              	if((lang != null) && Utilities.isNotEmpty(lang)) {
              		pool = new ReportMessages(new Locale(lang));
              	} else {
              		pool = new ReportMessages(new Locale(StringTable.get(77040)));
              	}
            	contxt.setPool(pool);
            }
            // Every attribute row for the report id is read; the order of rows is whatever the
            // query returns.
            pst = con.prepareStatement(StringTable.get(208441));
            pst.setLong(1, contxt.getReportId());
            rs = pst.executeQuery();
		
            // copy each stored attribute into the matching message of the pool
            while (rs.next()) {
	            String attrName = rs.getString(1);
	            String attrValue = rs.getString(2);
	            if(attrName.equals(StringTable.get(208520))) {
                    pool.setHeader(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208531))) {
                    pool.setSubtitle(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208541))) {
                    pool.setCaption(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208550))) {
                    pool.setDateLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208568))) {
                    pool.setAuthorLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208589))) {
                    pool.setTitleLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208602))) {
                    pool.setTypeLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208624))) {
                    pool.setScopeLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208637))) {
                    pool.setPeriodLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208653))) {
                    pool.setRowLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208675))) {
                    pool.setTotalLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208693))) {
                    pool.setAverageLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208715))) {
                    pool.setMaxLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208746))) {
                    pool.setPercentLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208774))) {
                    pool.setErrorText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208789))) {
                    pool.setWarningText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208801))) {
                    pool.setInfoText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208814))) {
                    pool.setSuccessText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208828))) {
                    pool.setFailText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208842))) {
                    pool.setEmptyText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208856))) {
                    pool.setOkText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208872))) {
                    pool.setCancelText(attrValue);
	            	continue;
	            }
	            // Each comparison looks up its name from StringTable at run time, so a changed
	            // table entry changes which stored name reaches which setter.
	            if(attrName.equals(StringTable.get(150533))) {
                    pool.setYesText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208891))) {
                    pool.setNoText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208896))) {
                    pool.setCloseText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208914))) {
                    pool.setSaveText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208942))) {
                    pool.setLoadText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208960))) {
                    pool.setDeleteText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(208988))) {
                    pool.setEditText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209006))) {
                    pool.setAddText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209034))) {
                    pool.setSearchText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209046))) {
                    pool.setExportText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209060))) {
                    pool.setPrintText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209064))) {
                    pool.setRefreshText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209078))) {
                    pool.setHelpText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209091))) {
                    pool.setExitText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209107))) {
                    pool.setFullMessage(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209125))) {
                    pool.setShortMessage(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209143))) {
                    pool.setStartText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209151))) {
                    pool.setEndText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209158))) {
                    pool.setNextText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209166))) {
                    pool.setPrevText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209174))) {
                    pool.setFirstText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209183))) {
                    pool.setLastText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209196))) {
                    pool.setMoreText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209210))) {
                    pool.setDescription(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209224))) {
                    pool.setSummary(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209240))) {
                    pool.setColumnLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209253))) {
                    pool.setChartLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209267))) {
                    pool.setLegendLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209291))) {
                    pool.setAxisLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209316))) {
                    pool.setGridLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209341))) {
                    pool.setBarLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209367))) {
                    pool.setTableLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209386))) {
                    pool.setPieLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209390))) {
                    pool.setLineLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209397))) {
                    pool.setNoteLabel(attrValue);
	            	continue;
	            }
	            // The region code and region label are routed like the other text values, as plain
	            // strings with no conversion.
	            if(attrName.equals(StringTable.get(209412))) {
                    pool.setRegionCode(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209429))) {
                    pool.setRegionLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209240))) {
                    pool.setColumnLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209440))) {
                    pool.setSumLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209457))) {
                    pool.setCountLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209429))) {
                    pool.setRegionLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209480))) {
                    pool.setMinLabel(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209506))) {
                    pool.setHintText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209521))) {
                    pool.setResetText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209545))) {
                    pool.setApplyText(attrValue);
	            	continue;
	            }
	            if(attrName.equals(StringTable.get(209566))) {
                    pool.setNotes(attrValue);
	            	continue;
	            }
	            // This is the last check; a row that reaches it without matching leaves the loop
	            // body with no effect.
	            if(attrName.equals(StringTable.get(209577))) {
                    pool.setFooter(attrValue);
	            	continue;
	            }
            }
    	} catch(SQLException se) {
            // Unlike the other handlers, the message carries the full stack trace rather than the
            // exception's toString.
            throw new DataAccessException(
            		StringTable.get(209591) + 
            		Utilities.getStackTraceAsString(se) , pst);
    	} finally {
    		// Closes in the reverse order of opening (result set, statement, connection), and each
    		// failure is logged alone, so a failure on one close does not stop the next.
    		if(rs != null) {
 				try { 
 					rs.close(); 
 				} catch(Exception e) { 
 					log.warn(StringTable.get(209613) + e.getMessage()); 
 				} 
 			}
 			if(pst != null) {
 				try { 
 					pst.close(); 
 				} catch(Exception e) { 
 					log.warn(StringTable.get(209660) + e.getMessage()); 
 				} 
 			}
        	if(con != null) {
        		try { 
        			con.close(); 
        		} catch(Exception e) { 
    			log.warn(StringTable.get(209715) + e.getMessage()); 
    		} 
    	}

    }
    }

}
