/*
 * Hands out sequential long IDs per numbered type, keeping one generator object per type in a
 * static array that is filled when the class loads. Each generator reserves a block of 50 IDs by
 * reading the type's current value from the OPS_SequenceID table and moving it forward with a
 * conditional update, then serves IDs from memory until the block runs out. Callers go through the
 * static nextId methods, which pick the generator by type and call its synchronized instance
 * method. That method refills the block through fetchBlock, which retries a lost update up to
 * three times in total.
 */
package app.survey.store;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 *  Generates a unique ID based on sequential integers. Fetches blocks of IDs from the database and returns them as
 *  requested from this static class. Note that the fetching of the ID block, and hence the creation of an ID, may
 *  become a serialization bottleneck.
 */
public class SequenceGenerator
{
	protected static Logger log = Logger.getLogger(StringTable.lookup(-9278));
	/**
	 * Also used as the array length, so only types 0 through 78 have a generator; any other group
	 * passed to nextId fails when the array is indexed.
	 */
	public static final int    SEQUENCE_TYPE_79       = 79;
	public static final int    SEQUENCE_TYPE_0   = 0;
	public static final int    SEQUENCE_TYPE_1   = 1;
	public static final int    SEQUENCE_TYPE_2   = 2;
	public static final int    SEQUENCE_TYPE_3   = 3;
	public static final int    SEQUENCE_TYPE_4   = 4;
	public static final int    SEQUENCE_TYPE_5   = 5;
	public static final int    SEQUENCE_TYPE_6   = 6;
	public static final int    SEQUENCE_TYPE_7   = 7;
	public static final int    SEQUENCE_TYPE_8   = 8;
	public static final int    SEQUENCE_TYPE_9   = 9;
	public static final int    SEQUENCE_TYPE_10  = 10;
	public static final int    SEQUENCE_TYPE_11  = 11;
	public static final int    SEQUENCE_TYPE_12  = 12;
	public static final int    SEQUENCE_TYPE_13  = 13;
	public static final int    SEQUENCE_TYPE_14  = 14;
	public static final int    SEQUENCE_TYPE_15  = 15;
	public static final int    SEQUENCE_TYPE_16  = 16;
	public static final int    SEQUENCE_TYPE_17  = 17;
	public static final int    SEQUENCE_TYPE_18  = 18;
	public static final int    SEQUENCE_TYPE_19  = 19;
	public static final int    SEQUENCE_TYPE_20  = 20;
	public static final int    SEQUENCE_TYPE_21  = 21;
	public static final int    SEQUENCE_TYPE_22  = 22;
	public static final int    SEQUENCE_TYPE_23  = 23;
	public static final int    SEQUENCE_TYPE_24  = 24;
	public static final int    SEQUENCE_TYPE_25  = 25;
	public static final int    SEQUENCE_TYPE_26  = 26;
	public static final int    SEQUENCE_TYPE_27  = 27;
	public static final int    SEQUENCE_TYPE_28  = 28;
	public static final int    SEQUENCE_TYPE_29  = 29;
	public static final int    SEQUENCE_TYPE_30  = 30;
	public static final int    SEQUENCE_TYPE_31  = 31;
	public static final int    SEQUENCE_TYPE_32  = 32;
	public static final int    SEQUENCE_TYPE_33  = 33;
	public static final int    SEQUENCE_TYPE_34  = 34;
	public static final int    SEQUENCE_TYPE_35  = 35;
	public static final int    SEQUENCE_TYPE_36  = 36;
	public static final int    SEQUENCE_TYPE_37  = 37;
	public static final int    SEQUENCE_TYPE_38  = 38;
	public static final int    SEQUENCE_TYPE_39  = 39;
	public static final int    SEQUENCE_TYPE_40  = 40;
	public static final int    SEQUENCE_TYPE_41  = 41;
	public static final int    SEQUENCE_TYPE_42  = 42;
	public static final int    SEQUENCE_TYPE_43  = 43;
	public static final int    SEQUENCE_TYPE_44  = 44;
	public static final int    SEQUENCE_TYPE_45  = 45;
	public static final int    SEQUENCE_TYPE_46  = 46;
	public static final int    SEQUENCE_TYPE_47  = 47;
	public static final int    SEQUENCE_TYPE_48  = 48;
	public static final int    SEQUENCE_TYPE_49  = 49;
	public static final int    SEQUENCE_TYPE_50  = 50;
	public static final int    SEQUENCE_TYPE_51  = 51;
	public static final int    SEQUENCE_TYPE_52  = 52;
	public static final int    SEQUENCE_TYPE_53  = 53;
	public static final int    SEQUENCE_TYPE_54  = 54;
	public static final int    SEQUENCE_TYPE_55  = 55;
	public static final int    SEQUENCE_TYPE_56  = 56;
	public static final int    SEQUENCE_TYPE_57  = 57;
	public static final int    SEQUENCE_TYPE_58  = 58;
	public static final int    SEQUENCE_TYPE_59  = 59;
	public static final int    SEQUENCE_TYPE_60  = 60;
	public static final int    SEQUENCE_TYPE_61  = 61;
	public static final int    SEQUENCE_TYPE_62  = 62;
	public static final int    SEQUENCE_TYPE_63  = 63;
	public static final int    SEQUENCE_TYPE_64  = 64;
	public static final int    SEQUENCE_TYPE_65  = 65;
	public static final int    SEQUENCE_TYPE_66  = 66;
	public static final int    SEQUENCE_TYPE_67  = 67;
	public static final int    SEQUENCE_TYPE_68  = 68;
	public static final int    SEQUENCE_TYPE_69  = 69;
	public static final int    SEQUENCE_TYPE_70  = 70;
	public static final int    SEQUENCE_TYPE_71  = 71;
	public static final int    SEQUENCE_TYPE_72  = 72;
	public static final int    SEQUENCE_TYPE_73  = 73;
	public static final int    SEQUENCE_TYPE_74  = 74;
	public static final int    SEQUENCE_TYPE_75  = 75;
	public static final int    SEQUENCE_TYPE_76  = 76;
	public static final int    SEQUENCE_TYPE_77  = 77;
	public static final int    SEQUENCE_TYPE_78  = 78;

