package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.constants.SpssFileConstants;
import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * SpssDictionary holds data dictionary, variable list and documentation information for a SPSS file. Responsible for writing file header, dictionary, documents and associated blocks. <br/>
 * 
 * SPSS Data File Structure: <br/>
 * - Header and data dictionary sections <br/>
 * Data File Header <br/>
 * Variable Records <br/>
 * Value Labels <br/>
 * Informational Subtype Records (machine, float, variable display, long variable names, very long strings, ...) <br/>
 * Document Record <br/>
 * Termination Record <br/>
 * - Raw data section <br/>
 */
public class SpssDictionary {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.SpssDictionary");

	// // Private Member Fields // //
	private FileHeaderWriter fileHeader;
	private DocumentWriter docWriter;
	private SpssFileInfo varDisplayWriter;
	private LongVariableNamesWriter longVarNamesWriter;
	private SpssMissingValues veryLongStringWriter;

	private ArrayList variables;
	private ArrayList valueLabels;
	private int nominalCaseSize;

	/**
	 * Constructor of SpssDictionary
	 */
	public SpssDictionary() {
		this.fileHeader = new FileHeaderWriter();
		this.variables = new ArrayList();
		this.valueLabels = new ArrayList();
	}

	/**
	 * Getter for FileHeaderWriter
	 */
	protected FileHeaderWriter getFileHeaderWriter() {
		return this.fileHeader;
	}

	/**
	 * Getter for Variable List
	 */
	protected ArrayList getVariables() {
		// Only logs; callers still get the list the constructor created.
		if (variables == null || variables.size() == 0)
			log.warn("SpssDictionary.getVarList(): Variables not set yet.");

		return this.variables;
	}

	/**
	 * Getter for ValueLabelSets List
	 */
	protected ArrayList getValueLabels() {
		return this.valueLabels;
	}

	/**
	 * Getter for DocumentWriter
	 */
	protected DocumentWriter getDocWriter() {
		if (docWriter == null)
			log.warn("SpssDictionary.getDocWriter(): Document Writer not set yet.");

		return this.docWriter;
	}

	/**
	 * Setter of DocumentWriter
	 */
	protected void setDocWriter(final DocumentWriter docWriter) {
		this.docWriter = docWriter;
	}

	/**
	 * Getter for SpssFileInfo
	 */
	protected SpssFileInfo getVarDisplayWriter() {
		if (varDisplayWriter == null)
			log.warn("SpssDictionary.getVarDisplayParamWriter(): Variable Display Parameter not set yet.");

		return this.varDisplayWriter;
	}

	/**
	 * Setter for SpssFileInfo
	 */
	protected void setVarDisplayWriter(final SpssFileInfo varDisplayWriter) {
		this.varDisplayWriter = varDisplayWriter;
	}

	/**
	 * Getter for LongVariableNamesWriter
	 */
	protected LongVariableNamesWriter getLongVarNamesWriter() {
		if (longVarNamesWriter == null)
			log.warn("SpssDictionary.getLongVarNamesWriter(): Long Variable Names not set yet.");

		return this.longVarNamesWriter;
	}

	/**
	 * Setter for LongVariableNamesWriter
	 */
	protected void setLongVarNamesWriter(LongVariableNamesWriter longVarNamesWriter) {
		this.longVarNamesWriter = longVarNamesWriter;
	}

	/**
	 * Getter for SpssMissingValues
	 */
	protected SpssMissingValues getVeryLongStringWriter() {
		if (veryLongStringWriter == null)
			log.warn("SpssDictionary.getVeryLongStringWriter(): Very Long String not set yet.");

		return this.veryLongStringWriter;
	}

	/**
	 * Setter for SpssMissingValues
	 */
	protected void setVeryLongStringWriter(SpssMissingValues veryLongStringWriter) {
		this.veryLongStringWriter = veryLongStringWriter;
	}

