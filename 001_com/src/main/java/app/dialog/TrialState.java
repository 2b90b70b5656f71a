/*
 * Decides once per run whether each of six indexed elements is enabled, by checking a code from an
 * argument, a stored file pair or a prompt through ChecksumStore, and publishes the results in
 * level0 to level5. The static block draws three random positive codes and sets validCode to their
 * sum. getLevel reports validCode for an enabled element, unsetCode for a kind-3 element in
 * interactive mode, and baseValue otherwise. configure, reached through setBaseDir or showMessage,
 * loads the shared store and refreshes the levels. setMessages must run first, because
 * messageCount bounds the indices that getLevel accepts.
 */
package app.dialog;

import app.license.ChoiceDialog;
import app.license.SimpleDate;
import app.license.TimeSlots;
import app.text.StringTable;
import com.bridalix.license.Callback;
import com.bridalix.survey.business.SystemGlobals;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

public class TrialState 
{

  /**
   * Placeholder values only; the static block replaces baseValue, unsetCode, validCode and every
   * level field before class initialization finishes.
   */
  public static int     baseValue     = 0;
  public static int     unsetCode     = -1;
  public static int     validCode     = -2;
  public static int     level0        = baseValue;
  public static int     level1        = baseValue;
  public static int     level2        = baseValue;
  public static int     level3        = baseValue;
  public static int     level4        = baseValue;
  public static int     level5        = baseValue;
  
  /**
   * Third random term of validCode; getLevel and computeLevel recheck the sum before they report
   * validCode.
   */
  private static int    checkOffset   = -3;
  private static String defaultKey    = StringTable.text(414450);
  /**
   * Shared store read by getLevel; configure replaces its code on every call, using defaultKey
   * after any failure.
   */
  private static ChecksumStore  checksum      = new ChecksumStore();
  private static File   baseDir       = null;
  private static String stateDir      = StringTable.text(414490);
  private static String fileName      = StringTable.text(414493);
  private static String checksumDir   = StringTable.text(414497);
  private static String checksumFileName = StringTable.text(414501);
  private static boolean baseDirSet   = false;
  private static boolean alertEnabled = true;
  private static boolean interactive  = true;
  private static String  title        = "";
  private static Callback exitDelegate = null;
  /**
   * Holds six slots; only the first messageCount are in use, and later slots keep whatever an
   * earlier call left there.
   */
  private static String messages[]    = {null, null, null, null, null, null};
  private static int    messageCount  = 0;
  /**
   * getLevel returns baseValue for every index while the shared store's length is below this
   * value.
   */
  private static int    minLevel      = 0;
  
  /**
   * Status that configure accepts besides 0; it is recomputed from TimeSlots.computeSlot(7) on
   * each configure call.
   */
  private static int    expectedCode  = -1;
  private static ResourceBundle bundle;
  
  // Level codes are randomized per run; validCode must always equal their sum
  static 
  {
    LaggedRandom random = new LaggedRandom();
    // Each draw maps the range 0 to 1 onto 1 through 100000; a draw of 0.5 gives 50001.
    baseValue = (int) (random.nextDouble() * 100000) + 1;
    unsetCode = baseValue;
    // Redraws until unsetCode differs from baseValue, so an enabled element and a kind-3 element
    // never report the same code.
    while (unsetCode == baseValue)
      unsetCode = (int) (random.nextDouble() * 100000) + 1;
    checkOffset = (int) (random.nextDouble() * 100000) + 1;
    // All three terms are at least 1, so validCode is always larger than both baseValue and
    // unsetCode and cannot collide with either.
    validCode = baseValue + unsetCode + checkOffset;
    level0 = baseValue;
    level1 = baseValue;
    level2 = baseValue;
    level3 = baseValue;
    level4 = baseValue;
    level5 = baseValue;
  };

  static ResourceBundle getBundle ()
  {
    
    return bundle;
    
  };

  /**
   * True when setCode, validate and getStatus all complete without throwing; the status value
   * itself is not checked here.
   */
  private static boolean isValidEntry (String input)
  {
    
    try
    {

      ChecksumStore checksum = new ChecksumStore();

      checksum.setCode(input);
      checksum.validate();
      checksum.getStatus();

      return true;

    }
    catch (Exception ignore)
    {
    }

    return false;

  };