	private static final String SELECT_SEQUENCE_SQL =
	 "SELECT Id FROM OPS_SequenceID WHERE IdType=?";

	private static final String UPDATE_SEQUENCE_SQL =
	 "UPDATE OPS_SequenceID SET Id=? WHERE IdType=? AND Id=?";

	/**
	 * Number of IDs each successful fetch reserves and the amount the stored value advances.
	 */
	private static final int BLOCK_SIZE = 50;

	/**
	 *  Current ID inside this block.
	 */
	private long             nextValue;

	/**
	 *  Array of sequential ID generators.
	 */
	private static SequenceGenerator[] instances = new SequenceGenerator[SEQUENCE_TYPE_79];

	/**
	 *  Upper ID limit of this block (excluded).
	 */
	private long             blockLimit;

	/**
	 *  The sequence type for this instance.
	 */
	private int              sequenceType;

	/**
	 * Creates every generator up front, so no array slot is ever null and no lazy creation needs
	 * locking.
	 */
	static
	{
		for (int i = 0; i < instances.length; i++)
		{
			instances[i] = new SequenceGenerator(i);
		}
	}

	/**
	 * A zero value and a zero limit make the first nextId call on each type fetch a block.
	 */
	private SequenceGenerator(int type)
	{
		sequenceType = type;
		nextValue    = 0L;
		blockLimit   = 0L;
	}

	/**
	 *  Returns the next ID for the given group.
	 *
	 *  @param   group     identifies the type of ID being generated
	 *  @return     the generated ID
	 */
	public static long nextId(int group) throws SurveyException
	{
		// Passes no connection, so any block fetch borrows one from the pool and closes it
		// afterwards.
		return instances[group].nextId();
	}
	/**
	 * A connection given here is used for the fetch and is left open for the caller.
	 */
	public static long nextId(Connection con, int group) throws SurveyException
	{
		return instances[group].nextId(con);
	}

