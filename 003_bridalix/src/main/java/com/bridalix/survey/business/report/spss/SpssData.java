package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * SpssData holds a list of case vectors, each case vector is a single record consists of a container for each variable. Each variable stores a single observed variable value for that case.<br/>
 */
public class SpssData {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.SpssData");

	// // Private Member Fields // //
	private ArrayList caseList = null;
	private int caseCount = 0;

	/**
	 * Getter
	 */
	protected ArrayList getCaseList() {
		return this.caseList;
	}

	/**
	 * Setter
	 */
	protected void setCaseList(final ArrayList caseList) {
		this.caseList = caseList;
	}

	protected int getNumCases() {
		if (caseList != null)
			return this.caseList.size();
		else {
			// With no list held, the count from setCaseCount is returned, so a header case count
			// can be set without holding cases.
			log.debug("SpssData.getNumCases((): case list empty, return the counted number instead.");
			return this.caseCount;
		}
	}

	protected void setCaseCount(int caseCount) {
		this.caseCount = caseCount;
	}

	/**
	 * write data according to data dictionary description (variable list)
	 * 
	 * @param ds
	 *            - output stream
	 * @throws SpssException
	 * @throws IOException
	 */
	protected void writeData(SpssDataOutputStream ds, final SpssWriter report) throws SpssException, IOException {
		// An empty or missing list only logs, and no case bytes are written.
		if (caseList == null || caseList.size() == 0)
			log.error("SpssData.insertData(): caseList not set or empty. Data will not be written to output.");
		else {
			ArrayList caseVector = new ArrayList();
			for (int i = 0; i < caseList.size(); i++) {
				// Iterate through the ArrayList of "case vector", each being an ArrayList of string "values", so need a converter for values
				caseVector = (ArrayList) caseList.get(i);
				writeCase(ds, report, caseVector);
			}
		}
	}

	/**
	 * write one case data according to data dictionary description (variable list)
	 * 
	 * @param ds
	 *            - output stream
	 * @param caseVector
	 *            - case vector, each case has X case values
	 * @throws SpssException
	 * @throws IOException
	 */
	protected void writeCase(SpssDataOutputStream ds, final SpssWriter report, ArrayList caseVector) throws SpssException, IOException {
		// Retrieve the variable list
		ArrayList varList = report.getDictionary().getVariables();
		if (varList == null || varList.size() == 0)
			log.error("SpssData.insertCase(): Variable record not set. Data case will not be written to output.");
		else {
			for (int i = 0; i < varList.size(); i++) {
				// "Case vector" refers to a single record containing each variable value in that case.
				// Retrieve actual value and convert according to its variable list counter part
				String strValue = (String) caseVector.get(i);
				// Check the variable's data type to output value according to data type
				int varType = ((SpssVariable) varList.get(i)).getType();
				switch (varType) {
				// Write according to variable type (eg. int,float,string)
				case 0:
					// Output a numeric variable
					try {
						// A null or empty value is written as -Double.MAX_VALUE.
						if (Utilities.isNullOrEmpty(strValue))
							ds.writeDouble(-1.7976931348623157E308);
						else
							ds.writeDouble(Double.valueOf(strValue).doubleValue());
					} catch (NumberFormatException e) {
						// The value is written as missing, so the variable keeps its 8 bytes.
						log.warn("SpssData.insertCase(): given numeric string does not contain a parsable number: " + strValue);
						ds.writeDouble(-1.7976931348623157E308);
					}
					break;
				case -2:
					// Output a string variable
					int varWidth = ((SpssStringVariable) varList.get(i)).getWidth();
					// Output string variable and pad to an 8-byte boundary
					if (32767 < varWidth)
						varWidth = SpssDictionary.computeSegmentedSize(varWidth);
					// Cut or space-padded to width bytes, then padded to 8: width 10 writes 10
					// bytes plus 6 spaces, the 2 slots getNominalCaseSize counts.
					strValue = padString(strValue == null ? "" : strValue, varWidth, report);
					ds.writeString(strValue, report.getEncoding());
					padToEightBytes(ds, strValue, report);
					break;
				default:
					// The variable type is neither Numeric (0) nor String (-2)
					log.error("SpssWriter.insertCase(): unsupported variable type: " + varType);
					// Any type but 0 or -2 aborts the whole write with an exception.
					throw new SpssException("variable type is unsupported or illegal: " + varType);
				}
			}
			ds.flush();
		}
	}

	/**
	 * padding method
	 * 
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	private String padString(String strParam, int widthParam, SpssWriter report) throws UnsupportedEncodingException {
		StringBuffer strBuf = new StringBuffer(strParam);
		int length = strParam.getBytes(report.getEncoding()).length;

		if (length < widthParam) {
			while (length++ < widthParam)
				strBuf.append(" ");
		} else if (widthParam < length) {
			// Cut at whole characters up to widthParam bytes, then pad to widthParam.
			String cut = Utilities.cutToBytes(strParam, widthParam, report.getEncoding());
			strBuf.setLength(cut.length());
			length = cut.getBytes(report.getEncoding()).length;
			while (length++ < widthParam)
				strBuf.append(" ");
		}

		return strBuf.toString();
	}

	/**
	 * for string, add blank byte to fill up to an 8-byte boundary
	 * 
	 * @throws IOException
	 */
	private void padToEightBytes(SpssDataOutputStream ds, String value, SpssWriter report) throws IOException {
		// 10 bytes leave 2, so 6 spaces follow, and a multiple of 8 gets none.
		int len = value.getBytes(report.getEncoding()).length % 8;
		if (len > 0) {
			while (len++ < 8)
				ds.writeByte(32);
		}
	}
}