  /**
   * An empty string counts as blank; a null argument throws before the loop starts.
   */
  private static boolean isBlank (String str)
  {
    
    int count = str.length();
    
    for (int i = 0; i < count; i++)
    {
      
      char next = str.charAt(i);
      
      if (!Character.isWhitespace(next))
        return false;
      
    }
    
    return true;
    
  };

  private static boolean isPast (SimpleDate expiry)
  {

    Calendar now = Calendar.getInstance();

    // Calendar months start at 0, hence the subtraction. The cutoff is midnight at the start of
    // the expiry day, so any time on that day already counts as past.
    Calendar cutoff = new GregorianCalendar(expiry.getYear(), expiry
        .getMonth() - 1, expiry.getDay());

    return now.after(cutoff);

  };

  /**
   * Reads the code and owner lines from the state file and accepts them only if the checksum file
   * matches the timestamps of the state file and its directory. Returns null after a mismatch or
   * any exception, such as a missing file or an end of file before a newline.
   */
  private static Vector loadStored()
  {
    
    try
    {
      
      File stateDir = new File(baseDir, TrialState.stateDir);
      File stateFile = new File(stateDir, fileName);
      File checksumDir = new File(baseDir, TrialState.checksumDir);
      File checksumFile = new File(checksumDir, checksumFileName);
      Vector data = new Vector(2);
      RandomAccessFile file = new RandomAccessFile(stateFile, StringTable
          .text(3030));
      
      String text = "";
      char ch;

      // Each line is read as two-byte chars up to a newline, matching the writeChars format used
      // by saveStored.
      while ((ch = file.readChar()) != '\n') 
        text += ch;
      
      try
      {
        // If decryption throws, the raw text is kept, so a code written unencrypted still loads.
        text = ChecksumStore.decrypt(text);
      }
      catch (Exception ignore)
      {
      }
      
      data.addElement(text);

      text = "";

      while ((ch = file.readChar()) != '\n') 
        text += ch;

      data.addElement(text);
      
      file.close();
      
      file = new RandomAccessFile(checksumFile, StringTable.text(3030));
      
      text = "";

      while ((ch = file.readChar()) != '\n') 
        text += ch;

      file.close();
      
      int checksum = TimeSlots.fromCode(text);
      long fileLastModified = TimeSlots.fileTimestamp(stateFile);
      long dirLastModified = TimeSlots.fileTimestamp(stateDir);
      
      // The stored checksum is derived from the modification times of the state file and its directory
      int integrity = (int) (((fileLastModified / 1000) + (dirLastModified / 1000)) % 1023) + 1;
      
      // Example: timestamps of 5000000 ms and 3000000 ms give 5000 + 3000 = 8000 seconds; 8000 %
      // 1023 = 839, plus 1 gives 840, which must equal the stored value.
      if (integrity == checksum)
        return data;

      // On a mismatch, a dialog is shown and the method falls through to return null.
      String params[] = {bundle.getString(StringTable.text(416969))};
      
      ChoiceDialog.choose(title, bundle.getString(StringTable.text(417231)), 2, params);
      
    }
    catch (Exception ignore)
    {
    }
    
    return null;
    
  };

