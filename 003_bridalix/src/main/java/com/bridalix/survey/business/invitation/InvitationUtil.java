/*
 * Static helpers for importing invitees and for preparing invitation mail text. validateImport
 * reads a delimited import file one line at a time. It detects an optional heading row and the
 * email column, then checks each row's column count, email address and field lengths. It also
 * enforces a per-survey or per-list invitee cap, using counts fetched through InvitationManager or
 * ResourceManager, and returns null on success or a localized error message otherwise.
 * appendKeyPlaceholders adds the [ID], [KEY] and [REOPEN] placeholders to a link, and replaceKeys
 * fills these and other placeholders from an Invitee, plus [PID] and [PROFILE_TICKET] from
 * OPS_Panelist rows read over a pooled connection. checkInvitationMessages and checkMessages
 * record whether each message text links to the survey and carries the id and key placeholders.
 */
package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.DatabaseUtils;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.api.ConnectionPool;
import com.bridalix.survey.util.DelimitedByteReader;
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

public class InvitationUtil
{
   private static final int MARK_LIMIT = 1000000;
   private static final int MAX_EMAIL_LENGTH = 255;
   private static final int MAX_TEXT_LENGTH = 65535;
   protected static Logger log = Logger.getLogger("com.bridalix.survey.business.invitation.InvitationUtil");
   private static final String EMAIL_HEADING = "email";
   /**
    * Delimiter for callers that have none of their own; validateImport also falls back to a comma
    * when given null.
    */
   public static final String DEFAULT_DELIMITER = ",";

   public InvitationUtil()
   {
   }

   public static String validateImport(File inviteeImportFile, String delimiter, String locale)
   {
      // Passing -1 for both ids loads no stored count, so dbInvitees stays -1 and the invitee cap
      // is not checked.
      return validateImport(inviteeImportFile, delimiter, locale, -1L, -1L);
   }

   public static String validateImport(File inviteeImportFile, String delimiter, String locale, long surveyId)
   {
      return validateImport(inviteeImportFile, delimiter, locale, surveyId, -1L);
   }

   /**
    * Pass -2 as inviteeListId for a list that has no invitees yet; the cap is then checked against
    * a stored count of zero.
    */
   public static String validateImportForInviteeList(File inviteeImportFile, String delimiter, String locale, long inviteeListId)
   {
      return validateImport(inviteeImportFile, delimiter, locale, -1L, inviteeListId);
   }

