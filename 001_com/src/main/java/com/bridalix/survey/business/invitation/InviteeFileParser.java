/*
 * Checks an invitee CSV file before import and offers helpers for invitation messages.
 * readInviteesFiltered reads the file in the configured character encoding and decides from its
 * first field whether the first line is a header. It then finds the email column and checks each
 * row's field count, email validity and field lengths, returning a translated error message, or
 * null when the file passes. The three read wrappers choose which existing count, from an
 * invitation or from a list, is added to the file's rows before comparing against a configured
 * maximum. replaceInviteePlaceholders fills invitee values into a message and, when marker strings
 * are present, runs two database lookups through pooled connections.
 */
package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import app.survey.store.SqlHelper;

import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.plugin.api.ConnectionPool;
import com.bridalix.survey.util.ByteTokenizer;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// contains methods that can be used to parse an invitee file (CSV).
public class InviteeFileParser {
   
   // read-ahead limit passed to mark()
   private static final int READ_AHEAD_LIMIT = 1000000;
   
   // max email address length allowed.
   private static final int MAX_EMAIL_LENGTH = 255;
   
   // max invitee field value length allowed
   private static final int MAX_VALUE_LENGTH = 255;

   protected static Logger log = Logger.getLogger(
         I.I_2.I(205624));
   
   private static final String EMAIL_COLUMN = "email";

   public static final String DEFAULT_SEPARATOR = ",";

   /**
    * Passing -1 for both ids leaves groupRespondentCount at -1 in readInviteesFiltered, so the
    * maximum-respondent check is skipped for this call.
    */
   public static String readInvitees(File file, String separator, String reader) throws IOException {
      return readInviteesFiltered(file, separator, reader, -1, -1);
   }

   /**
    * Only the invitation id is set, so the rows already counted for that invitation are added to
    * the file's rows before the maximum check.
    */
   public static String readInviteesOfGroup(File file, String separator, String errorReader, long invitationId) throws IOException {
      return readInviteesFiltered(file, separator, errorReader, invitationId, -1);
   }

   /**
    * Only the list id is set, so the list's current invitee count is added to the file's rows
    * before the maximum check.
    */
   public static String readInviteesOfList(File file, String separator, String errorReader, long listId) throws IOException {
      return readInviteesFiltered(file, separator, errorReader, -1, listId);
   }
   
