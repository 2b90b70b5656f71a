package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The class is to provide an Application Programming Interface for outputting SPSS (.sav) format data files.
 * It can be used like other Java File IO classes. For more details, please refer to the document of each method.
 *
 * Note: the output of this program is SPSS bin file (with .sav file extension.
 * It's compatible with SPSS program.
 *
 */
public class SpssWriter {

	/**
	 * Logger for this class.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.SpssWriter");

	/**
	 * SPSS dictionary (header) object which contains all the actual data.
	 */
	private SpssDictionary dictionary;


	/**
	 * Case list of the SPSS sav file. The list will be used in writeData() method to write case by case to the file.
	 */
	private SpssData caseList;



	/**
	 * A SpssDataOutputStream object for writing SPSS binary format data to the file.
	 */
	private SpssDataOutputStream outputStream;



	/**
	 * The encoding charset method used in storing string data
	 */
	private String encoding;



	/**
	 * The default constructor of the class. It keeps track of the target file.
	 *
	 * @param file The target file to store the data to
	 * @param order Lowend or Highend bytes order.
	 * @param encoding Encoding charset for the data.
	 */
	public SpssWriter (File file, ByteOrder order, String encoding) {
		try {
			// FileOutputStream creates the file, or truncates it if it already exists.
			FileOutputStream fileOut = new FileOutputStream(file);

			// the output stream contains the writing methods for writing primary data types to the file
			outputStream = new SpssDataOutputStream(new BufferedOutputStream (fileOut), order);
		} catch (FileNotFoundException fnfe) {
			log.error("SpssWriter Constructor: data file cannot be created or opened ");
			fnfe.printStackTrace();
			throw new IllegalArgumentException(fnfe);
		}

		// This encoding is used for string data. The shorter constructors pass "ASCII".
		this.encoding = encoding;
		this.dictionary = new SpssDictionary();
		this.caseList = new SpssData();

	}



	/**
	 * Another constructor will use the "LittleEndian" byte order method and ASCII encoding.
	 *
	 */
	public SpssWriter (File file) {
		// The defaults are little-endian byte order and "ASCII" encoding.
		this(file, ByteOrder.LITTLE_ENDIAN, "ASCII");
	}




	/**
	 * The third constructor lets you specify Byte Order for different platoforms
	 *
	 * @param file The target file used for saving data
	 * @param byteOrder Lowend or Highend bytes order.
	 */
	public SpssWriter (File file, ByteOrder byteOrder) {
		this(file, byteOrder, "ASCII");
	}




	/**
	 * The fourth constructor lets you specify Encoding method for Unicode platoforms
	 *
	 * @param file The target file used for saving data
	 * @param encoding Encoding charset for the data.
	 */
	public SpssWriter (File file, String encoding) {
		this(file, ByteOrder.LITTLE_ENDIAN, encoding);
	}




	/**
	 * This method returns the SPSS dictionary object, which contains all the essential Header information
	 * of an SPSS data file.
	 * Most of the writing methods of this class will add (a part of) content to the dictionary object.
	 *
	 * @return SpssDictionary The spss dictionary
	 */
	protected SpssDictionary getDictionary () {
		return dictionary;
	}




	/**
	 * This method returns the data storing elements.
	 * Later (after this method is called) the case content will be saved to these elements,
	 * then be wrote to target to a SPSS file.
	 *
	 * @return SpssData The SPSS data
	 */
	protected SpssData getCaseList () {
		return caseList;
	}




	/**
	 * This method returns encoding method
	 *
	 * @return String Encoding method
	 */
	protected String getEncoding () {
		return encoding;
	}




	/**
	 * This method will add a string variable to the SPSS file.
	 * It goes to the dictionary's variable list.
	 *
	 * @param name Name of the string variable.
	 * @param label Label of the variable. More meaningful then the variable name and indicating the variable meaning.
	 * @param formatType Display format of the string.
	 * @param length Length of the string.
	 * @param multiMissingValues This is Multiple User Missing Values object.
	 * @param measure Measure level, such as discrete, nominal, ordinal, and continuous level.
	 * @param columns Column width the field occupies
	 * @param alignment How strings are justified within the cells.
	 */
	public void addStringVariable (String name, String label, int formatType, int length, MissingValues multiMissingValues, int measure, int columns, int alignment) {
		// The label must be non-null, because replaceAll on a null label throws
		// NullPointerException before anything is added.
		SpssStringVariable stringVar = new SpssStringVariable(name, length);
		label = label.replaceAll("\\t", ""); // take out the '\t' chars
		stringVar.setLabel(label);
		stringVar.setFormatType(formatType);
		stringVar.setMissingValues(multiMissingValues);
		stringVar.setMeasure(measure);
		stringVar.setColumns(columns);
		stringVar.setAlignment(alignment);

		// add it to the list
		dictionary.addVariable(stringVar);
	}



	/**
	 * This method lets you write a string variable using only necessary information such as name, label, length, and missing value information.
	 *
	 * @param name Name of the string variable.
	 * @param label Label of the variable. More meaningful then the variable name and indicating the variable meaning.
	 * @param length Length of the string.
	 * @param multiMissingValues This is Multiple User Missing Values object.
	 */
	public void addSimpleStringVariable (String name, String label, int length, MissingValues multiMissingValues) {
		// this is for server side output: display format is FORMAT TYPE_A(n), where 'n' is the length of the string
		this.addStringVariable(name, label, 1, length, multiMissingValues, 1, 0, 0);
	}




	/**
	 * Given a (list of) variable name, changes its width (length allocated in variable header) to the desired value.
	 *
	 * @param varNameLengthMap Variable name: new length map
	 */
	public void updateStringVarLengths (HashMap varNameLengthMap) {
		// Variables must already be added. Names not found in the dictionary are ignored, and map
		// keys are matched exactly, including case.
		ArrayList varList = this.dictionary.getVariables();
		// With no variables there is nothing to update, and the map is never read, so null is
		// accepted here.
		if ((varList == null) || (varList.size() == 0)) {
			log.debug("SpssWriter.updateAllStringVarLengths(): variable list not set or empty.");
			return;
		}

		for (int i = 0; i < varList.size(); i ++) {
			SpssVariable curVar = (SpssVariable) varList.get(i);

			// -2 marks a string variable
			if (curVar.getType() == -2) {
				String varName = curVar.getName();
				int curLength = ((SpssStringVariable) curVar).getLength();

				// check if the varName exists in the map, set new length
				if (varNameLengthMap.containsKey(varName)) {
					// Map values must be Integer; any other type throws ClassCastException.
					int newLength = ((Integer) varNameLengthMap.get(varName)).intValue();

					// Zero or negative lengths are ignored and the current length is kept, so
					// {"Model": 0} changes nothing.
					if ((newLength > 0) && (newLength != curLength)) {
						((SpssStringVariable) curVar).setLength(newLength);
					}
				}
			}
		}
	}




	/**
	 * This method adds a numeric variable to the SPSS file.
	 * It goes to the dictionary's variable list.
	 *
	 * @param name Name of the variable.
	 * @param label Label of the variable. More meaningful then the variable name and indicating the variable meaning.
	 * @param formatType Display format of the numeric value.
	 * @param fmtWidth Format width of the value.
	 * @param fmtDecimals Format decimals for the value.
	 * @param multiMissingValues This is Multiple User Missing Values object. This value should be stored as a MissingValues object before adding to this method.
	 * @param measure Measure level, such as discrete, nominal, ordinal, and continuous level.
	 * @param columns Column width the field occupies
	 * @param alignment How strings are justified within the cells.
	 */
	public void addNumericVariable (String name, String label, int formatType, int fmtWidth, int fmtDecimals, MissingValues multiMissingValues, int measure, int columns, int alignment) {

		// The same non-null label rule as addStringVariable applies.
		NumericVariable numVar = new NumericVariable (name);
		label = label.replaceAll("\\t", ""); // take out the '\t' chars
		numVar.setLabel(label);
		numVar.setFormatType(formatType);
		numVar.setFormatWidth(fmtWidth);
		numVar.setFormatDecimals(fmtDecimals);

		numVar.setMissingValues(multiMissingValues);
		numVar.setMeasure(measure);
		numVar.setColumns(columns);
		numVar.setAlignment(alignment);

		// add it to the list
		dictionary.addVariable(numVar);
	}




	/**
	 * This method lets you write a numeric variable using only some basic information.
	 * For other information, it will be set default values.
	 *
	 * @param name Name of the variable.
	 * @param label Label of the variable. More meaningful then the variable name and indicating the variable meaning.
	 * @param formatType Display format of the numeric value.
	 * @param multiMissingValues This is Multiple User Missing Values object. This value should be stored as a MissingValues object before adding to this method.
	 */
	public void addDefaultNumericVariable (String name, String label, int formatType, MissingValues multiMissingValues) {
		// default width 8 with 2 decimals
		this.addNumericVariable (name, label, formatType, 8, 2, multiMissingValues, 3, 0, 1);
	}




	/**
	 * This method lets you add a set of variables that will use the same value labels.
	 *
	 * @param vars Variable names that use the same value label
	 * @param valueLabels Numeric Values: labels mapping
	 */
	public void addVariableSet (ArrayList vars, HashMap valueLabels) {

		// Indices are looked up now, so every named variable must be added before this call.
		// Variables added later are not picked up by this set.
		ArrayList varIndexList = new ArrayList ();

		// for each var name in the list, find out its index in the dictionary variable list
		for (int i = 0; i < vars.size(); i ++) {
			// The +1 turns the dictionary position into the one-based index the set stores, so the
			// first variable added becomes 1.
			int varIndex = dictionary.indexOf((String) vars.get(i)) + 1;	// index starts from 1
			varIndexList.add(new Integer(varIndex));
		}

		SpssValueLabelSet labelSet = new SpssValueLabelSet(valueLabels, varIndexList);

		// add it to the list
		dictionary.addValueLabel(labelSet);
	}




	/**
	 * Add value labels to the file. This is to accompany of the addVariableSet() method.
	 *
	 * @param varsValueLabels Key - (Variable name): value (Numeric Value: Label map) pairs
	 */
	public void addValueLabels (HashMap varsValueLabels) {
		// Each variable gets its own label set, even when two variables have identical label maps.
		// Keys must be Strings and values HashMaps, or the casts throw ClassCastException.
		for (String varName : (Set<String>) varsValueLabels.keySet()) {
			HashMap valueLabels = (HashMap) varsValueLabels.get(varName);

			// make a single-element array for calling addVariableSet() method
			ArrayList varNames = new ArrayList ();
			varNames.add(varName);

			this.addVariableSet (varNames, valueLabels);
		}
	}




	/**
	 * This method adds documentation notes to the file.
	 * The notes will be displayed in the "Data File Comments" of the SPSS file.
	 *
	 * @param message The comment description
	 */
	public void addDocumentNote (String message) throws UnsupportedEncodingException {
		// The writer receives this SpssWriter. UnsupportedEncodingException surfaces from this
		// call, not from writeDictionary.
		DocumentWriter docWriter = new DocumentWriter(message, this);

		// add to the dictionary
		dictionary.setDocWriter(docWriter);
	}




	/**
	 * This method let is possible for the SPSS file to contain some basic information,
	 * such as time stamp,
	 */
	public void addFileInformation () {
		SpssFileInfo fileInfo = new SpssFileInfo (true);
		// add to the list
		dictionary.setVarDisplayWriter(fileInfo);
	}




	/**
	 * Add variable lables and The Long Variable Names record to the header section.
	 *
	 * @param labelsMap Short name -> Long name. Short name refers to the name stored in the variable data structure of the SPSS file.
	 * Long name is displayed in SPSS application program.
	 */
	public void addVariableLabels (HashMap labelsMap) {
		LongVariableNamesWriter longVarNamesWriter = new LongVariableNamesWriter(labelsMap);
		dictionary.setLongVarNamesWriter(longVarNamesWriter);
	}




	/**
	 * This method must be called after finish calling addStringVariable() method.
	 *
	 * This method set missing values for the very long string variables.
	 *
	 * @param missingValues Variable names: missing values map.
	 */
	public void addMissingValues (HashMap missingValues) {
		SpssMissingValues veryLongStringWriter = new SpssMissingValues(missingValues);
		dictionary.setVeryLongStringWriter(veryLongStringWriter);
	}



	/**
	 * This method hands the data cases to the case list.
	 *
	 * @param cases The data cases. Each element contains a row of the value elements.
	 */
	public void setCaseData (ArrayList cases) {
		// The list is stored, not copied. Each element is one case, with values in the order the
		// variables were added.
		this.caseList.setCaseList(cases);
	}


	/**
	 * This method sets the total number of cases explicitly. (usually this is the case when use writeCase)
	 *
	 * @param totalCases Total case
	 */
	public void setCaseCount (int totalCases) {
		// This is needed when cases are written one at a time with writeSelectedCases, because no
		// case list is set on that path.
		caseList.setCaseCount(totalCases);
	}




	/**
	 * This method finalizes the writing of the dictionary information to the target file.
	 * It calls dictionary object to do the actual writing of the dictionaly information. From this metod,
	 * dictionary object writes the information one line after another.
	 *
	 * Make sure all the other writing methods such as addStringVariable(), addMissingValues(), addDocumentNote()
	 * were called before this method is called.
	 *
	 * @throws SpssException Throws if save data to the output stream error.
	 * @throws IOException Throws if file I/O errors occur.
	 */
	public void writeDictionary () throws SpssException, IOException {
		// Records are written in this fixed order, header first and end-of-header last, and
		// reordering the calls changes the file layout. Call this once, after every add method and
		// before writing any case.
		dictionary.writeFileHeader(outputStream, this);
		dictionary.writeVariables(outputStream, this);
		dictionary.writeValueLabels(outputStream, this);
		dictionary.writeDocument(outputStream, this);
		dictionary.writeMachineInfo(outputStream);
		dictionary.writeFloatInfo(outputStream);
		dictionary.writeVarDisplay(outputStream, this);
		dictionary.writeLongVarNamesRecord(outputStream, this);
		dictionary.writeVeryLongStrings(outputStream, this);
		dictionary.writeEndOfHeader(outputStream);
	}




	/**
	 * This method will call the data object to write the whole dataset case by case.
	 * It's necessary to make sure that all the other writing methods (especially addVariableSet(), addValueLabels() and writeDictionary())
	 * have been called before this method is called.
	 *
	 * @throws SpssException Throws if save data to the output stream error.
	 * @throws IOException Throws if file I/O errors occur.
	 */
	public void writeCases () throws SpssException, IOException {
		// If setCaseData was never called, nothing is written and no exception is thrown. Only an
		// error is logged, so the file ends after the dictionary.
		if (caseList.getCaseList() != null) {
			caseList.writeData(outputStream, this);
		} else {
			log.error("SpssWriter.writeData(): case list not set. Data will not be written to output file.");
		}
	}




	/**
	 * This method writes only one record. It's the incremental writing method for working with a multi-step batch job.
	 *
	 * @param record A case record of an SPSS file
	 * @throws SpssException Throws if save data to the output stream error.
	 * @throws IOException Throws if file I/O errors occur.
	 */
	public void writeSelectedCases (ArrayList record) throws SpssException, IOException {
		// This writes one case per call, after writeDictionary. Use it repeatedly instead of
		// writeCases for batch output.
		caseList.writeCase(outputStream, this, record);
	}




	/**
	 * Close the data output stream to the target file.
	 */
	public void close () {
		try {
			// Closing flushes the BufferedOutputStream; until then, written cases may still sit in
			// memory. A failure here is logged, not thrown, so callers cannot see it.
			outputStream.close ();
		} catch (IOException ioe) {
			log.error("SpssWriter.close(): cannot close the output stream.");
			ioe.printStackTrace();
		}
	}




 /**
	* This method is simply for testing, will call out some methods provided by the class to demostrate how to use it.
	*
	* @param args Comman-line arguments that are of no use here.
	*/
 public static void main(String[] args) {
		// Declare the SpssWriter object, the name of the SPSS file is cars.sav
		File dataFile = new File ("C:\\temp\\cars.sav");
		// Create a SpssWriter object
		SpssWriter spssWriter = new SpssWriter (dataFile);


		try {
			// The order here follows the required sequence: define variables, set cases, write the
			// dictionary, write cases, close.
			spssWriter.defineSampleVariables(spssWriter);

			// Set the case data
			spssWriter.setSampleCases();

			// Call dictionary to write all the necessary information
			spssWriter.writeDictionary ();

			// Call caseList to write the cases out
			spssWriter.writeCases ();

			// Finally close the output stream, meaning the end of the whole SPSS file
			spssWriter.close ();
		} catch (IOException ioe) {
			log.debug("SpssWriter test: I/O exception: ");
			ioe.printStackTrace();
		} catch (SpssException se) {
			log.debug("SpssWriter test: variable type unsupported or illegal.");
		}
	}




 /**
	* Defines the sample variables, labels and notes of the test file.
	*
	*/
	private void defineSampleVariables (SpssWriter spssWriter) throws UnsupportedEncodingException {

		MissingValues missingValue = null;

		// Generate all the spss dictionary (header section)
		int stringLength = 125;
		// missingValue is null, so this variable has no user-missing values.
		addSimpleStringVariable ("Model", "Model of car", stringLength, missingValue);

		MissingValues speedMissingValue = new MissingValues(180.00, 190.00, -2);
		MissingValues priceMissingValue = new MissingValues(0.00, 1.00, 2);

		addDefaultNumericVariable ("Speed", "Top Speed", 5, speedMissingValue);

		addNumericVariable ("TestDate", "Test-driving date", 22, 17, 0, missingValue, 3, 17, 2);

		addNumericVariable ("Price", "Retail price", 4, 10, 2, priceMissingValue, 2, 12, 2);

		// update string length
		HashMap lengthsUpdates = new HashMap ();
		// This widens "Model" after it was added with length 125. updateStringVarLengths only sees
		// variables already in the dictionary, so this must follow addSimpleStringVariable.
		lengthsUpdates.put("Model", new Integer (32767));
		updateStringVarLengths(lengthsUpdates);

		// Add value labels now
		HashMap valLabels = new HashMap ();

		HashMap speedLabels = new HashMap ();
		// Value keys are text formatted like the case values, for example "240.00".
		speedLabels.put("240.00", "very fast");
		speedLabels.put("220.00", "fast");
		speedLabels.put("180.00", "slow");
		valLabels.put("Speed", speedLabels);

		HashMap priceLabels = new HashMap ();
		priceLabels.put("0", "$0.00(User Missing Value)");
		valLabels.put("Price", priceLabels);

		addValueLabels(valLabels);
		StringBuffer docString = new StringBuffer ();
		docString.append("This SPSS data file is generated by Askify, a professional online survey        ");
		docString.append("product produced by DemoSoftware, Inc. For detailed information, please         ");
		docString.append("refer to the following website: http://www.demosoftware.example/askify/");
		addDocumentNote(docString.toString());

		addFileInformation();

		HashMap varLabels = new HashMap ();
		varLabels.put("model", "the brand and model of the car");
		varLabels.put("speed", "top speed the car can reach");
		varLabels.put("testdate", "the date and time when the test-drive happens");

		addVariableLabels(varLabels);

		HashMap missingValues = new HashMap ();
		missingValues.put("model", String.valueOf(32768));
		addMissingValues (missingValues);
	}




 /**
	* Builds the sample car cases and sets them as the case data.
	*
	*/
	private void setSampleCases () {
		// to test The Date type in SPSS
		GregorianCalendar gregCalendar = new GregorianCalendar();

		Calendar cal = Calendar.getInstance (TimeZone.getDefault(), Locale.ENGLISH);

	 Date cutoverDate = gregCalendar.getGregorianChange();
		// seconds elapsed since the Gregorian cutover
		long daysEllapsed = (new Date().getTime() - cutoverDate.getTime()) / 1000;
		// daysEllapsed holds seconds, since the difference in milliseconds is divided by 1000.
		// Then 60 * 60 * 25 adds 90000 seconds, which is 25 hours.
		long num = daysEllapsed + 60 * 60 * 25;

		// Each case lists Model, Speed, TestDate and Price, in the order the variables were
		// defined. All values are Strings, including the numbers.
		String[] caseBMW = {"BMW", "240.00", String.valueOf(num), "30000"};
		String[] casePassat = {"Passat", "220.00", String.valueOf(num), "21000"};
		String[] caseMondeo = {"Mondeo", "200.00", String.valueOf(num), "18000"};

		String[][] carsCases = {caseBMW, casePassat, caseMondeo};

		ArrayList newCases = new ArrayList ();

		for (int i = 0; i < carsCases.length; i++) {
			String[] aCase = carsCases[i];
			// A fresh list per case means no two cases share storage.
			ArrayList newAbstractCase = new ArrayList ();

			for (int j = 0; j < aCase.length; j ++) {
				newAbstractCase.add(aCase[j]);
			}
			// add into the case list
			newCases.add(newAbstractCase);
		}

		setCaseData(newCases);
	}




 /**
	* Builds a single sample car record.
	*
	*/
	public ArrayList getSampleRecord () {

		// to test The Date type in SPSS
		GregorianCalendar gregCalendar = new GregorianCalendar();

		Calendar cal = Calendar.getInstance (TimeZone.getDefault(), Locale.ENGLISH);

	 Date cutoverDate = gregCalendar.getGregorianChange();
		// This is the same value as in setSampleCases: seconds since the Gregorian change, plus
		// 90000.
		long daysEllapsed = (new Date().getTime() - cutoverDate.getTime()) / 1000;
		long num = daysEllapsed + 60 * 60 * 25;

		String[] caseBMW = {"BMW", "240.00", String.valueOf(num), "30000"};

		ArrayList newRecord = new ArrayList ();

		for (int i = 0; i < caseBMW.length; i++) {
			newRecord.add(caseBMW[i]);
		}

		// This is one record shaped for writeSelectedCases.
		return newRecord;
	}
}
