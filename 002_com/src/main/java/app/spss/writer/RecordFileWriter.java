/*
 * Gathers variable entries, label records, text and auxiliary records in a Table, and case rows in
 * a CaseWriter. It writes them through a ByteOrderOutputStream opened on the target file at
 * construction, little-endian unless another ByteOrder is given. Callers add entries first, then
 * apply overrides and add label records, which look entries up by name. writeRecords then emits
 * the dictionary in a fixed order, writeListRecords or writeLists emits rows, and close ends the
 * stream. Each writer receives this object and reads sheetName, the entry table and the case
 * writer back from it.
 */
package app.spss.writer;

import com.bridalix.survey.util.Logger;
import encoder.StringTable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class RecordFileWriter {
	private static final Logger log;


	/**
	 * Stays null when the file cannot be opened, because the constructor only logs that failure
	 * and carries on.
	 */
	private ByteOrderOutputStream output;
	private Table entries;
	private CaseWriter listRecords;
	/**
	 * Passed as a charset name to String.getBytes and new String by HeaderWriter, IndexedEntry and
	 * SharedStringWriter.
	 */
	private String sheetName;


	public RecordFileWriter(File file, ByteOrder byteOrder, String sheetName) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Writes are buffered, so bytes can stay in memory until close is called.
			OutputStream os = new BufferedOutputStream(fos);
			output = new ByteOrderOutputStream(os, byteOrder);
		} catch (FileNotFoundException fnfe) {
			log.error(StringTable.text(371503));
			fnfe.printStackTrace();
		}
		this.sheetName = sheetName;
		entries = new Table();
		listRecords = new CaseWriter();
	}

	public RecordFileWriter(File file) {
		this(file, ByteOrder.LITTLE_ENDIAN, StringTable.text(367259));
	}

	public RecordFileWriter(File file, ByteOrder byteOrder) {
		this(file, byteOrder, StringTable.text(367259));
	}

	public RecordFileWriter(File file, String sheetName) {
		this(file, ByteOrder.LITTLE_ENDIAN, sheetName);
	}

	protected Table getEntries() {
		return entries;
	}

	protected CaseWriter getListRecords() {
		return listRecords;
	}

	protected String getSheetName() {
		return sheetName;
	}

	/**
	 * Entries are kept in the order added; index becomes the entry's width, which applyOverrides
	 * can change later.
	 */
	public void addEntry(String name, String label, int length, int index, RangeBounds format, int measure, int alignment, int role) {
		IndexedEntry ie = new IndexedEntry(name, index);
		ie.setLabel(label);
		ie.setLength(length);
		ie.setFormat(format);
		ie.setMeasure(measure);
		ie.setAlignment(alignment);
		ie.setRole(role);
		entries.addItem(ie);
	}

	public void addSimpleEntry(String name, String label, int index, RangeBounds format) {
		addEntry(name, label, 1, index, format, 1, 0, 0);
	}

	/**
	 * Only entries with record type -2 are touched, which the cast below relies on. An override is
	 * applied only when it is positive and differs from the current index, so mapping a name to 0
	 * leaves its width as it was.
	 */
	public void applyOverrides(HashMap <String, Integer> overrides) {
		ArrayList <VariableWriter> list = entries.getItems();
		if (list == null || list.size() == 0) {
			log.debug(StringTable.text(371431));
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			VariableWriter vw = list.get(i);
			if (vw.getRecordType() == -2) {
				String name = vw.getName();
				int index = ((IndexedEntry) vw).getIndex();
				if (overrides.containsKey(name)) {
					int override = overrides.get(name);
					if (override > 0 && override != index) {
						((IndexedEntry) vw).setIndex(override);
					}
				}
			}
		}
	}

	public void addTextEntry(String name, String label, int length, int width, int decimals, RangeBounds format, int measure, int alignment, int role) {
		TextEntry te = new TextEntry(name);
		te.setLabel(label);
		te.setLength(length);
		te.setWidth(width);
		te.setDecimals(decimals);
		te.setFormat(format);
		te.setMeasure(measure);
		te.setAlignment(alignment);
		te.setRole(role);
		entries.addItem(te);
	}

	public void addShortEntry(String name, String label, int length, RangeBounds format) {
		addTextEntry(name, label, length, 8, 2, format, 3, 0, 1);
	}

	public void addIndexRecord(ArrayList <String> names, HashMap <String, Object> labels) {
		ArrayList <Integer> indices = new ArrayList <Integer> ();
		for (int i = 0; i < names.size(); i++) {
			// Each name becomes the offset findNameOffset returns plus one, so the named entries
			// must already have been added.
			int index = entries.findNameOffset(names.get(i)) + 1;
			indices.add(new Integer(index));
		}
		ValueLabelWriter vlw = new ValueLabelWriter(labels, indices);
		entries.addExtra(vlw);
	}

	/**
	 * One label record is made per key, each naming just that one variable; HashMap iteration
	 * leaves the order of these records unspecified.
	 */
	public void addIndexRecords(HashMap <String, HashMap <String, Object>> labelsByName) {
		Set <String> keys = labelsByName.keySet();
		for (Iterator <String> itr = keys.iterator(); itr.hasNext();) {
			String key = itr.next();
			HashMap hm = (HashMap) labelsByName.get(key);
			ArrayList <String> names = new ArrayList <String> ();
			names.add(key);
			addIndexRecord(names, hm);
		}
	}

	public void addStringRecord(String text) throws UnsupportedEncodingException {
		LineText lineText = new LineText(text, this);
		entries.setText(lineText);
	}

	public void addFlagRecord() {
		DisplayInfoWriter diw = new DisplayInfoWriter(true);
		entries.setBinary(diw);
	}

	public void addSettingsRecord(HashMap <String, String> settings) {
		LongNameWriter lnw = new LongNameWriter(settings);
		entries.setChunks(lnw);
	}

	public void addSharedStrings(HashMap <String, String> values) {
		SharedStringWriter ssw = new SharedStringWriter(values);
		entries.setBytes(ssw);
	}

	/**
	 * Rows and the row count are stored separately; the header reads getRowCount, which
	 * addListCount sets, not the number of rows given here.
	 */
	public void addListRecords(ArrayList <ArrayList <String>> rows) {
		listRecords.setRows(rows);
	}

	public void addListCount(int count) {
		listRecords.setRowCount(count);
	}

	/**
	 * The order is fixed: header, entries, label records, text, the two stream-only sections, the
	 * remaining auxiliary records, then writeEnd. All add calls must be finished before this runs.
	 */
	public void writeRecords() throws IOException, WriterException {
		entries.writeHeader(output, this);
		entries.writeItems(output, this);
		entries.writeExtras(output, this);
		entries.writeText(output, this);
		entries.writeInfo(output);
		entries.writeLimits(output);
		entries.writeBinary(output, this);
		entries.writeBytes(output, this);
		entries.writeChunks(output, this);
		entries.writeEnd(output);
	}

	public void writeListRecords() throws IOException, WriterException {
		ArrayList al = listRecords.getRows();
		if (al != null) {
			// Missing rows are logged rather than thrown, so the call returns normally having
			// written nothing.
			listRecords.writeRows(output, this);
		} else {
			log.error(StringTable.text(371347));
		}
	}

	/**
	 * Writes one row straight to the stream without storing it, for callers that produce rows one
	 * at a time.
	 */
	public void writeLists(ArrayList al) throws IOException, WriterException {
		listRecords.writeRow(output, this, al);
	}

	public void close() {
		try {
			// A failure to close is logged and not rethrown.
			output.close();
		} catch (IOException ioe) {
			log.error(StringTable.text(367207));
			ioe.printStackTrace();
		}
	}

	static {
		log = Logger.getLogger(StringTable.text(365731));
	}

	/**
	 * Runs the whole sequence on built-in sample data: add dictionary records, add rows, write the
	 * dictionary, write the rows, then close.
	 */
	public static void main(String args[]) {
		File f = new File(StringTable.text(367102));
		RecordFileWriter rfw = new RecordFileWriter(f);
		try {
			rfw.addRecords(rfw);
			rfw.addListData();
			rfw.writeRecords();
			rfw.writeListRecords();
			rfw.close();
		} catch (IOException ioe) {
			log.debug(StringTable.text(367119));
			ioe.printStackTrace();
		} catch (WriterException we) {
			log.debug(StringTable.text(367152));
		}
	}

	private void addRecords(RecordFileWriter rfw) throws UnsupportedEncodingException {
		int i = 125;
		// Count -2 is accepted just like 2; both keep two bounds.
		RangeBounds rb = new RangeBounds(180, 190, -2);
		RangeBounds rb2 = new RangeBounds(0, 1, 2);
		addSimpleEntry(StringTable.text(366507), StringTable.text(366513), i, null);
		addShortEntry(StringTable.text(366526), StringTable.text(366532), 5, rb);
		addTextEntry(StringTable.text(366542), StringTable.text(366551), 22, 17, 0, null, 3, 17, 2);
		addTextEntry(StringTable.text(366569), StringTable.text(366575), 4, 10, 2, rb2, 2, 12, 2);
		HashMap <String, Integer> overrides = new HashMap <String, Integer> ();
		// 32767 is the largest width IndexedEntry writes in one record, so this entry gets no
		// chunk records. Since 32767 / 8 = 4095 with a remainder, 4095 blank records follow it.
		overrides.put(StringTable.text(366507), new Integer(32767));
		applyOverrides(overrides);
		HashMap <String, HashMap <String, Object>> valueLabels = new HashMap <String, HashMap <String, Object>> ();
		HashMap firstLabels = new HashMap();
		firstLabels.put(StringTable.text(366454), StringTable.text(366588));
		firstLabels.put(StringTable.text(366474), StringTable.text(366598));
		firstLabels.put(StringTable.text(366603), StringTable.text(366610));
		valueLabels.put(StringTable.text(366526), firstLabels);
		HashMap secondLabels = new HashMap();
		secondLabels.put(StringTable.text(365868), StringTable.text(366615));
		valueLabels.put(StringTable.text(366569), secondLabels);
		// Runs after the four entries are added, since each label key is looked up by name among
		// them.
		addIndexRecords(valueLabels);
		StringBuffer text = new StringBuffer();
		text.append(StringTable.text(366641));
		text.append(StringTable.text(366722));
		text.append(StringTable.text(366803));
		addStringRecord((text.toString()));
		addFlagRecord();
		HashMap <String, String> sharedStrings = new HashMap <String, String> ();
		sharedStrings.put(StringTable.text(366871), StringTable.text(366877));
		sharedStrings.put(StringTable.text(366908), StringTable.text(366914));
		sharedStrings.put(StringTable.text(366942), StringTable.text(366951));
		// SharedStringWriter writes nothing unless every key here names an added entry.
		addSharedStrings(sharedStrings);
		HashMap <String, String> settings = new HashMap <String, String> ();
		settings.put(StringTable.text(366871), String.valueOf(32768));
		addSettingsRecord(settings);
	}

	private void addListData() throws IOException {
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.ENGLISH);
		// getGregorianChange returns this calendar's Julian-to-Gregorian cutover instant, so the
		// count below starts there rather than at the Java epoch.
		Date cutoverDate = gc.getGregorianChange();
		Date d = new Date();
		// seconds since the Gregorian calendar change, plus a fixed offset
		long seconds = (d.getTime() - cutoverDate.getTime()) / 1000;
		seconds += 90000;
		// All three rows carry the same seconds value in their third cell.
		String[] row1 = new String[]{StringTable.text(366450), StringTable.text(366454), String.valueOf(seconds), StringTable.text(366461)};
		String[] row2 = new String[]{StringTable.text(366467), StringTable.text(366474), String.valueOf(seconds), StringTable.text(366481)};
		String[] row3 = new String[]{StringTable.text(366487), StringTable.text(366494), String.valueOf(seconds), StringTable.text(366501)};
		String[][] rows = new String[][]{row1, row2, row3};
		ArrayList <ArrayList <String>> rowList = new ArrayList <ArrayList <String>> ();
		for (int row = 0; row < rows.length; row++) {
			String[] cells = rows[row];
			ArrayList <String> cellList = new ArrayList <String> ();
			for (int col = 0; col < cells.length; col++) {
				String cell = cells[col];
				cellList.add(cell);
			}
			rowList.add(cellList);
		}
		addListRecords(rowList);
	}

	/**
	 * Builds one four-cell row the same way as the first row of addListData, as a raw list of the
	 * kind writeLists accepts.
	 */
	private ArrayList buildDateList() {
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar.getInstance(TimeZone.getDefault(), Locale.ENGLISH);
		Date cutoverDate = gc.getGregorianChange();
		Date d = new Date();
		long seconds = (d.getTime() - cutoverDate.getTime()) / 1000;
		seconds += 90000;
		String[] cells = new String[]{StringTable.text(366450), StringTable.text(366454), String.valueOf(seconds), StringTable.text(366461)};
		ArrayList list = new ArrayList();
		for (int col = 0; col < cells.length; col++) {
			String cell = cells[col];
			list.add(cell);
		}
		return list;
	}
}