	/**
	 * get nominal case width (byte4-7 field of SPSS file)
	 * 
	 * @throws SpssException
	 */
	protected int getNominalCaseSize() throws SpssException {
		ArrayList varList = getVariables();
		if (varList == null || varList.size() == 0) {
			log.error("SpssDictionary.getNominalCaseSize(): Variable record not set.");
			// Returns 0 without resetting the nominalCaseSize field.
			return 0;
		} else {
			int blockCount = 0;
			int length = 0;

			// Reset on each call so repeated calls do not add up.
			nominalCaseSize = 0;
			for (int i = 0; i < varList.size(); i++) {
				int varType = ((SpssVariable) varList.get(i)).getType();
				switch (varType) {
				case 0:
					// A numeric value fills one 8-byte slot.
					++nominalCaseSize;
					break;
				case -2:
					length = ((SpssStringVariable) varList.get(i)).getWidth();
					if (32767 < length)
						length = computeSegmentedSize(length);
					// A string fills ceil(width / 8) slots: width 10 takes 2, so one numeric and
					// one such string give 3.
					blockCount = (int) Math.ceil(length / 8.0);
					nominalCaseSize += blockCount;
					break;
				default:
					// The variable type is neither Numeric (0) nor String (-2)
					log.error("SpssDictionary.getNominalCaseSize(): unsupported variable type.");
					// Unsupported types abort here, while checkVarType and indexOf return an error
					// code instead.
					throw new SpssException("variable type is unsupported or illegal: " + varType);
				}
			}
		}

		return nominalCaseSize;
	}

	/**
	 * append a new variable to the dictionary
	 * 
	 * @param newVariable
	 */
	protected void addVariable(final SpssVariable newVariable) {
		// Append the new variable to the end of the list
		variables.add(newVariable);
	}

	/**
	 * append a new value label to the dictionary
	 * 
	 * @param valueLabel
	 */
	protected void addValueLabel(final SpssValueLabelSet valueLabel) {
		// Append the new value label to the end of the list
		valueLabels.add(valueLabel);
	}