   /**
    * Returns null when the file passes or its first line is blank, otherwise the first localized
    * error found. When surveyId > -1 the survey's count and message are used for the cap;
    * otherwise inviteeListId > -1, or the -2 marker, selects the list's. IOException and any other
    * checked exception propagate unchecked through sneakyThrow.
    */
   public static String validateImport(File inviteeImportFile, String delimiter, String locale, long surveyId, long inviteeListId)
   {
      try
      {
         if(inviteeImportFile == null)
            return Utilities.getMessage("invitation.error.nothingToValidate", locale);
         BufferedReader bufferedReader = null;
         char delimiterChar = ',';
         // Only the first character of delimiter is used; an empty string throws
         // StringIndexOutOfBoundsException here.
         if(delimiter != null)
            delimiterChar = delimiter.charAt(0);
         try
         {
            String encoding = SystemGlobals.getCharacterEncoding();
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(inviteeImportFile), encoding));
            bufferedReader.mark(1000000);
            String line = bufferedReader.readLine();
            // A missing or blank first line is treated as nothing to import, and the file passes.
            if(line == null || line.trim().equals(""))
               return null;
            char firstChar = line.charAt(0);
            // A leading byte order mark is dropped so it does not become part of the first field
            // or heading.
            if(Utilities.isByteOrderMark(firstChar))
            {
               log.debug("InviteeImport.validate(): First character is a BOM char: " + firstChar + ", " + "Character.getType() = " + Character.getType(firstChar) + ", " + "ignore it.");
               line = line.substring(1);
            }
            log.debug("validate invitee import file: delimiter: '" + delimiterChar + "'");
            log.debug("first line: " + line);
            byte lineByte[] = line.getBytes(encoding);
            DelimitedByteReader delimitedByteReader = new DelimitedByteReader(lineByte, lineByte.length, delimiterChar);
            // The first line's column count is the count every later row must match.
            int columnCount = delimitedByteReader.getColumnCount();
            log.debug("validate invitee import file: columnCount: " + columnCount);
            String field = null;
            try
            {
               field = delimitedByteReader.nextField(encoding);
            }
            catch(ArrayIndexOutOfBoundsException aioobe)
            {
               // A first line the reader cannot split is reported as a missing email column.
               return Utilities.getMessage("inviteeImport.error.emailColumnNotFound", locale);
            }
            log.debug("validate invitee import file: firstWord: " + field);
            boolean headingsInUse = false;
            ArrayList columnHeadings = new ArrayList();
            boolean forNotEOF = true;
            // One-based position of the email column. It stays 1 when the first field is an
            // address, so files without headings must have the email in the first column.
            int emailColumnNo = 1;
            // Counts file lines including any heading row, so error messages give the line's
            // position in the file.
            int lineCount = 1;
            // A first field that is not a valid address marks the whole first line as a heading
            // row.
            if(!Utilities.isValidEmail(field))
            {
               headingsInUse = true;
               boolean emailFound = false;
               log.debug(" firstWord is not a valid email");
               String word = field;
               while(forNotEOF)
               {
                  // An empty heading, or one read as null, rejects the whole file.
                  if(word == null || word.equals(""))
                  {
                     bufferedReader.close();
                     return Utilities.getMessage("inviteeImport.error.columnHeadingMissing", locale);
                  }
                  columnHeadings.add(word);
                  // The email heading matches in any letter case, and emailColumnNo stops growing
                  // once it is found. Example: headings name, email, city give column 2.
                  if(word.toLowerCase().equals("email"))
                     emailFound = true;
                  else
                  if(!emailFound)
                     emailColumnNo++;
                  if(delimitedByteReader.hasMoreFields())
                     word = delimitedByteReader.nextField(encoding);
                  else
                     forNotEOF = false;
               }

               // Without an "email" heading the data rows have no column to validate, so the file
               // is rejected.
               if(!emailFound)
                  return Utilities.getMessage("inviteeImport.error.emailColumnNotFound", locale);
            } else
            {
               log.debug(" firstWord is valid email");
            }
            log.debug(" headings in use = headingsInUse");
            // With headings, data starts on the next line; without them the first line is itself
            // validated as a data row.
            if(headingsInUse)
            {
               line = bufferedReader.readLine();
               lineCount++;
            }
            int dbInvitees = -1;
            int maxInvitees = -1;
            try
            {
               // A property value that does not parse as an integer leaves maxInvitees at -1,
               // which turns the cap off.
               maxInvitees = Integer.parseInt(SystemGlobals.getProperty("bridalix.invitees.maximumPerSurvey"));
            }
            catch(NumberFormatException nfe) { }
            // dbInvitees stays -1, and the cap stays off, unless a survey id, a list id or the -2
            // new-list marker is given.
            if(surveyId > -1L)
               dbInvitees = getSurveyInviteeCount(surveyId);
            else
               if(inviteeListId > -1L)
                  dbInvitees = getInviteeCountForList(inviteeListId);
               else
                  if(inviteeListId == -2L)
                     dbInvitees = 0;
            // Stops at end of file or at the first empty line, so rows after a blank line are not
            // checked.
            for(; !Utilities.isNullOrEmpty(line); lineCount++)
            {
               if(dbInvitees > -1 && maxInvitees > -1 && lineCount + dbInvitees > (headingsInUse ? maxInvitees + 1 : maxInvitees))
               {
                  if(surveyId > -1L)
                     return Utilities.getMessage("inviteeImport.error.maximumInviteesReachedPerSurvey", new String[] {
                        maxInvitees + ""
                     }, locale);
                  if(inviteeListId > -1L || inviteeListId == -2L)
                     return Utilities.getMessage("inviteeImport.error.maximumInviteesReachedPerList", new String[] {
                        maxInvitees + ""
                     }, locale);
               }
               byte lineByte2[] = line.getBytes(encoding);
               DelimitedByteReader delimitedByteReader2 = new DelimitedByteReader(lineByte2, lineByte2.length, delimiterChar);
               // Each row is split afresh and must have exactly as many columns as the first line.
               if(delimitedByteReader2.getColumnCount() != columnCount)
                  return Utilities.getMessage("inviteeImport.error.invalidNoOfColumns", lineCount + "", locale);
               String emailAddress = null;
               // Advances to the email column; fields before it are read past and not
               // length-checked.
               for(int c = 0; c < emailColumnNo; c++)
                  emailAddress = delimitedByteReader2.nextField(encoding);

               // Also rejects addresses longer than MAX_EMAIL_LENGTH, 255 characters.
               if(emailAddress == null || !Utilities.isValidEmail(emailAddress) || emailAddress.length() > 255)
                  return Utilities.getMessage("inviteeImport.error.invalidEmailAddress", new String[] {
                     lineCount + "", emailAddress
                  }, locale);
               // Each field after the email column may be at most MAX_TEXT_LENGTH, 65535
               // characters.
               while(delimitedByteReader2.hasMoreFields())
               {
                  String test = null;
                  try
                  {
                     test = delimitedByteReader2.nextField(encoding);
                  }
                  catch(ArrayIndexOutOfBoundsException aioobe)
                  {
                     // A row the reader cannot split any further is reported under the invitee
                     // export error key.
                     return Utilities.getMessage("invitation.exportInvitees.error", locale);
                  }
                  if(test.length() > 65535)
                     return Utilities.getMessage("global.error.textLength", new String[] {
                        test, "65535"
                     }, locale);
               }

               line = bufferedReader.readLine();
               // Later lines are trimmed before the empty-line check and parsing; the first line
               // is not.
               if(line != null)
                  line = line.trim();
            }

         }
         catch(IOException ioe)
         {
            log.warn("InviteeImport.validate(): Could not validate file for invitation file " + inviteeImportFile.getAbsolutePath() + "/" + inviteeImportFile.getName() + ":" + "\n" + ioe.toString());
            // Rethrown after logging; the finally block still closes the reader.
            throw ioe;
         }
         finally
         {
            if(bufferedReader != null)
               bufferedReader.close();
         }
         return null;
      }
      catch(Throwable t)
      {
         throw sneakyThrow(t);
      }
   }

   /**
    * Fills the invitee's placeholders in message and returns the result. [PID] and
    * [PROFILE_TICKET] are filled only when both appear, the text holds a panelid= value and a
    * panelist with this email exists in that panel. A failed lookup is logged, and the affected
    * placeholders stay in the text.
    */
   public static String replaceKeys(String message, Invitee invitee)
   {
      String result;
      result = Utilities.replacePattern(message, "\\[ID\\]", invitee.getInviteeId() + "");
      result = Utilities.replacePattern(result, "\\[KEY\\]", invitee.getIdKey());
      result = Utilities.replacePattern(result, "\\[NAME\\]", invitee.getInviteeName());
      result = Utilities.replacePattern(result, "\\[EMAIL\\]", invitee.getInviteeEmail());
      result = Utilities.replacePattern(result, "\\[REOPEN\\]", invitee.getReopenParam());
      long panelistId = 0L;
      long panelId = 0L;
      try
      {
         // Both placeholders must be present before any database lookup is made.
         if(result.indexOf("[PROFILE_TICKET]") > -1 && result.indexOf("[PID]") > -1)
         {
            // Example: text containing '&PanelId=42&x=7' yields 42; 0 means no usable panel id was
            // found.
            panelId = getPanelIdFromUrl(result);
            if(panelId > 0L)
            {
               panelistId = getPanelistId(invitee.getInviteeEmail(), panelId);
               if(panelistId > 0L)
                  result = Utilities.replacePattern(result, "\\[PID\\]", panelistId + "");
            }
         }
      }
      catch(PersistenceException pe)
      {
         log.error("InvitationUtil.replaceKeys(): Unable to get panelistId for " + invitee.getInviteeEmail());
      }
      catch(NumberFormatException nfe)
      {
         // parseLong throws when the digit run is too long for a long.
         log.error("InvitationUtil.replaceKeys(): Unable to get panelId for " + invitee.getInviteeEmail());
      }
      try
      {
         // The ticket is keyed by panelist id, so it is looked up only after a panelist was found.
         if(panelistId > 0L)
            result = Utilities.replacePattern(result, "\\[PROFILE_TICKET\\]", getProfileTicket(panelistId) + "");
      }
      catch(PersistenceException pe)
      {
         log.error("InvitationUtil.replaceKeys(): Unable to get profile ticket for panelist id " + panelistId);
      }
      return result;
   }

   /**
    * Appends '&i=[ID]&k=[KEY]&ro=[REOPEN]' and adds no '?' of its own; replaceKeys later fills
    * these placeholders for each invitee.
    */
   public static String appendKeyPlaceholders(String url)
   {
      StringBuffer sb = new StringBuffer(url);
      sb.append("&i=").append("[ID]");
      sb.append("&k=").append("[KEY]");
      sb.append("&ro=").append("[REOPEN]");
      return sb.toString();
   }

   /**
    * Returns a fresh status when the user has no invitations for this survey. Otherwise each
    * invitation's messages are checked into the same status object, and the loop returns as soon
    * as isComplete() reports true.
    */
   public static InvitationTextStatus checkInvitationMessages(User2 user, SurveyProxy survey)
   {
      InvitationTextStatus invitationTextStatus = new InvitationTextStatus();
      InvitationList invitationList = InvitationManager.getInstance().getInvitationList(user, survey);
      if(invitationList == null || invitationList.size() == 0)
         return invitationTextStatus;
      for(int i = 0; i < invitationList.size(); i++)
      {
         Invitation invitation = invitationList.get(i);
         checkMessages(survey, invitationTextStatus, invitation);
         if(invitationTextStatus.isComplete())
            return invitationTextStatus;
      }

      return invitationTextStatus;
   }

   public static void checkMessages(SurveyProxy survey, InvitationTextStatus invitationTextStatus, Invitation invitation)
   {
      String invitationMessage = invitation.getInvitationMessage();
      String reminderMessage = invitation.getReminderMessage();
      String lastReminderMessage = invitation.getLastReminderMessage();
      // A custom id, when set, replaces the numeric survey id in the expected link.
      String sidString = Utilities.isNullOrEmpty(survey.getCustomId()) ? survey.getSurveyId() + "" : survey.getCustomId();
      // Matches 's?s=<id>' followed by end of text, '&' or a newline. Example: for id 12, the text
      // 's?s=123' does not match.
      String pattern = "s\\?s=" + sidString + "($|&|\\n)";
      // An empty reminder or last-reminder text counts as passing every check. The invitation
      // message has no such exemption and must not be null.
      boolean reminderMessageIsNull = Utilities.isNullOrEmpty(reminderMessage);
      boolean lastReminderIsNull = Utilities.isNullOrEmpty(lastReminderMessage);
      invitationTextStatus.setHasSurveyIdInInvitationMessageURL(-1 < Utilities.indexOfPattern(invitationMessage, pattern, 0));
      invitationTextStatus.setHasSurveyIdInReminderMessageURL(reminderMessageIsNull ? true : -1 < Utilities.indexOfPattern(reminderMessage, pattern, 0));
      invitationTextStatus.setHasSurveyIdInLastReminderMessageURL(lastReminderIsNull ? true : -1 < Utilities.indexOfPattern(lastReminderMessage, pattern, 0));
      invitationTextStatus.setHasIdPlaceholderInInvitationMessage(-1 < invitationMessage.indexOf("[ID]"));
      invitationTextStatus.setHasIdPlaceholderInReminderMessage(reminderMessageIsNull ? true : -1 < reminderMessage.indexOf("[ID]"));
      invitationTextStatus.setHasIdPlaceholderInLastReminderMessage(lastReminderIsNull ? true : -1 < lastReminderMessage.indexOf("[ID]"));
      invitationTextStatus.setHasKeyPlaceholderInInvitationMessage(-1 < invitationMessage.indexOf("[KEY]"));
      invitationTextStatus.setHasKeyPlaceholderInReminderMessage(reminderMessageIsNull ? true : -1 < reminderMessage.indexOf("[KEY]"));
      invitationTextStatus.setHasKeyPlaceholderInLastReminderMessage(lastReminderIsNull ? true : -1 < lastReminderMessage.indexOf("[KEY]"));
   }

   /**
    * Writes one debug line with the note, the invitation, survey and task ids, the run count, and
    * the scheduled and sent date pair for the invitation and each of the five reminders.
    */
   public static void logInvitation(Invitation invitation, String note, Logger tLog)
   {
      StringBuffer sb = new StringBuffer();
      sb.append(note);
      sb.append(" - invitation=" + invitation.getInvitationId());
      sb.append(", survey=" + invitation.getSurveyId());
      sb.append(", task=" + invitation.getTaskId());
      sb.append(", total runs=" + invitation.getTotalRuns());
      sb.append(", InvDates/SentDate: ");
      sb.append(invitation.getInvitationDate() + "/" + invitation.getInvitationSentDate() + ", ");
      sb.append(invitation.getReminder1Date() + "/" + invitation.getReminder1SentDate() + ", ");
      sb.append(invitation.getReminder2Date() + "/" + invitation.getReminder2SentDate() + ", ");
      sb.append(invitation.getReminder3Date() + "/" + invitation.getReminder3SentDate() + ", ");
      sb.append(invitation.getReminder4Date() + "/" + invitation.getReminder4SentDate() + ", ");
      sb.append(invitation.getReminder5Date() + "/" + invitation.getReminder5SentDate());
      tLog.debug(sb.toString());
   }

   /**
    * Returns the PanelistId for this email in this panel. SQL errors become PersistenceException
    * code 2, and the pooled connection is closed in every case; a failure while closing is only
    * logged.
    */
   private static long getPanelistId(String panelistEmail, long panelId)
      throws PersistenceException
   {
      Connection connection = null;
      long panelistId;
      try
      {
         connection = ConnectionPool.getConnection();
         panelistId = DatabaseUtils.queryLongForNameAndId(connection, "SELECT PanelistId FROM OPS_Panelist WHERE PanelistEmail = ? AND PanelId = ?", panelistEmail, panelId);
      }
      catch(SQLException sqle)
      {
         throw new PersistenceException(2, "InvitationUtil.getPanelistId(): " + sqle.toString());
      }
      finally
      {
         if(connection != null)
            try
            {
               connection.close();
            }
            catch(Exception e)
            {
               log.warn("InvitationUtil.getPanelistId():Cannot close Connection\n" + e.getMessage());
            }
      }
      return panelistId;
   }

   /**
    * Finds the last 'panelid=' in any letter case and takes the first digit run from that point
    * on. Returns 0 for a null url, a missing marker or no digits; a digit run too long for a long
    * throws NumberFormatException.
    */
   private static long getPanelIdFromUrl(String url)
   {
      if(url != null)
      {
         String searchText = "panelid=";
         String panelId = "";
         int nPos = url.toLowerCase().lastIndexOf(searchText);
         if(nPos > -1)
         {
            panelId = url.substring(nPos);
            Matcher m = Pattern.compile("([0-9]+)").matcher(panelId);
            if(m.find())
               return Long.parseLong(m.group(1));
         }
      }
      return 0L;
   }

   /**
    * Uses the same connection handling and error wrapping as getPanelistId, and reads
    * ProfileTicket by panelist id.
    */
   private static String getProfileTicket(long panelistId)
      throws PersistenceException
   {
      Connection connection = null;
      String profileTicket;
      try
      {
         connection = ConnectionPool.getConnection();
         profileTicket = DatabaseUtils.queryStringForId(connection, "SELECT ProfileTicket FROM OPS_Panelist WHERE PanelistId = ?", panelistId);
      }
      catch(SQLException sqle)
      {
         throw new PersistenceException(2, "InvitationUtil.getProfileTicket(): " + sqle.toString());
      }
      finally
      {
         if(connection != null)
            try
            {
               connection.close();
            }
            catch(Exception e)
            {
               log.warn("InvitationUtil.getProfileTicket():Cannot close Connection\n" + e.getMessage());
            }
      }
      return profileTicket;
   }

   /**
    * Sums getInviteeCount() over the survey's invitations, skipping null or negative ids. An
    * invitation that fails to load is logged and left out, and a failed id lookup is logged and
    * returns the sum so far; no failure is signalled to the caller.
    */
   private static int getSurveyInviteeCount(long surveyId)
   {
      int inviteeCount = 0;
      try
      {
         LongList invitationIds = InvitationManager.getInstance().getInvitationIds(surveyId);
         for(int i = 0; invitationIds != null && i < invitationIds.size(); i++)
         {
            Long invitationId = invitationIds.get(i);
            if(invitationId == null || invitationId <= -1L)
               continue;
            try
            {
               inviteeCount += InvitationManager.getInstance().getInvitation(SystemGlobals.getSystemUser(), invitationId).getInviteeCount();
            }
            catch(SurveyException suexception)
            {
               log.error("InvitationUtil.inviteeCount(): " + suexception.getMessage() + ". (surveyId: " + surveyId + ")");
            }
         }

      }
      catch(PersistenceException pe)
      {
         log.error("InvitationUtil.inviteeCount(): " + pe.getMessage() + ". (surveyId: " + surveyId + ")");
      }
      return inviteeCount;
   }

   /**
    * Asks ResourceManager as the system user; a security or persistence error is logged and 0 is
    * returned.
    */
   private static int getInviteeCountForList(long inviteeListId)
   {
      int inviteeCount = 0;
      try
      {
         try
         {
            inviteeCount = ResourceManager.getInstance().getInviteeCount(SystemGlobals.getSystemUser(), inviteeListId);
         }
         catch(SurveySecurityException se)
         {
            log.error("InvitationUtil.inviteeCountForInviteeList(): " + se.getMessage() + ". (inviteeListId: " + inviteeListId + ")");
         }
      }
      catch(PersistenceException pe)
      {
         log.error("InvitationUtil.inviteeCountForInviteeList(): " + pe.getMessage() + ". (inviteeListId: " + inviteeListId + ")");
      }
      return inviteeCount;
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T)thrown;
   }
}