   // checks the contents of the respondent file and return null, if it is in a valid format.
   // otherwise an error message is returned.
   public static String readInviteesFiltered(File file, String separator, String reader, long invitationId, long listId) throws IOException{

      // A null file yields a translated error message rather than an exception, keeping the
      // caller's single "null means valid" check.
      if (file == null)
         return Utilities.translate(I.I_2.I(224442), reader);

      String line;

      BufferedReader br = null;
      ByteTokenizer bt = null;
      
      // Only the first character of separator is used; a null separator falls back to a comma.
      char sep = ',';
      if (separator != null)
         sep = separator.charAt(0);
         
      try {
         // The same encoding is used to read the file and to re-encode each line into bytes for
         // ByteTokenizer, so tokens decode consistently.
         String encoding = SystemGlobals.getCharacterEncoding();
         br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
         br.mark(READ_AHEAD_LIMIT);
         
         // the first line contains the field names or the first respondent
         line = br.readLine();
         // An empty or blank first line makes the whole file count as valid with no rows checked.
         if (line == null || line.trim().equals(""))
            return null;
         
         // if file starts with an invisible character, skip it
         char c = line.charAt(0);
         // Only the first line is checked for a leading byte-order mark; without this step it
         // would become part of the first field and break the email or header test.
         if (Utilities.isByteOrderMark(c)) {
            log.debug(I.I_2.I(220729) + c + I.I_2.I(220089) + Character.getType(c) + I.I_2.I(220114));
            line = line.substring(1);
         }
         
         log.debug(I.I_2.I(224477) + sep + I.I_2.I(8155));
         log.debug(I.I_2.I(224520) + line);
         
         // convert the line to bytes in the configured encoding and use them to create a byte tokenizer.
         bt = new ByteTokenizer(line.getBytes(encoding), line.getBytes(encoding).length, sep);
         
         // get the number of fields
         int tokenCount = bt.countTokens();
         log.debug(I.I_2.I(224533) + tokenCount);
         
         // read the first field only
         String firstField = null;
         // A malformed first field that makes the tokenizer throw is reported with the same
         // message as a header lacking the email column.
         try {
            firstField = bt.readString(encoding);
         } catch (ArrayIndexOutOfBoundsException e) {
            return Utilities.translate(I.I_2.I(224577), reader);
         }
         log.debug(I.I_2.I(224617) + firstField);
         
         boolean hasHeader = false;
         
         // check if the first line contains headers or the first email
         int countRows = 1; // position of the email field
         int counter = 1;
         // If the first field is a valid email, the file is treated as headerless and the email is
         // in column 1. Otherwise every field of the first line is read as a header name.
         if (!Utilities.isValidEmail(firstField)) {
            
            hasHeader = true;
            
            ArrayList headerFields = new ArrayList();
            boolean emailFound = false;
            
            log.debug(I.I_2.I(224659));

            String header = firstField;
            
            do {
               
               // An empty header name ends validation with an error; the reader is closed here and
               // again in finally.
               if (header == null || header.equals("")) {
                  br.close();
                  return Utilities.translate(I.I_2.I(224691), reader);
               }
               
               headerFields.add(header);
               // countRows is advanced for each header before the matching one. Example: headers
               // "name", a matching header, then "phone" leave countRows at 2, so each row reads
               // two tokens and keeps the second.
               if (header.toLowerCase().equals(I.I_2.I(220136))) {
                  emailFound = true;
               }
               else if (!emailFound)
                  countRows++; // possibly this is the email field
               
               boolean finished = false;
               if (bt.hasMore())
                  header = bt.readString(encoding);
               else
                  finished = true;
                  
               if (finished)
                  break;
                  
            } while (true);
            
            // Without a matching header no row can be checked, so the file is rejected.
            if (!emailFound){
               return Utilities.translate(I.I_2.I(224577), reader);
            }
         }
         else {
            log.debug(I.I_2.I(224732));
         }
         
         log.debug(I.I_2.I(224758));
         
         // skip the header line
         if (hasHeader) {
            // counter becomes 2 here so error messages report file line numbers, header included.
            line = br.readLine();
            counter++;
         }

         String emailAddress = null;

         int maximumRespondentCount = -1;
         // A missing property makes parseInt throw NumberFormatException as well, so either way
         // maximumRespondentCount stays -1 and no limit applies.
         try{maximumRespondentCount = Integer.parseInt(SystemGlobals.getProperty(I.I_2.I(224791)));}catch(NumberFormatException nfe){}
         
         int groupRespondentCount = -1;
         
         // listId -2 means a new, empty target, so the limit applies to the file's rows alone;
         // with both ids -1 the count stays -1 and disables the check.
         if (invitationId > -1)
            groupRespondentCount = countRecordsInInvitation(invitationId);
         else if (listId > -1)
            groupRespondentCount = countDropdownItems(listId);
         else if (listId == -2)
            groupRespondentCount = 0;
         
         // The loop stops at the first null or empty line, so rows after a blank line are never
         // checked.
         while (!Utilities.isNullOrEmpty(line)) {

            // The header line is subtracted so only data rows count. Example: 10 existing
            // invitees, a maximum of 11, no header: row 1 gives 11 and passes, row 2 gives 12 and
            // fails.
            int totalRespondentCount = groupRespondentCount + counter;
            if (hasHeader)
               totalRespondentCount = groupRespondentCount + counter - 1;
               
            if (groupRespondentCount > -1 && maximumRespondentCount > -1 && totalRespondentCount > maximumRespondentCount) {
               if (invitationId > -1)
                  return Utilities.getMessage(I.I_2.I(224830), new String[] {maximumRespondentCount + ""}, reader);
               else if (listId > -1 || listId == -2)
                  return Utilities.getMessage(I.I_2.I(224882), new String[] {maximumRespondentCount + ""}, reader);
            }
            
            // create a byte tokenizer to parse and convert the row
            bt = new ByteTokenizer(line.getBytes(encoding), line.getBytes(encoding).length, sep);
            
            // if row does not contain the same number of fields as the first line, return with error
            if (bt.countTokens() != tokenCount){
               // Every row must have the token count of the first line, whether that line was a
               // header or data.
               return Utilities.getMessage(I.I_2.I(224932), counter + "", reader);
            }
            
            // read email only
            // iterate through all tokens before finding the email field
            for (int i=0; i<countRows; i++)
               emailAddress = bt.readString(encoding);
            
            // The last token read by the loop above is the email column; it must be a valid email
            // of at most 255 characters.
            if (emailAddress == null || !Utilities.isValidEmail(emailAddress) || emailAddress.length() > MAX_EMAIL_LENGTH)
               return Utilities.getMessage(I.I_2.I(224971), new String[] {counter + "", emailAddress}, reader);

            // check if field lengths are too long, too
            boolean finished = false;
            // Only fields after the email column reach this length check, because the fields
            // before it were consumed by the loop that located the email.
            while (!finished) {
               if (!bt.hasMore())
                  finished = true;
               else {
                  String field = null;
                  try {
                     field = bt.readString(encoding);
                  } catch (ArrayIndexOutOfBoundsException e) {
                     return Utilities.translate(I.I_2.I(221080), reader);
                  }
                  if (field.length() > MAX_VALUE_LENGTH)
                     return Utilities.getMessage(I.I_2.I(225011), new String[]{field, I.I_2.I(225035)}, reader);
               }
            }
            
            // if next line is blank, line is "" and loop breaks
            line = br.readLine();
            // Rows after the first data row are trimmed, so a line with only spaces also ends the
            // loop.
            if (line != null)
               line = line.trim();

            counter++;
         }
         
         return null;
      } catch (IOException e){
         // The failure is logged with the file path and name and rethrown; finally still closes
         // the reader.
         log.warn(I.I_2.I(225039) +
               file.getAbsolutePath() + I.I_2.I(3199) + file.getName() +
               I.I_2.I(3201) + I.I_2.I(77960) + e.toString());
         throw e;
      } finally {
         if (br != null)
            br.close();
      }
   }