	/**
	 * check the variable data type
	 * 
	 * @param index
	 * @return int, the variable type 0 or -2 found at the index, -1 if none starts there, -3 on error
	 */
	protected int checkVarType(final int index) {
		// index counts 8-byte slots of a case, not list positions, and only a variable's first
		// slot returns its type. With numeric, string of width 20, numeric: slot 0 gives 0, slot 1
		// gives -2, slots 2-3 give -1, slot 4 gives 0.
		int startingPos = -1;
		ArrayList varList = getVariables();
		if (varList == null || varList.size() == 0) {
			log.error("SpssDictionary.checkVarType(): Variable record not set.");
			return -3;
		} else {
			// Init the varIndex
			int varIndex = startingPos;
			int blockCount = 0;
			int length = 0;

			// Loop through all other variables that are available
			for (int i = 0; i < varList.size(); i++) {
				// Check the variable data type
				int varType = ((SpssVariable) varList.get(i)).getType();
				// Keep the current variable type
				if ((varType == 0 || varType == -2) && index == varIndex + 1) {
					return varType;
				} else {
					switch (varType) {
					case 0:
						// Increase the variable index
						++varIndex;
						break;
					case -2:
						length = ((SpssStringVariable) varList.get(i)).getWidth();
						if (32767 < length)
							length = computeSegmentedSize(length);
						blockCount = (int) Math.ceil(length / 8.0);
						varIndex += blockCount;
						break;
					default:
						// The variable type is neither Numeric (0) nor String (-2)
						log.warn("SpssDictionary.checkVarType(): unsupported variable type.");
						// An unsupported type before the wanted slot stops the search with -3.
						return -3;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * check variable data type according to variable name
	 * 
	 * @param varName
	 * @return
	 */
	protected int getVarTypeByName(final String varName) {
		// An unknown name gives index -1, which never matches a slot, so the result is -1, or -3
		// if an unsupported type comes first.
		return checkVarType(indexOf(varName));
	}

	/**
	 * return the index value of the given variable name
	 * 
	 * @param varName
	 * @return
	 */
	protected int indexOf(final String varName) {
		int startingPos = -1;
		ArrayList varList = getVariables();
		if (varList == null || varList.size() == 0) {
			log.error("SpssDictionary.indexOf(): Variable record not set.");
			return -1;
		} else {
			// Init the varIndex
			int varIndex = startingPos;
			int blockCount = 0;
			int length = 0;

			// Loop through all other variables that are available
			for (int i = 0; i < varList.size(); i++) {
				// Retrieve each variable
				SpssVariable variable = (SpssVariable) varList.get(i);
				// Check the variable data type
				int varType = variable.getType();
				String currVarName = variable.getShortName();
				// Keep the current variable type
				if ((varType == 0 || varType == -2) && currVarName.equalsIgnoreCase(varName)) {
					return varIndex + 1;
				} else {
					switch (varType) {
					case 0:
						// Increase the variable index
						++varIndex;
						break;
					case -2:
						length = ((SpssStringVariable) varList.get(i)).getWidth();
						if (32767 < length)
							length = computeSegmentedSize(length);
						blockCount = (int) Math.ceil(length / 8.0);
						varIndex += blockCount;
						break;
					default:
						// The variable type is neither Numeric (0) nor String (-2)
						log.error("SpssDictionary.indexOf(): unsupported variable type.");
						// An unsupported type returns -1, the same as not found.
						return -1;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive; false when no variables are set.
	 */
	protected boolean hasShortName(final String checkName) {
		boolean foundMatch = false;
		ArrayList varList = getVariables();
		if (varList == null || varList.size() == 0) {
			log.error("SpssDictionary.checkShortNameMatching(): Variable record not set.");
		} else {
			for (int i = 0; i < varList.size(); i++) {
				SpssVariable variable = (SpssVariable) varList.get(i);
				String shortName = variable.getShortName();
				if (shortName.equalsIgnoreCase(checkName)) {
					foundMatch = true;
					break;
				}
			}
		}

		return foundMatch;
	}

	/**
	 * 2.1. write FILE HEADER block (first 176 bytes of file)
	 * 
	 * @param ds
	 *            - output stream
	 * @param report
	 *            - report object
	 * @throws IOException
	 */
	protected void writeFileHeader(SpssDataOutputStream ds, final SpssWriter report) throws SpssException, IOException {
		// Variables and cases must be set before this call, since the header reads the nominal
		// case size and the case count.
		getFileHeaderWriter().writeHeader(ds, report);
	}

	/**
	 * 2.2. write VARIABLE RECORD block, and write to file header
	 * 
	 * @param ds
	 *            - output stream
	 * @param report
	 * @throws IOException
	 */
	protected void writeVariables(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		ArrayList varList = getVariables();
		if (varList == null || varList.size() == 0)
			log.error("SpssDictionary.insertVariables(): Variable record not set.");
		else {
			// Variable records are written in list order, the same order SpssData uses for case
			// values.
			for (int i = 0; i < varList.size(); i++) {
				((SpssVariable) varList.get(i)).writeVariable(ds, report);
			}
		}
	}

	/**
	 * 2.3. write VALUE LABEL block, and write to file header
	 * 
	 * @param ds
	 *            - output stream
	 * @param report
	 * @throws IOException
	 */
	protected void writeValueLabels(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		ArrayList varList = getValueLabels();
		// No value label sets means no bytes at all for this block.
		if (varList != null && varList.size() != 0) {
			for (int i = 0; i < varList.size(); i++) {
				((SpssValueLabelSet) varList.get(i)).writeValueLabel(ds, report);
			}
		}
	}

	/**
	 * 2.4. write DOCUMENT block, and write to file header
	 * 
	 * @param ds
	 *            - output stream
	 * @throws IOException
	 */
	protected void writeDocument(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		DocumentWriter doc = getDocWriter();
		// Optional record: a null writer logs at debug level and nothing is written.
		if (doc == null)
			log.debug("SpssDictionary.insertDocument(): Document record not set.");
		else
			doc.writeDocument(ds, report);
	}

	/**
	 * 2.5.1. machine integer info block (record type 7, subtype 3)
	 * 
	 * @param ds
	 * @throws IOException
	 */
	protected void writeMachineInfo(SpssDataOutputStream ds) throws IOException {
		// record type, subtype, element size and element count
		ds.writeInt(7);
		ds.writeInt(3);
		ds.writeInt(4);
		// Element size 4 and count 8 must match the eight ints written next.
		ds.writeInt(8);
		// the eight data values
		ds.writeInt(17);
		ds.writeInt(0);
		ds.writeInt(0);
		ds.writeInt(-1);
		ds.writeInt(1);
		ds.writeInt(1);
		ds.writeInt(2);
		ds.writeInt(3);
	}

	/**
	 * 2.5.2. floating point number representation info block (dump the machine float format code to output) (SYSMIS, HIGHEST and LOWEST values) Note: number of floats (count) should specify 3
	 * 
	 * @param ds
	 * @throws IOException
	 */
	protected void writeFloatInfo(SpssDataOutputStream ds) throws IOException {
		ds.writeInt(7);
		ds.writeInt(4);
		// Element size 8 and count 3 must match the three doubles that follow.
		ds.writeInt(8);
		ds.writeInt(3);
		// low value
		ds.writeDouble(-(Double.MAX_VALUE));
		// high value
		ds.writeDouble(Double.MAX_VALUE);
		// SYSMIS value
		ds.writeDouble(SpssFileConstants.sysmisSpss);
	}

	/**
	 * 2.6. write VARIABLE DISPLAY PARAMETER block.
	 * 
	 * @param ds
	 * @param report
	 * @throws IOException
	 */
	protected void writeVarDisplay(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		SpssFileInfo info = getVarDisplayWriter();
		if (info == null)
			log.debug("SpssDictionary.insertVarDisplayParameter(): Variable Display Parameter record not set.");
		else {
			info.writeVarDisplay(ds, report);
		}
	}

	/**
	 * 2.7. LONG VARIABLE NAMES RECORD block
	 * 
	 * @param ds
	 * @throws IOException
	 */
	protected void writeLongVarNamesRecord(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		LongVariableNamesWriter name = getLongVarNamesWriter();
		if (name == null)
			log.debug("SpssDictionary.insertLongVarNames(): Long Variable Names record not set.");
		else {
			name.writeLongVarNames(ds, report);
		}
	}

	/**
	 * 2.8. VERY LONG STRING RECORD block
	 * 
	 * @param ds
	 * @throws IOException
	 */
	protected void writeVeryLongStrings(SpssDataOutputStream ds, final SpssWriter report) throws IOException {
		SpssMissingValues veryLongString = getVeryLongStringWriter();
		if (veryLongString == null)
			log.debug("SpssDictionary.insertVeryLongString(): Very Long String record not set.");
		else {
			veryLongString.writeVeryLongStrings(ds, report);
		}
	}

	/**
	 * 2.9. write TERMINATION RECORD block
	 * 
	 * @param ds
	 * @throws IOException
	 */
	protected void writeEndOfHeader(SpssDataOutputStream ds) throws IOException {
		// Type 999 plus a zero int end the dictionary, and case data follows directly.
		ds.writeInt(999);
		ds.writeInt(0);
	}

	/**
	 * get length of a very long string split into segments of 32764 bytes, with the last segment padded to an 8-byte boundary
	 * 
	 * @param len
	 * @return
	 */
	protected static int computeSegmentedSize(final int len) {
		// Each full segment takes 32767 bytes plus 1, i.e. 32768, and the last is rounded up to 8.
		// For 40000: 2 segments, last 7236 rounded to 7240, total 32768 + 7240 = 40008.
		int segments = (len + 32764 - 1) / 32764; // round up
		int lastSegment = len - (segments - 1) * 32764;
		if (lastSegment % 8 > 0)
			lastSegment += 8 - lastSegment % 8; // round to eight bytes boundary
		// Callers shown pass only lengths over 32767, so segments is at least 2.
		return (segments - 1) * 32767 + lastSegment + (segments - 1);
	}
}
