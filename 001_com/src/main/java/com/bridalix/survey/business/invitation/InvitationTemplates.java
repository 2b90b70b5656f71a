package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.ByteArrayTokenizer;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import strings.StringTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Checks invitee CSV files and fills placeholders in invitation text.
 */
public class InvitationTemplates {
    
    private final static int READ_AHEAD_LIMIT = 1000000;
    /**
     * Used as the maximum length of the e-mail value in each row.
     */
    private final static int MAX_NAME_LENGTH = 255;
    private final static int MAX_VALUE_LENGTH = 255;
    private static final Logger logger = Logger.getLogger(StringTable.get(1698));
    private final static String EMAIL_COLUMN = "email";
    public final static String DELIMITER =","; 
    
    /**
     * Returns null when the file passes or its first line is blank, and a formatted error message
     * otherwise. I/O errors are logged and rethrown.
     */
    public static String readInviteeFile(File csvFile, String delimiter, String fileErrMsg)
            throws IOException {
    
        if (csvFile == null) {
            return Utilities.getMessage(StringTable.get(279682), fileErrMsg);
        }
        
        BufferedReader reader = null;
        String line = null;
        int nameIndex = 0;
        ArrayList attrNames = null;

        // Comma unless a delimiter is given. Only the first character of a given delimiter is
        // used, so it must not be empty.
        char delimChar = ',';
        if (delimiter != null) {
            delimChar = delimiter.charAt(0);
        }
        
        try {
            String charset = SystemGlobals.getCharacterEncoding();
            reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(csvFile), charset));
            reader.mark(READ_AHEAD_LIMIT);
            
            // Read utf8 header if present.
            line = reader.readLine();
            // A blank first line counts as no error.
            if (line == null || line.trim().equals("")) {
                return null;
            } else {
                char c = line.charAt(0);
                // A leading byte order mark is stripped so it is not read as part of the first
                // value.
                if (Utilities.isByteOrderMark(c)) {
                    // Utf8 header present, eat it.
                    logger.debug(StringTable.get(279717) + c + 
                            StringTable.get(279775) + Character.getType(c) + 
                            StringTable.get(279800));
                    line = line.substring(1);
                }
            }
            
            logger.debug(StringTable.get(279813) + delimChar + 
                    StringTable.get(185736));
            
            // Read the first line of the csv file which will tell us if its a column 
            // header or not.
            logger.debug(StringTable.get(279856) + line);
            // Tokenized as bytes in the same charset the file was read with.
            byte[] rawBytes = line.getBytes(charset);
            ByteArrayTokenizer tokenizer = new ByteArrayTokenizer(rawBytes, rawBytes.length, delimChar);
    
            // Count the number of columns on the first line... 
            int columnCount = tokenizer.countDelimiters();
            logger.debug(StringTable.get(279869) + columnCount);
            
            // Get the first string of the first row and determine if its an attribute name (header row).
            String startString = null;
            try {
                startString = tokenizer.nextString(charset);
            } catch (ArrayIndexOutOfBoundsException ex) {
                return Utilities.getMessage(StringTable.get(279913), fileErrMsg);
            }
            logger.debug(StringTable.get(279953) + startString); 
            
            // State vars for the line number and the column position of the e-mail
            int lineCount = 0;
            attrNames = new ArrayList();
            boolean AttrLine = false;
            boolean isLastName = false;
            // The number of tokens read per row to reach the e-mail column; 1 means the first
            // column. Example: the header first,last,email gives 3, and email,name gives 1.
            nameIndex = 1;
            
            lineCount++;
            
            // If the first value is not an e-mail address, the first line is
            // taken as a header row and the e-mail column position is looked up.
            if (!Utilities.isValidEmail(startString)) {  
                
                AttrLine = true;
                attrNames = new ArrayList();
                boolean isEmailPresent = false;
        
                // Do processing of a potential header row.
                logger.debug(StringTable.get(279995));
                
                // Read all the attr names at the head of the line.
                String name = startString;
                do {
                    // An empty header name ends the check with an error.
                    if (name == null || name.equals("")) {
                        reader.close();
                        return Utilities.getMessage(StringTable.get(280027), fileErrMsg);
                    }
                    
                    attrNames.add(name);
                    if (name.toLowerCase().equals(StringTable.get(280068))) { 
                        isEmailPresent = true;
                    } else {
                        if (!isEmailPresent) {
                            nameIndex++;
                        }
                    }
                    
                    // Tokenize another string if one is available.
                    if (tokenizer.hasMore()) {
                        name = tokenizer.nextString(charset);
                    } else {
                        isLastName = true;
                    }
                } while (!isLastName);
                // A header without an e-mail column is rejected.
                if (!isEmailPresent) {
                    return Utilities.getMessage(StringTable.get(279913), fileErrMsg);
                }
            } else {
                logger.debug(StringTable.get(280074));
            }
    