	/**
	 *  Makes sure that an ID block is fetched from the database if necessary.
	 */
	private void fetchBlock(Connection con, int tryCount) throws SurveyException
	{
		// Once the retries are used up, this logs and throws without changing nextValue or
		// blockLimit.
		if (tryCount == 0)
		{
			log.warn(StringTable.lookup(-9229) + sequenceType + StringTable.lookup(-9197));
			throw new SurveyException(2, StringTable.lookup(-9229) + sequenceType + StringTable.lookup(-9197));
		}

		PreparedStatement st = null;
		ResultSet         rs = null;
		boolean           success = false;
		boolean           reuseCon = false;

		int updtnum = 0;

		try
		{
			if (con == null)
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}

			st = con.prepareStatement(SELECT_SEQUENCE_SQL);
			st.setInt(1, sequenceType);
			rs = st.executeQuery();

			// The type must already have a row in the table, since the code never inserts one.
			if (!rs.next())
			{
				throw new SurveyException(2, StringTable.lookup(-9229) + sequenceType + StringTable.lookup(-9126));
			}

			// This local shadows the field, so the field keeps its old value unless the update
			// below succeeds.
			long nextValue = rs.getLong(1);
			st.close(); st=null;

			// For example, a stored value of 100 gives a block of 100 through 149 and a new stored
			// value of 150.
			long intermediateBlockLimit = nextValue + BLOCK_SIZE;

			// The following update prevents a race condition between two threads.
			st = con.prepareStatement(UPDATE_SEQUENCE_SQL);
			st.setLong(1, intermediateBlockLimit);
			st.setInt(2, sequenceType);
			st.setLong(3, nextValue);
			// The update matches only while the stored value still equals the one just read, so it
			// changes zero rows if another writer moved it in between.
			updtnum = st.executeUpdate();

			success = (updtnum == 1);

			if (success) 
			{
				this.nextValue   = nextValue;
				this.blockLimit  = intermediateBlockLimit;
			}
		}
		catch (Exception e)
		{
			// Any failure, including the missing-row case thrown above, ends up here, so a
			// database error skips the retry path and propagates.
			throw new SurveyException(StringTable.lookup(-9229) + sequenceType + StringTable.lookup(2018) + e.toString(), st);
		}
		finally
		{
			if (rs != null)
				try
			{
				rs.close();
			}
			catch (Exception ex)
			{
				log.warn(StringTable.lookup(-9040)
					 + Utilities.getStackTraceAsString(ex));
			}

			if (st != null)
				try
			{
				st.close();
			}
			catch (Exception ex)
			{
				log.warn(StringTable.lookup(-8994)
					 + Utilities.getStackTraceAsString(ex));
			}

			// Only a connection opened by this method is closed; a caller's connection stays open.
			if (reuseCon && con != null)
				try
			{
				con.close();
			}
			catch (Exception ex)
			{
				log.warn(StringTable.lookup(-8940)
					 + Utilities.getStackTraceAsString(ex));
			}
		}

		// Runs only when the update matched no row, leaving the fields unchanged for the next
		// attempt.
		if (!success)
		{
			log.warn(StringTable.lookup(-9229) + sequenceType + StringTable.lookup(-8893) + StringTable.lookup(-8883) + updtnum);

			try
			{
				// Pauses briefly so the competing writer can finish before the value is read
				// again; an interrupt only shortens the wait.
				Thread.sleep(75);
			}
			catch (InterruptedException e)
			{
				// ignore
			}

			// a connection opened here has been closed already, so the retry opens a new one
			fetchBlock(reuseCon ? null : con, tryCount - 1);
		}
	}

	/**
	 * Both variants synchronize on the per-type instance, so different types never block each
	 * other, while the limit check, the refill and the increment for one type run as one step.
	 */
	private synchronized long nextId() throws SurveyException
	{
		return nextId(null);
	}
	private synchronized long nextId(Connection con) throws SurveyException
	{
		// With a call count of 3, attempts run at 3, 2 and 1, and the fourth call, with 0, throws.
		if (nextValue >= blockLimit)
			fetchBlock(con, 3);

		// Returns the current value and then advances it: after a fetch that set 100 and 150, this
		// returns 100 and leaves 101; once the value reaches 150 the next call fetches again.
		return nextValue++;
	}
}
