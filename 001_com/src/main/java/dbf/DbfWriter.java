/*
 * Builds a binary file from parts registered in one FieldRegistry. The add methods register
 * columns, lookup sections, text records, empty records, attributes and metadata, while setRecords
 * or setRecordCount fill the RowSection. writeFields then has the registry write every part in a
 * fixed order through one BinaryWriter, passing this object so each part can read the charset,
 * registry and row section. writeRowSection or writeRows add data after that, and close ends the
 * stream. main shows the needed order: define fields, set rows, writeFields, writeRowSection,
 * close.
 */
package dbf;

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
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class DbfWriter {

    protected static Logger logger = Logger.getLogger(Strings.StringTable.get(402024));
    /**
     * Registration order is kept here. Lookup sections store indexes from this registry, so
     * columns must be registered before lookups that refer to them.
     */
    private FieldRegistry fieldList;
    private RowSection rowSection;
    /**
     * A charset name given to getBytes and new String by every part. A name the JVM does not
     * support fails with UnsupportedEncodingException when a part encodes text.
     */
    private String encoding;
    private BinaryWriter binaryWriter;

    /**
     * The target file is opened, and truncated if it exists, as soon as the writer is constructed.
     * An unopenable path is logged and rethrown as IllegalArgumentException wrapping the
     * FileNotFoundException.
     */
    public DbfWriter(File targetFile, ByteOrder endian,String encoding)
    {
        try {
            FileOutputStream fos= new FileOutputStream (targetFile);
            binaryWriter= new BinaryWriter(new BufferedOutputStream(fos),endian);//BinaryWriter is wrapping BufferedOutputStream
        } catch (FileNotFoundException e) {
            logger.error(Strings.StringTable.get(407554));
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        this.encoding =encoding;
        this.fieldList= new FieldRegistry();
        this.rowSection= new RowSection();
    }


    /**
     * The encoding at string-table index 402942 is the default shared by both shorter constructors
     * that omit an encoding.
     */
    public DbfWriter(File targetFile)
    {
        //LittleEndian is default
        this(targetFile, ByteOrder.LITTLE_ENDIAN,Strings.StringTable.get(402942));
    }

    public DbfWriter(File targetFile, ByteOrder endian)
    {
        this(targetFile, endian,Strings.StringTable.get(402942));
    }

    public DbfWriter (File targetFile,String encoding){
        this(targetFile,ByteOrder.LITTLE_ENDIAN,encoding);
    }

    //Getters
    protected FieldRegistry getRegistry(){
        return this.fieldList;
    }
    protected RowSection getRowSection() {
        return this.rowSection;
    }

    protected String getCharset() {
        return this.encoding;
    }

    /**
     * Shorthand for addNumericField with fieldIndex 1, startAddress 1, endian 0 and direction 0.
     */
    public void addSimpleField(String fieldName, String helpText, int length, NumericSpec extra){
        this.addNumericField(fieldName, helpText, 1, length, extra, 1, 0, 0);
    }

    /**
     * length becomes the MemoColumn width. The other arguments go to these setters whatever their
     * names: fieldIndex to setLength, startAddress to setMinValue, endian to setPrecision and
     * direction to setScale. Matches of pattern 404835, which sanitize also deletes, are removed
     * from helpText, and a null helpText throws NullPointerException.
     */
    public void addNumericField(String fieldName, String helpText, int fieldIndex, int length, NumericSpec extra, int startAddress, int endian, int direction){
        MemoColumn field= new MemoColumn(fieldName, length);
        field.setComment(helpText.replaceAll(Strings.StringTable.get(404835),""));
        field.setLength(fieldIndex);
        field.setExtra(extra);
        field.setMinValue(startAddress);
        field.setPrecision(endian);
        field.setScale(direction);
        this.fieldList.register(field);
    }

    /**
     * Arguments map to setters as follows: fieldIndex to setLength, length to setSize, dbType to
     * setOffset, startAddress to setMinValue, endian to setPrecision and direction to setScale.
     */
    public void addField(String fieldName, String helpText, int fieldIndex, int length, int dbType, NumericSpec extra, int startAddress, int endian, int direction){
        NumberColumn field= new NumberColumn(fieldName);
        field.setComment(helpText.replaceAll(Strings.StringTable.get(404835),""));
        field.setLength(fieldIndex);
        field.setSize(length);
        field.setOffset(dbType);
        field.setExtra(extra);
        field.setMinValue(startAddress);
        field.setPrecision(endian);
        field.setScale(direction);
        this.fieldList.register(field);
    }

    /**
     * Following addField's order, this fixes size 8, offset 2, min value 3, precision 0 and scale
     * 1.
     */
    public void addShortField(String fieldName, String helpText, int index, NumericSpec extra){
        this.addField(fieldName, helpText, index, 8, 2, extra, 3, 0, 1);
    }



    /**
     * Only fields of type -2 are changed, and they are cast to MemoColumn. Map values must be
     * Integer. A zero, a negative number or the current width leaves the field unchanged. Example
     * from addTestFields: a width of 125 with a map value of 32767 becomes 32767.
     */
    public void applyLengths(HashMap maxLengthsMap) {
        ArrayList fields= this.fieldList.getFields();
        if (fields==null||fields.size()==0){
            logger.debug(Strings.StringTable.get(407482));
            return;
        }

        for (int i=0;i<fields.size();i++){
            DbfField field= (DbfField)fields.get(i);
            if (field.getType()==-2){
                int currentLength=((MemoColumn)field).getWidth();
                String fieldName= field.getName();
                if(maxLengthsMap.containsKey(fieldName)){
                    int commited= ((Integer)maxLengthsMap.get(fieldName)).intValue();
                    // A name missing from the map also leaves the width as it is.
                    if (commited>0 && commited!=currentLength){
                        ((MemoColumn)field).setWidth(commited);
                    }
                }
            }
        }
    }



    public void addLookupSection(ArrayList fieldNames, HashMap values){
        ArrayList indexNumbers= new ArrayList();
        for (int i=0;i<fieldNames.size();i++){
            // The index is the registry's indexOf result plus one, taken at call time, so columns
            // registered later are not seen.
            int index= this.fieldList.indexOf(((String)fieldNames.get(i)))+1;
            indexNumbers.add(new Integer(index));
        }
        LookupSection lookup= new LookupSection(values, indexNumbers);
        this.fieldList.register(lookup);
    }

    /**
     * Each map entry becomes its own lookup section with a single field index. The inner values
     * map is passed on as given.
     */
    public void addLookupRecords(HashMap lookupFields){
        for(Iterator i=lookupFields.keySet().iterator();i.hasNext();){
            String fieldName= (String)i.next();
            HashMap values= (HashMap)lookupFields.get(fieldName);
            ArrayList fieldNames=new ArrayList();
            fieldNames.add(fieldName);
            this.addLookupSection(fieldNames, values);
        }
    }

    /**
     * Registered in the same registry and written later by writeTextRecords.
     */
    public void addTextRecord(String textValue) throws UnsupportedEncodingException{
        TextRecord text= new TextRecord(textValue, this);
        this.fieldList.register(text);
    }

    public void addEmptyRecord(){
        ColumnHeaderSection empty=new ColumnHeaderSection(true);
        this.fieldList.register(empty);
    }

    /**
     * AttributeWriter holds the map by reference, so it is read only when writeFields runs.
     */
    public void addAttributes(HashMap values){
        AttributeWriter attributes= new AttributeWriter(values);
        this.fieldList.register(attributes);
    }

    public void addMetadata(HashMap values){
        PropertySection propertyRegistry= new PropertySection(values);
        this.fieldList.register(propertyRegistry);
    }

    public void setRecords(ArrayList table) {
        this.rowSection.setRows(table);
    }

    public void setRecordCount(int recordCount){
        this.rowSection.setRowCount(recordCount);
    }

    /**
     * The header goes first and uses the registry's field count and the row section's row count,
     * so every add call and setRecords or setRecordCount must come before this.
     */
    public void writeFields() throws IOException, ColumnTypeException{
        this.fieldList.writeHeader(this.binaryWriter, this);
        this.fieldList.writeLookups(this.binaryWriter, this);

        this.fieldList.writeAttributes(this.binaryWriter, this);
        this.fieldList.writeMetadata(this.binaryWriter, this);

        this.fieldList.writeTextRecords(this.binaryWriter);
        this.fieldList.writeEmptyRecords(this.binaryWriter);

        this.fieldList.writeColumnHeaders(this.binaryWriter, this);
        this.fieldList.writeColumns(this.binaryWriter, this);
        this.fieldList.writeRecordMarkers(this.binaryWriter, this);
        this.fieldList.writeTerminator(this.binaryWriter);

    }

    /**
     * When no rows are set, the error is only logged; nothing is written and no exception is
     * thrown.
     */
    public void writeRowSection() throws IOException, ColumnTypeException {
        if (this.rowSection.getRows()!=null){
            this.rowSection.writeTo(this.binaryWriter, this);
        }else{
            logger.error(Strings.StringTable.get(407398));
        }
    }

    /**
     * Writes one row straight to the shared stream. Call it after writeFields so the row follows
     * the header and column definitions.
     */
    public void writeRows(ArrayList row) throws IOException, ColumnTypeException
    {
        this.rowSection.writeRow(this.binaryWriter,this,row);
    }

    /**
     * An IOException is logged and not rethrown, so the caller cannot tell that closing failed.
     */
    public void close(){
        try {
            this.binaryWriter.close();
        } catch (IOException e) {
            logger.error(Strings.StringTable.get(402890));
            e.printStackTrace();
        }
    }

    //main method for testing purpose
    public static void main(String[] args) {
        File testFile= new File(Strings.StringTable.get(402785));
        DbfWriter writer= new DbfWriter(testFile);
        try {
            //defines fields
            writer.addTestFields(writer);
            //Puts record data into writable ArrayList form
            writer.addRecords();
            writer.writeFields();
            writer.writeRowSection();
            writer.close();
        } catch (IOException e) {
            logger.debug(Strings.StringTable.get(402802));
            e.printStackTrace();
        } catch (ColumnTypeException e) {
            logger.debug(Strings.StringTable.get(402835));
            return;
        }
    }


    //PRIVATE METHODS
    private void addTestFields(DbfWriter writer) throws UnsupportedEncodingException {
        // Two-value NumericSpecs of kind -2 and 2, used by the short field and the last field.
        NumericSpec numericRange1=new NumericSpec(180.0,190.0,-2);
        NumericSpec numericRange2= new NumericSpec(0.0,1.0,2);

        int textLength=125;
        // The first field starts with width 125; applyLengths below widens it to 32767.
        this.addSimpleField(Strings.StringTable.get(402137), Strings.StringTable.get(402143), textLength, null);
        this.addShortField(Strings.StringTable.get(402156), Strings.StringTable.get(402162), 5, numericRange1);
        this.addField(Strings.StringTable.get(402172), Strings.StringTable.get(402181), 22, 17, 0, null, 3, 17, 2);
        this.addField(Strings.StringTable.get(402199), Strings.StringTable.get(402205), 4, 10, 2, numericRange2, 2, 12, 2);

        HashMap maxLengthsMap= new HashMap();
        maxLengthsMap.put(Strings.StringTable.get(402137),new Integer(32767));
        this.applyLengths(maxLengthsMap);

        HashMap lookupFields= new HashMap();

        HashMap answerValues= new HashMap();
        answerValues.put(Strings.StringTable.get(402084),Strings.StringTable.get(402218));
        answerValues.put(Strings.StringTable.get(402104),Strings.StringTable.get(402228));
        answerValues.put(Strings.StringTable.get(402233),Strings.StringTable.get(402240));
        // Lookup keys are names of columns already registered above, so addLookupSection finds
        // their indexes.
        lookupFields.put(Strings.StringTable.get(402156), answerValues);

        HashMap languageValues= new HashMap();
        languageValues.put(Strings.StringTable.get(401544),Strings.StringTable.get(402245));
        lookupFields.put(Strings.StringTable.get(402199), languageValues);
        this.addLookupRecords(lookupFields);

        StringBuffer textValue= new StringBuffer();
        textValue.append(Strings.StringTable.get(402271));
        textValue.append(Strings.StringTable.get(402352));
        textValue.append(Strings.StringTable.get(402433));
        this.addTextRecord(textValue.toString());

        this.addEmptyRecord();

        HashMap attributes= new HashMap();
        attributes.put(Strings.StringTable.get(402501), Strings.StringTable.get(402507));
        attributes.put(Strings.StringTable.get(402538), Strings.StringTable.get(402544));
        attributes.put(Strings.StringTable.get(402572), Strings.StringTable.get(402581));
        this.addAttributes(attributes);

        HashMap values= new HashMap();
        // Metadata uses the same key as the first attribute, with the value 32768 stored as text.
        values.put(Strings.StringTable.get(402501),String.valueOf(32768));
        this.addMetadata(values);
    }

    //testing purpose
    private void addRecords() throws IOException {
        GregorianCalendar g = new GregorianCalendar();
        Calendar cal = Calendar.getInstance( TimeZone.getDefault(), Locale.ENGLISH );
        Date ZERO = g.getGregorianChange();
        Date CURRENT= new Date();
        // Seconds from GregorianCalendar's cutover date to now. The next step adds 25 × 3600 =
        // 90000 seconds.
        long arbitraryValue = (CURRENT.getTime()-ZERO.getTime())/1000;
        //plus 25 hours in seconds
        arbitraryValue = arbitraryValue + 25*3600;
        //record 1
        String record1[]={Strings.StringTable.get(402080),Strings.StringTable.get(402084),String.valueOf(arbitraryValue), Strings.StringTable.get(402091)};
        String record2[]={Strings.StringTable.get(402097),Strings.StringTable.get(402104),String.valueOf( arbitraryValue), Strings.StringTable.get(402111)};
        String record3[]={Strings.StringTable.get(402117),Strings.StringTable.get(402124),String.valueOf(arbitraryValue), Strings.StringTable.get(402131)};
        String records[][]={record1,record2,record3};
        // Each row is a list of four strings in column order, with the computed seconds third, and
        // rows holds the three rows.
        ArrayList rows=new ArrayList();
        for(int i=0;i<records.length;i++){
            String record[]=records[i];
            ArrayList row=new ArrayList();
            for(int j=0;j<record.length;j++){
                row.add(record[j]);
            }
            rows.add(row);
        }
        this.setRecords(rows);
    }

    /**
     * Returns a new row equal to the first test record, with the seconds value computed at call
     * time.
     */
    public ArrayList createRecord(){
        GregorianCalendar g = new GregorianCalendar();
        Calendar cal = Calendar.getInstance( TimeZone.getDefault(), Locale.ENGLISH );
        Date ZERO = g.getGregorianChange();
        Date CURRENT= new Date();
        long arbitraryValue = (CURRENT.getTime()-ZERO.getTime())/1000;
        //plus 25 hours in seconds
        arbitraryValue = arbitraryValue + 25*3600;
        //record 1
        String record1[]={Strings.StringTable.get(402080),Strings.StringTable.get(402084),String.valueOf(arbitraryValue), Strings.StringTable.get(402091)};
        ArrayList row=new ArrayList();
        for(int j=0;j<record1.length;j++){
            row.add(record1[j]);
        }
        return row;
    }





}