  /**
   * Writes the code and owner as lines of two-byte chars, then writes a checksum derived from the
   * resulting timestamps to a separate file. Any exception is reported in a dialog and false is
   * returned.
   */
  private static boolean saveStored(String code, String owner)
  {
    
    try
    {
      
      File stateDir = new File(baseDir, TrialState.stateDir);
      File stateFile = new File(stateDir, fileName);
      File checksumDir = new File(baseDir, TrialState.checksumDir);
      File checksumFile = new File(checksumDir, checksumFileName);
      
      stateDir.mkdirs();
      
      RandomAccessFile file = new RandomAccessFile(stateFile, StringTable.text(414447));

      try
      {
        // If encryption throws, the code is written as given; loadStored's decrypt fallback reads
        // it back unchanged.
        code = ChecksumStore.encrypt(code);
      }
      catch (Exception ignore)
      {
      }
      
      file.writeChars(code);
      file.writeChar('\n');
      file.writeChars(owner);
      file.writeChar('\n');
      file.close();
      
      // Timestamps are read only after the state file is closed, because writing it changes the
      // values the checksum is built from.
      long fileLastModified = TimeSlots.fileTimestamp(stateFile);
      long dirLastModified = TimeSlots.fileTimestamp(stateDir);
      
      int integrity = (int) (((fileLastModified / 1000) + (dirLastModified / 1000)) % 1023) + 1;
      
      checksumDir.mkdirs();
      
      file = new RandomAccessFile(checksumFile, StringTable.text(414447));
      file.writeChars(TimeSlots.toCode(integrity));
      file.writeChar('\n');
      file.close();

      return true;
      
    }
    catch (Exception e)
    {
      
      Object params[] = {e.toString()};
      String options[] = {bundle.getString(StringTable.text(416969))};
      
      ChoiceDialog.choose(title, MessageFormat.format(bundle.getString(StringTable.text(417221)), params), 2, options);
    
    }
    
    return false;
    
  };

  /**
   * Shows the input dialog repeatedly until an entry passes, returning the code and owner as a
   * two-element Vector. Returns null as soon as isConfirmed reports true.
   */
  private static Vector promptForCode()
  {
    
    InputDialog dialog = new InputDialog();
    
    dialog.setTitle(title);
    dialog.setInput("");
    dialog.setName("");

    while (true)
    {
      
      dialog.display();
      
      if (dialog.isConfirmed())
      {
        dialog.dispose();
        return null;
      }
      
      String input = "";
      String owner = "";
      int status = -2;
      boolean failed = false;

      try
      {
        
        // Any input shorter than 39 characters makes substring throw, which is reported as failed
        // input.
        input = dialog.getInput().substring(0, 39);
        owner = dialog.getName();

        ChecksumStore checksum = new ChecksumStore();

        checksum.setCode(input);
        checksum.validate();
        status = checksum.getStatus();
        
      }
      catch (Exception ignore)
      {
        failed = true;
      }

      String problem = null;
      
      if (failed)
      {
        problem = bundle.getString(StringTable.text(416922));
      } 
      else 
      {
        
        // The same acceptance rule as configure: status 0 or expectedCode. Otherwise both values
        // are shown in their TimeSlots text form.
        if (status != 0 && status != expectedCode)
        {
          
          Object options[] = {TimeSlots.toCode(status), TimeSlots.toCode(expectedCode)};
          
          problem = MessageFormat.format(bundle.getString(StringTable.text(416939)), options);
          
        } 
        else 
        {
          
          if (isBlank(owner))
            problem = bundle.getString(StringTable.text(416951));
          
        }
        
      }

      if (problem == null)
      {
        
        // The result of saveStored is not checked; the entry is returned even if the write failed.
        saveStored(input, owner);
        
        Vector data = new Vector(2);
        
        data.addElement(input);
        data.addElement(owner);
        
        dialog.dispose();
        
        return data;
        
      }
      
      String options[] = {bundle.getString(StringTable.text(416969))};
      
      ChoiceDialog.choose(title, problem, 2, options);
      
    }
    
  };

  public static boolean hasBaseDir()
  {
    return baseDirSet;
  };

  public static void setAlertEnabled (boolean enabled)
  {
    alertEnabled = enabled;
  };

  public static boolean isAlertEnabled()
  {
    return alertEnabled;
  };

  public static void setInteractive (boolean value)
  {
    interactive = value;
  };

  public static boolean isInteractive()
  {
    return interactive;
  };

  /**
   * A null argument is ignored, so title is never null.
   */
  public static void setTitle (String value)
  {
    
    if (value != null)
      title = value;
    
  };

  public static String getTitle()
  {
    return title;
  };

  public static File getBaseDir()
  {
    return baseDir;
  };

  public static void setExitDelegate (Callback delegate)
  {
    exitDelegate = delegate;
  };

  public static Callback getExitDelegate()
  {
    return exitDelegate;
  };

  public static void setMinLevel (int level)
  {
    minLevel = level;
  };