            // validate the structure of the file.
            logger.debug(StringTable.get(280100));
            // With a header, checking starts at the second line. Without one, the first line is
            // also checked as data.
            if (AttrLine) {
                
                // Skip the header row.
                line = reader.readLine();     
                lineCount++;
            }
            
    
            // Loop through remaining lines to compare the number with column count.
            while (!Utilities.isNullOrEmpty(line)) {        
                byte[] rawCsvBytes = line.getBytes(charset);
                tokenizer = new ByteArrayTokenizer(rawCsvBytes, rawCsvBytes.length, delimChar);
                
                if (tokenizer.countDelimiters() != columnCount) {
                    return Utilities.getMessage(StringTable.get(280133), new StringBuffer().append(lineCount).append("").toString(), 
                        fileErrMsg);
                }

                // move the pointer to the e-mail column
                String string = null;
                // After this loop, string holds the value of the e-mail column.
                for (int i = 0; i < nameIndex; i++) {
                    string = tokenizer.nextString(charset);
                }
                
                // The e-mail must be valid and at most 255 characters.
                if (string == null || !Utilities.isValidEmail(string) 
                        || (string != null && string.length() > MAX_NAME_LENGTH)) {
                    return Utilities.getMessage(StringTable.get(280172), 
                        new String[] { new StringBuffer().append("").append(lineCount).toString(), string }, fileErrMsg);
                }
                
                // Check if all values are less than MAX_VALUE_LENGTH characters.
                while (tokenizer.hasMore()) {
                    String value = null;
                    try {
                        value = tokenizer.nextString(charset);
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        return Utilities.getMessage(StringTable.get(280212), fileErrMsg);
                    }

                    // Check the value length
                    if (value.length() > MAX_VALUE_LENGTH) {
                        return Utilities.getMessage(StringTable.get(280244), 
                            new String[] { value, StringTable.get(280268) }, fileErrMsg);
                    }
                }
        
                // prepare for the next line.
                line = reader.readLine();
                if (line != null) {
                    // Later lines are trimmed; the first line is not.
                    line = line.trim();
                }
                lineCount++;
            }
        } catch (IOException ex) {
            logger.warn(StringTable.get(280272) + csvFile.getAbsolutePath()
                    + StringTable.get(1716) + csvFile.getName() + StringTable.get(1718) + StringTable.get(68806)
                    + ex.toString());
            throw ex;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }
    
    /** Replaces place holders for macros. */
    public static String fillPlaceholders(String text, Invitee invitee) {
        
        // Replacements run in sequence on the previous result, so inserted text that contains a
        // later tag is replaced too. The invitation id goes in as its decimal string.
        String body = text;
    
        // Fill in the invitation token
        body = Utilities.replace(body, StringTable.get(279637), 
            invitee.getInviteeId() + "");
        body = Utilities.replace(body, StringTable.get(279644), invitee.getIdKey());
        
        // Fill in the recipient name (the older code's e-mail and name accessors stand the other
        // way round: its getName is the address, as in InvitationSender)
        body = Utilities.replace(body, StringTable.get(279652), invitee.getInviteeName());
        
        // Fill in the recipient e-mail address
        body = Utilities.replace(body, StringTable.get(279661), invitee.getInviteeEmail());
        
        // Fill in the reopen parameter (the invitee keeps no locale)
        body = Utilities.replace(body, StringTable.get(279671), invitee.getReopenParam());
        
        return body;
    }

    /** Appends fixed text to an outgoing message body. */
    public static String appendFixedText(String body) {
        
        // Appends six fixed table strings after the body, in this order.
        StringBuffer string = new StringBuffer(body);
        string.append(StringTable.get(279604)).append(StringTable.get(279608));
        string.append(StringTable.get(279613)).append(StringTable.get(279617));
        string.append(StringTable.get(279623)).append(StringTable.get(279628));
        
        return string.toString();
    }
    
}