   /**
    * Each of the five replace calls swaps one placeholder for an invitee value. The id lookups run
    * only when both marker strings are present.
    */
   public static String replaceInviteePlaceholders(String message, Invitee invitee) {
      message = Utilities.replace(message, I.I_2.I(224154), invitee.getInviteeId() + "");
      message = Utilities.replace(message, I.I_2.I(224161), invitee.getIdKey());
      message = Utilities.replace(message, I.I_2.I(224169), invitee.getInviteeName());
      message = Utilities.replace(message, I.I_2.I(224178), invitee.getInviteeEmail());
      message = Utilities.replace(message, I.I_2.I(224188), invitee.getReopenParam());
      
      // panelistId stays 0 unless the lookup returned a positive id, so fetchValue runs only after
      // a successful lookup.
      long panelistId = 0;
      try {
         if (message.indexOf(I.I_2.I(224199)) > -1 &&
               message.indexOf(I.I_2.I(224216)) > -1) {
            // parseTrailingId throws NumberFormatException when the digits exceed the long range;
            // the catch below logs it and keeps the partly replaced message.
            long tagId = parseTrailingId(message);
            if (tagId > 0) {
               long recipientId = lookupTagId(invitee.getInviteeEmail(), tagId);
               if (recipientId > 0) {
                  message = Utilities.replace(message, I.I_2.I(224222), "" + recipientId);
                  panelistId = recipientId;
               }
            }
         }

      } catch (SurveyException e) {
         // Lookup failures are only logged, so the message is still returned with its earlier
         // replacements.
         log.error(I.I_2.I(224230) + invitee.getInviteeEmail());
      } catch (NumberFormatException e) {
         log.error(I.I_2.I(224290) + invitee.getInviteeEmail());
      }

      try {
         if (panelistId > 0)
            message = Utilities.replace(message, I.I_2.I(224347), "" + fetchValue(panelistId));
      } catch (SurveyException e) {
         log.error(I.I_2.I(224366) + panelistId);
      }

      return message;
   }

   /**
    * Appends a text trailer to the message.
    */
   public static String appendTrailer(String message) {

      // Six looked-up strings are appended in a fixed order; the input message is left at the
      // start unchanged.
      StringBuffer sb = new StringBuffer(message);
      sb.append(I.I_2.I(224121)).append(I.I_2.I(224125));
      sb.append(I.I_2.I(224130)).append(I.I_2.I(224134));
      sb.append(I.I_2.I(224140)).append(I.I_2.I(224145));
      return sb.toString();
   }

   /**
    * Builds a single debug line from the record's id, last check, reminder count, filled-stage
    * count and the date and done flag of stages 0 to 5, using the logger passed in rather than the
    * class logger.
    */
   public static void logInvitationDetails(InvitationRecord ir, String prefix, Logger log) {
      StringBuffer sb = new StringBuffer();
      sb.append(prefix);
      sb.append(I.I_2.I(224062) + ir.getInvitationId());
      sb.append(I.I_2.I(215116) + ir.getLastCheck());
      sb.append(I.I_2.I(224077) + ir.getReminderCount());
      sb.append(I.I_2.I(224085) + ir.countFilledStages());
      sb.append(I.I_2.I(224099));
      sb.append(ir.getStage0Date() + I.I_2.I(3199) + ir.getStage0Done() + I.I_2.I(186235));
      sb.append(ir.getStage1Date() + I.I_2.I(3199) + ir.getStage1Done() + I.I_2.I(186235));
      sb.append(ir.getStage2Date() + I.I_2.I(3199) + ir.getStage2Done() + I.I_2.I(186235));
      sb.append(ir.getStage3Date() + I.I_2.I(3199) + ir.getStage3Done() + I.I_2.I(186235));
      sb.append(ir.getStage4Date() + I.I_2.I(3199) + ir.getStage4Done() + I.I_2.I(186235));
      sb.append(ir.getStage5Date() + I.I_2.I(3199) + ir.getStage5Done());

      log.debug(sb.toString());
   }