  /**
   * With null, reads bundle entries keyed by a prefix plus index 0 to 5 and stops at the first
   * empty or missing one; if entries 0 to 2 exist, messageCount becomes 3. Otherwise copies at
   * most six values, and a null element throws.
   */
  public static void setMessages (String values[])
  {
    
    if (values == null)
    {
      
      int i;
      
      for (i = 0; i < 6; i++)
      {
        
        try
        {
          
          String value = bundle.getString(StringTable.text(416914) + i);
          
          if (value.length() > 0)
            messages[i] = value;
          else
            break;
          
        }
        catch (Exception ignore)
        {
          break;
        }
        
      }
      
      messageCount = i;
      
    }
    else
    {
      
      messageCount = (values.length <= 6) ? values.length : 6;
      
      for (int i = 0; i < messageCount; i++)
        messages[i] = new String(values[i]);
      
    }
    
  };

  public static void setBaseDir (File dir)
  {
    configure(dir, null, null);
  };

  public static void showMessage (String input)
  {
    configure(null, input, null);
  };

  public static void showMessage (String input, String owner)
  {
    configure(null, input, owner);
  };

  /**
   * Every call overwrites baseDir, so the showMessage variants clear it. With input given, only
   * that input is checked; otherwise the stored pair is loaded, and a prompt is shown only when
   * the pair was loaded but is invalid or has a blank owner.
   */
  private static void configure (File dir, String input, String owner)
  {
    
    baseDir = dir;
    baseDirSet = (baseDir != null);
    expectedCode = TimeSlots.computeSlot(7);
    
    boolean failed = false;
    String code = null;
    Vector answers = null;

    if (input != null)
    {
      
      if (isValidEntry(input))
        code = input;
      else
        failed = true;
      
    } 
    else 
    {
      
      // When baseDir is null, java.io.File resolves the state and checksum paths against the
      // working directory.
      answers = loadStored();
      
      if (answers == null)
      {
        failed = true;
      } 
      else 
      {
        
        code = (String) answers.elementAt(0);
        
        owner = (String) answers.elementAt(1);
        
        if (!isValidEntry(code) || isBlank(owner))
        {
          
          answers = promptForCode();
          
          if (answers == null)
          {
            failed = true;
          } 
          else 
          {
            
            code = (String) answers.elementAt(0);
            
            owner = (String) answers.elementAt(1);
            
          }
          
        }
        
      }
      
    }

    if (!failed)
    {
      // A code that passed isValidEntry is rejected here unless its status is 0 or expectedCode.
      try
      {
        
        int status = -2;
        ChecksumStore checksum = new ChecksumStore();

        checksum.setCode(code);
        
        status = checksum.getStatus();
        
        if (status != 0 && status != expectedCode)
          failed = true;
        
      }
      catch (Exception ignore)
      {
        failed = true;
      }
    }
    
    // On failure the shared store falls back to defaultKey rather than keeping its previous code.
    checksum.setCode(failed ? defaultKey : code);
    
    loadLevels();
    
  };

  private static void loadLevels()
  {
    
    level0 = getLevel(0);
    level1 = getLevel(1);
    level2 = getLevel(2);
    level3 = getLevel(3);
    level4 = getLevel(4);
    level5 = getLevel(5);
    
  };

  /**
   * Returns baseValue for an index outside 0 to messageCount minus 1, a store shorter than
   * minLevel, an expired date, a broken code sum, an unmatched kind or any Throwable. Kinds 1 and
   * 2 give validCode.
   */
  public static int getLevel (int elementIndex)
  {
    
    try
    {
      
      if (elementIndex < 0 || elementIndex >= messageCount)
        return baseValue;
      
      if (checksum == null || checksum.getLength() < minLevel)
        return baseValue;
          
      int elementValue = checksum.getValue(elementIndex);
      
      // A negative value means no date applies; otherwise the value selects the date to test for
      // expiry.
      if (elementValue >= 0)
      {
        
        if (isPast(checksum.getDate(elementValue)))
          return baseValue;
        
      }
      
      if (validCode != (baseValue + unsetCode + checkOffset))
        return baseValue;

      switch (checksum.getKind(elementIndex))
      {
        
        case 1:
        case 2:
          return validCode;
          
        case 3:
          
          // When not interactive, kind 3 leaves the switch and returns baseValue.
          if (interactive)
            return unsetCode;
          
      }
      
    }
    catch (Throwable ignore)
    {
    }
    
    return baseValue;
    
  };

