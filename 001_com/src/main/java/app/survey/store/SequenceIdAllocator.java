/*
 * Hands out increasing long ids for 77 independent numbered slots. Ids are reserved from the
 * database in blocks of 50, so most calls need no database round trip. The static nextId methods
 * route each call to one preallocated instance per slot. That instance's synchronized allocate
 * returns the next value from its in-memory block and calls reserveBlock when the block runs out.
 * reserveBlock reads the slot's stored value, tries to advance it by the block size with a
 * conditional update, and retries after a short pause when that update does not hit exactly one
 * row.
 */
package app.survey.store;

import app.strings.StringTable;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import errors.SurveyException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SequenceIdAllocator {
  private static final Logger LOG = Logger.getLogger(StringTable.get(3181));

  /**
   * Sizes SLOTS. Valid slot arguments are 0 to 76, and any other value throws
   * ArrayIndexOutOfBoundsException in nextId.
   */
  public static final int SLOT_COUNT = 77;
  public static final int SLOT_0 = 0;
  public static final int SLOT_1 = 1;
  public static final int SLOT_2 = 2;
  public static final int SLOT_3 = 3;
  public static final int SLOT_4 = 4;
  public static final int SLOT_5 = 5;
  public static final int SLOT_6 = 6;
  public static final int SLOT_7 = 7;
  public static final int SLOT_8 = 8;
  public static final int SLOT_9 = 9;
  public static final int SLOT_10 = 10;
  public static final int SLOT_11 = 11;
  public static final int SLOT_12 = 12;
  public static final int SLOT_13 = 13;
  public static final int SLOT_14 = 14;
  public static final int SLOT_15 = 15;
  public static final int SLOT_16 = 16;
  public static final int SLOT_17 = 17;
  public static final int SLOT_18 = 18;
  public static final int SLOT_19 = 19;
  public static final int SLOT_20 = 20;
  public static final int SLOT_21 = 21;
  public static final int SLOT_22 = 22;
  public static final int SLOT_23 = 23;
  public static final int SLOT_24 = 24;
  public static final int SLOT_25 = 25;
  public static final int SLOT_26 = 26;
  public static final int SLOT_27 = 27;
  public static final int SLOT_28 = 28;
  public static final int SLOT_29 = 29;
  public static final int SLOT_30 = 30;
  public static final int SLOT_31 = 31;
  public static final int SLOT_32 = 32;
  public static final int SLOT_33 = 33;
  public static final int SLOT_34 = 34;
  public static final int SLOT_35 = 35;
  public static final int SLOT_36 = 36;
  public static final int SLOT_37 = 37;
  public static final int SLOT_38 = 38;
  public static final int SLOT_39 = 39;
  public static final int SLOT_40 = 40;
  public static final int SLOT_41 = 41;
  public static final int SLOT_42 = 42;
  public static final int SLOT_43 = 43;
  public static final int SLOT_44 = 44;
  public static final int SLOT_45 = 45;
  public static final int SLOT_46 = 46;
  public static final int SLOT_47 = 47;
  public static final int SLOT_48 = 48;
  public static final int SLOT_49 = 49;
  public static final int SLOT_50 = 50;
  public static final int SLOT_51 = 51;
  public static final int SLOT_52 = 52;
  public static final int SLOT_53 = 53;
  public static final int SLOT_54 = 54;
  public static final int SLOT_55 = 55;
  public static final int SLOT_56 = 56;
  public static final int SLOT_57 = 57;
  public static final int SLOT_58 = 58;
  public static final int SLOT_59 = 59;
  public static final int SLOT_60 = 60;
  public static final int SLOT_61 = 61;
  public static final int SLOT_62 = 62;
  public static final int SLOT_63 = 63;
  public static final int SLOT_64 = 64;
  public static final int SLOT_65 = 65;
  public static final int SLOT_66 = 66;
  public static final int SLOT_67 = 67;
  public static final int SLOT_68 = 68;
  public static final int SLOT_69 = 69;
  public static final int SLOT_70 = 70;
  public static final int SLOT_71 = 71;
  public static final int SLOT_72 = 72;
  public static final int SLOT_73 = 73;
  public static final int SLOT_74 = 74;
  public static final int SLOT_75 = 75;
  public static final int SLOT_76 = 76;

  private static final String SELECT_SEQUENCE_SQL = "SELECT Id FROM OPS_SequenceID WHERE IdType=?";
  private static final String UPDATE_SEQUENCE_SQL = "UPDATE OPS_SequenceID SET Id=? WHERE IdType=? AND Id=?";

  /**
   * Number of ids reserved per database round trip. A stored value of 100 yields the block 100 to
   * 149 and leaves 150 stored.
   */
  private static final int BLOCK_SIZE = 50;

  /**
   * Next id to hand out. This field and blockLimit are changed only under the instance lock taken
   * in allocate.
   */
  private long nextValue;
  /**
   * One allocator per slot, filled once by the static block, so all callers of a slot share its
   * block and its lock.
   */
  private static SequenceIdAllocator[] SLOTS = new SequenceIdAllocator[SLOT_COUNT];
  /**
   * Exclusive upper end of the reserved block.
   */
  private long blockLimit;

  static {
    for (int i = 0; i < SLOTS.length; i ++)
      SLOTS[i] = new SequenceIdAllocator(i);
  }

  /**
   * Both counters start at 0, so the first allocate on any slot always reserves a block before
   * returning an id.
   */
  private SequenceIdAllocator(int slot) {
    this.slot = slot;
    this.nextValue = 0;
    this.blockLimit = 0;
  }

  public static long nextId(int slot) throws SurveyException {
    return SLOTS[slot].allocate();
  }

  /**
   * The given connection is used for the reservation and is left open. With null, reserveBlock
   * opens and closes a pooled connection itself.
   */
  public static long nextId(Connection conn, int slot) throws SurveyException {
    return SLOTS[slot].allocate(conn);
  }

  /**
   * Called with 3 from allocate, so it tries at most three times: calls with 3, 2 and 1 attempt
   * the reservation, and the call with 0 throws. Only an update that does not hit exactly one row
   * leads to a retry; any exception fails at once.
   */
  private void reserveBlock(Connection connection, int attemptsLeft) throws SurveyException {
    if (attemptsLeft == 0) {
      LOG.warn(StringTable.get(-13861) + slot + StringTable.get(-13829));
      throw new SurveyException(StringTable.get(-13861) + slot + StringTable.get(-13829), (PreparedStatement) null);
    }

    boolean reserved = false;
    PreparedStatement stmt = null;
    ResultSet result = null;

    boolean connectionObtained = false;
    int rowsUpdated = 0;
    try {
      if (connection == null) {
        connectionObtained = true;
        connection = ConnectionPoolManager.openConnection();
      }

      // The slot number is the only parameter, and the first column of the first row is taken as
      // the block start.
      stmt = connection.prepareStatement(StringTable.get(-13803));
      stmt.setInt(1, slot);
      result = stmt.executeQuery();
      if (!result.next())
        throw new SurveyException(2, StringTable.get(-13861) + slot + StringTable.get(-13758));
      long reservedStartValue = result.getLong(1);
      stmt.close();
      stmt = null;

      // the update only succeeds if no one else moved the stored id in the meantime
      long reservedLimitValue = reservedStartValue + BLOCK_SIZE;
      stmt = connection.prepareStatement(StringTable.get(-13727));
      stmt.setLong(1, reservedLimitValue);
      stmt.setInt(2, slot);
      stmt.setLong(3, reservedStartValue);
      rowsUpdated = stmt.executeUpdate();
      // Counters change only on a single-row update, so a failed attempt leaves the old, exhausted
      // block in place for the retry.
      reserved = rowsUpdated == 1;

      if (reserved) {
        this.nextValue = reservedStartValue;
        this.blockLimit = reservedLimitValue;
      }

    } catch (Exception e) {
      // Every failure, including the missing-row SurveyException thrown above, is rewrapped here
      // with the slot number and the current statement.
      throw new SurveyException(StringTable.get(-13861) + slot + StringTable.get(811) + e.toString(), stmt);
    } finally {
      if (result != null) {
        try {
          result.close();
        } catch (Exception e) {
          LOG.warn(StringTable.get(-13672) + Utilities.getStackTraceAsString(e));
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
          LOG.warn(StringTable.get(-13626) + Utilities.getStackTraceAsString(e));
        }
      }
      // A connection passed in by the caller is never closed here; only one opened by this call
      // is.
      if (connectionObtained && connection != null) {
        try {
          connection.close();
        } catch (Exception e) {
          LOG.warn(StringTable.get(-13572) + Utilities.getStackTraceAsString(e));
        }
      }
    }

    // Waits 75 ms, then retries with one attempt fewer. An interrupt only shortens the wait.
    if (!reserved) {
      LOG.warn(StringTable.get(-13861) + slot + StringTable.get(-13525) + StringTable.get(-13515) + rowsUpdated);

      try {
        Thread.sleep(75);
      } catch (InterruptedException ie) {
      }

      // a connection opened here has already been closed, so the retry opens a new one
      if (!connectionObtained) {
        reserveBlock(connection, attemptsLeft - 1);
      } else {
        reserveBlock(null, attemptsLeft - 1);
      }
    }
  }

  private synchronized long allocate() throws SurveyException {
    return allocate(null);
  }

  /**
   * Holding the lock through reserveBlock makes other threads on the same slot wait for the
   * database call, but slots never block each other. Example: with nextValue 149 and blockLimit
   * 150, the call returns 149; the next call finds 150 >= 150 and reserves a new block first.
   */
  private synchronized long allocate(Connection connection) throws SurveyException {
    if (nextValue >= blockLimit)
      reserveBlock(connection, 3);
    long result = nextValue;
    nextValue ++;
    return result;
  }

  /**
   * Slot number, bound as the sequence key in both statements and included in log and error
   * messages.
   */
  private int slot;
}