   /**
    * Looks up the id stored for the given email and template id. <br>
    * Throws SurveyException if a database error occurs.
    */
   private static long lookupTagId(String email, long templateId) throws SurveyException {

      Connection con = null;
      try {
         // Each call borrows its own pooled connection and closes it in finally; a failure to
         // close is only logged.
         con = ConnectionPool.getConnection();

         return SqlHelper.queryLongByStringAndLong(con, I.I_2.I(223897), email, templateId);
      } catch (SQLException e) {
         // SQL errors are wrapped as SurveyException with code 2, which replaceInviteePlaceholders
         // catches and logs.
         throw new SurveyException(2,
               I.I_2.I(224029) + e.toString());
      } finally {
         if (con != null) {
            try {
               con.close();
            } catch (Exception e) {
               log.warn(I.I_2.I(223973) + e.getMessage());
            }
         }
      }
   }
   
   /** 
    * Searches for the last occurring number group after the marker and returns it as long.
    * Throws NumberFormatException if number is out of bounds.
    */
   private static long parseTrailingId(String subject) throws NumberFormatException{
      
      // A null subject, a missing marker or no pattern match all give 0, which callers treat as no
      // id.
      if (subject == null)
         return 0;
      
      int mii = subject.toLowerCase().lastIndexOf(I.I_2.I(223879));
      
      if (mii > -1) {
         // The search starts at the last occurrence of the marker and takes the first pattern
         // match found from there.
         String cs = subject.substring(mii);
         Pattern intPattern = Pattern.compile(I.I_2.I(223888));
         Matcher m = intPattern.matcher(cs);
         if (m.find())
            return Long.parseLong(m.group(1));
      }
      
      return 0;
   }

   private static String fetchValue(long id) throws SurveyException {

      Connection con = null;
      try {
         // Same connection handling as lookupTagId: one query by id, SQL errors wrapped with code
         // 2, close failures only logged.
         con = ConnectionPool.getConnection();

         return SqlHelper.queryString(con, I.I_2.I(223724), id);
      } catch (SQLException e) {
         throw new SurveyException(2,
               I.I_2.I(223843) + e.toString());
      } finally {
         if (con != null) {
            try {
               con.close();
            } catch (Exception e) {
               log.warn(I.I_2.I(223784) + e.getMessage());
            }
         }
      }
   }
   
   /**
    * Sums the invitee counts of the survey's invitations; a failing invitation is logged and
    * skipped, so the sum may be low, and it is 0 if the id list fails.
    */
   private static int countRecordsInInvitation(long invitationId) {

      int count = 0;
      try {
         LongList files = InvitationManager.getInstance().getInvitationIds(invitationId);
         // A null id list leaves the count at 0; null or negative ids are skipped.
         for (int i = 0; files != null && i < files.size(); i++) {
            Long fid = files.get(i);
            if (fid != null && fid > -1) {
               try {
                  count += InvitationManager.getInstance().getInvitation(SystemGlobals.getSystemUser(), fid)
                        .getInviteeCount();
               } catch (com.bridalix.survey.exception.SurveyException be) {
                  log.error(I.I_2.I(205748)
                        + be.getMessage() + I.I_2.I(205780) + invitationId + I.I_2.I(1234));
               }
            }
         }
      } catch (PersistenceException e) {
         log.error(I.I_2.I(205748) + e.getMessage()
               + I.I_2.I(205780) + invitationId + I.I_2.I(1234));
      }
      return count;
   }
   
   /**
    * Returns the list's invitee count, or 0 when the security or persistence lookup fails. Because
    * 0 is not -1, the maximum check in readInviteesFiltered still runs as if the list were empty.
    */
   private static int countDropdownItems(long listId) {
      int nrFields = 0;

      try {
         try {
            nrFields = ResourceManager.getInstance().getInviteeCount(SystemGlobals.getSystemUser(), listId);
         } catch (SurveySecurityException ade) {
            log.error(I.I_2.I(205683)
                  + ade.getMessage() + I.I_2.I(205729) + listId + I.I_2.I(1234));
         }
      } catch (PersistenceException e) {
         log.error(I.I_2.I(205683) + e.getMessage()
               + I.I_2.I(205729) + listId + I.I_2.I(1234));
      }

      return nrFields;
   }
}