  /**
   * Returns the amount at lengthIndex only when value 0 of the code is exactly 0; any other value
   * or any exception yields 0.
   */
  public static int getFieldValue (String code, int lengthIndex)
  {
    
    try
    {
      
      ChecksumStore checksum = new ChecksumStore();

      checksum.setCode(code);
      
      if (checksum.getValue(0) != 0)
        return 0;
      
      return checksum.getAmount(lengthIndex);
      
    }
    catch (Exception ignore)
    {
    }
    
    return 0;
    
  };

  /**
   * setCode runs outside the try block, so an exception from it propagates; only exceptions from
   * validate produce 0.
   */
  public static int sizeFromCode (String code)
  {
    
    int size = 0;
    
    ChecksumStore checksum = new ChecksumStore();

    checksum.setCode(code);
    
    try
    {
      size = checksum.validate();
    }
    catch (Exception e)
    {
      return 0;
    }
    
    // Maps validate results 1 to 100 to sizes in widening steps: 1 to 5 by 1, then 10 to 100 by 5,
    // 110 to 200 by 10, 225 to 500 by 25, 550 to 1500 by 50, 1600 to 3000 by 100, then a sparser
    // tail up to Integer.MAX_VALUE. For example, 35 maps to 225, and any other result maps to 0.
    switch (size)
    {
      
      case 1:
        return 1;
        
      case 2:
        return 2;
        
      case 3:
        return 3;
        
      case 4:
        return 4;
        
      case 5:
        return 5;
        
      case 6:
        return 10;
        
      case 7:
        return 15;
        
      case 8:
        return 20;
        
      case 9:
        return 25;
        
      case 10:
        return 30;
        
      case 11:
        return 35;
        
      case 12:
        return 40;
        
      case 13:
        return 45;
        
      case 14:
        return 50;
        
      case 15:
        return 55;
        
      case 16:
        return 60;
        
      case 17:
        return 65;
        
      case 18:
        return 70;
        
      case 19:
        return 75;
        
      case 20:
        return 80;
        
      case 21:
        return 85;
        
      case 22:
        return 90;
        
      case 23:
        return 95;
        
      case 24:
        return 100;
        
      case 25:
        return 110;
        
      case 26:
        return 120;
        
      case 27:
        return 130;
        
      case 28:
        return 140;
        
      case 29:
        return 150;
        
      case 30:
        return 160;
        
      case 31:
        return 170;
        
      case 32: 
        return 180;
        
      case 33:
        return 190;
        
      case 34:
        return 200;
        
      case 35:
        return 225;
        
      case 36:
        return 250;
        
      case 37:
        return 275;
        
      case 38:
        return 300; 
        
      case 39:
        return 325;
        
      case 40:
        return 350;
        
      case 41:
        return 375;
        
      case 42:
        return 400;
        
      case 43:
        return 425;
        
      case 44:
        return 450;
        
      case 45:
        return 475;
        
      case 46:
        return 500;
        
      case 47:
        return 550;
        
      case 48:
        return 600;
        
      case 49:
        return 650;
        
      case 50:
        return 700;
        
      case 51:
        return 750;
        
      case 52:
        return 800;
        
      case 53:
        return 850;
        
      case 54:
        return 900;
        
      case 55:
        return 950;
        
      case 56:
        return 1000;
        
      case 57:
        return 1050;
        
      case 58:
        return 1100;
        
      case 59:
        return 1150;
        
      case 60:
        return 1200;
        
      case 61:
        return 1250;
        
      case 62:
        return 1300;
        
      case 63:
        return 1350;
        
      case 64:
        return 1400;
        
      case 65:
        return 1450;
        
      case 66:
        return 1500;
        
      case 67:
        return 1600;
        
      case 68:
        return 1700;
        
      case 69:
        return 1800;
        
      case 70:
        return 1900;
        
      case 71:
        return 2000;
        
      case 72:
        return 2100;
        
      case 73:
        return 2200;
        
      case 74:
        return 2300;
        
      case 75:
        return 2400;
        
      case 76:
        return 2500;
        
      case 77:
        return 2600;
        
      case 78:
        return 2700;
        
      case 79:
        return 2800;
        
      case 80:
        return 2900;
        
      case 81:
        return 3000;
        
      case 82:
        return 3500;
        
      case 83:
        return 4000;
        
      case 84:
        return 4500;
        
      case 85:
        return 5000;
        
      case 86:
        return 6000;
        
      case 87:
        return 7000;
        
      case 88:
        return 8000;
        
      case 89:
        return 9000;
        
      case 90:
        return 10000;
        
      case 91:
        return 15000;
        
      case 92:
        return 20000;
        
      case 93:
        return 25000;
        
      case 94:
        return 30000;
        
      case 95:
        return 40000;
        
      case 96:
        return 50000;
        
      case 97:
        return 100000;
        
      case 98:
        return 250000;
        
      case 99:
        return 500000;
        
      case 100:
        return Integer.MAX_VALUE;
        
    }
    
    return 0;
    
  };

  /**
   * Like getFieldCode and getFieldInt, this has no exception handling, so errors from
   * ChecksumStore reach the caller.
   */
  public static int getFieldCount (String code)
  {
    
    ChecksumStore checksum = new ChecksumStore();

    checksum.setCode(code);
    
    return checksum.getLength();
    
  };

  public static String fieldText (int fieldCode)
  {
    
    return TimeSlots.toCode(fieldCode);
    
  };

  public static int getFieldCode (String code)
  {
    
    ChecksumStore checksum = new ChecksumStore();
    
    checksum.setCode(code);
    
    return checksum.getStatus();
    
  };

  public static int getFieldInt (String code, int fieldIndex)
  {
    
    ChecksumStore checksum = new ChecksumStore();

    checksum.setCode(code);
    
    return checksum.getAmount(fieldIndex);
    
  };

  /**
   * Accepts indices 0 to 5 and values 0 to 2 inclusive. Unlike getLevel, it ignores messageCount.
   */
  public static boolean isFieldInRange (String code, int fieldIndex)
  {
    
    ChecksumStore checksum = new ChecksumStore();

    checksum.setCode(code);
    
    if (fieldIndex < 0 || fieldIndex > 5)
      return false;
    
    int elementValue = checksum.getValue(fieldIndex);

    if (elementValue < 0 || elementValue > 2)
      return false;

    return true;
    
  };

  /**
   * True only for kind 1 or 2, an unexpired or dateless element, and an index below messageCount.
   */
  public static boolean isFieldValid (String code, int fieldIndex)
  {
    
    return (computeLevel(code, fieldIndex) == validCode);
    
  };

  /**
   * Uses a fresh store for the given input and leaves the shared one untouched. Unlike getLevel,
   * it skips the minLevel check and returns unsetCode for kind 3 regardless of interactive.
   */
  private static int computeLevel (String input, int elementIndex)
  {
    
    ChecksumStore checksum = new ChecksumStore();
    
    checksum.setCode(input);
    
    try
    {
      
      if (elementIndex < 0 || elementIndex >= messageCount)
        return baseValue;
      
      if (checksum == null)
        return baseValue;
      
      int elementValue = checksum.getValue(elementIndex);
      
      if (elementValue >= 0 && isPast(checksum.getDate(elementValue)))
        return baseValue;
      
      if (validCode != baseValue + unsetCode + checkOffset)
        return baseValue;

      switch (checksum.getKind(elementIndex))
      {
        
        case 1:
        case 2:
          return validCode;
          
        case 3:
          return unsetCode;
          
      }
      
    }
    catch (Throwable ignore)
    {
    }
    
    return baseValue;
    
  };

  public static String encode (String code, String amount)
  {
    
    ChecksumStore checksum = new ChecksumStore();

    checksum.setCode(code);
    // The key is parsed from SystemGlobals.getHostId(); a value that does not parse as expected by
    // TimeSlots.fromCode affects the returned code.
    checksum.setKey(TimeSlots.fromCode(SystemGlobals.getHostId()));
    
    // Built on a fresh store, so the shared checksum and the published levels are unchanged.
    return checksum.getCode();
    
  };

}
