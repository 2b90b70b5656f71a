/*
 * Hands out unique long ids for each sequence type, reserving them from the OPS_SequenceID table
 * in blocks of ID_BLOCK_SIZE so that most calls never reach the database. A static array holds one
 * instance per type, built when the class loads. The static nextId and nextIdWithConnection pick
 * the instance by type and call its synchronized methods, so callers of the same type wait for
 * each other while different types do not. When a block runs out, reserveIdBlock reads the stored
 * counter and advances it with a conditional UPDATE, retrying after a short pause if another
 * writer moved it first.
 */
package com.bridalix.survey.database;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SequenceManager {
   protected static Logger log = Logger.getLogger(
      "com.bridalix.survey.database.SequenceManager");
   
	// sequence types
	public static final int SEQUENCE_TYPE_COUNT = 81;
	public static final int SEQUENCE_TYPE_0 = 0;
	public static final int SEQUENCE_TYPE_1 = 1;
	public static final int SEQUENCE_TYPE_2 = 2;
	public static final int SEQUENCE_TYPE_3 = 3;
	public static final int SEQUENCE_TYPE_4 = 4;
	public static final int SEQUENCE_TYPE_5 = 5;
	public static final int SEQUENCE_TYPE_6 = 6;
	public static final int SEQUENCE_TYPE_7 = 7;
	public static final int SEQUENCE_TYPE_8 = 8;
	public static final int SEQUENCE_TYPE_9 = 9;
	public static final int SEQUENCE_TYPE_10 = 10;
	public static final int SEQUENCE_TYPE_11 = 11;
	public static final int SEQUENCE_TYPE_12 = 12;
	public static final int SEQUENCE_TYPE_13 = 13;
	public static final int SEQUENCE_TYPE_14 = 14;
	public static final int SEQUENCE_TYPE_15 = 15;
	public static final int SEQUENCE_TYPE_16 = 16;
	public static final int SEQUENCE_TYPE_17 = 17;
	public static final int SEQUENCE_TYPE_18 = 18;
	public static final int SEQUENCE_TYPE_19 = 19;
	public static final int SEQUENCE_TYPE_20 = 20;
	public static final int SEQUENCE_TYPE_21 = 21;
	public static final int SEQUENCE_TYPE_22 = 22;
	public static final int SEQUENCE_TYPE_23 = 23;
	public static final int SEQUENCE_TYPE_24 = 24;
	public static final int SEQUENCE_TYPE_25 = 25;
	public static final int SEQUENCE_TYPE_26 = 26;
	public static final int SEQUENCE_TYPE_27 = 27;
	public static final int SEQUENCE_TYPE_28 = 28;
	public static final int SEQUENCE_TYPE_29 = 29;
	public static final int SEQUENCE_TYPE_30 = 30;
	public static final int SEQUENCE_TYPE_31 = 31;
	public static final int SEQUENCE_TYPE_32 = 32;
	public static final int SEQUENCE_TYPE_33 = 33;
	public static final int SEQUENCE_TYPE_34 = 34;
	public static final int SEQUENCE_TYPE_35 = 35;
	public static final int SEQUENCE_TYPE_36 = 36;
	public static final int SEQUENCE_TYPE_37 = 37;
	public static final int SEQUENCE_TYPE_38 = 38;
	public static final int SEQUENCE_TYPE_39 = 39;
	public static final int SEQUENCE_TYPE_40 = 40;
	public static final int SEQUENCE_TYPE_41 = 41;
	public static final int SEQUENCE_TYPE_42 = 42;
	public static final int SEQUENCE_TYPE_43 = 43;
	public static final int SEQUENCE_TYPE_44 = 44;
	public static final int SEQUENCE_TYPE_45 = 45;
	public static final int SEQUENCE_TYPE_46 = 46;
	public static final int SEQUENCE_TYPE_47 = 47;
	public static final int SEQUENCE_TYPE_48 = 48;
	public static final int SEQUENCE_TYPE_49 = 49;
	public static final int SEQUENCE_TYPE_50 = 50;
	public static final int SEQUENCE_TYPE_51 = 51;
	public static final int SEQUENCE_TYPE_52 = 52;
	public static final int SEQUENCE_TYPE_53 = 53;
	public static final int SEQUENCE_TYPE_54 = 54;
	public static final int SEQUENCE_TYPE_55 = 55;
	public static final int SEQUENCE_TYPE_56 = 56;
	public static final int SEQUENCE_TYPE_57 = 57;
	public static final int SEQUENCE_TYPE_58 = 58;
	public static final int SEQUENCE_TYPE_59 = 59;
	public static final int SEQUENCE_TYPE_60 = 60;
	public static final int SEQUENCE_TYPE_61 = 61;
	public static final int SEQUENCE_TYPE_62 = 62;
	public static final int SEQUENCE_TYPE_63 = 63;
	public static final int SEQUENCE_TYPE_64 = 64;
	public static final int SEQUENCE_TYPE_65 = 65;
	public static final int SEQUENCE_TYPE_66 = 66;
	public static final int SEQUENCE_TYPE_67 = 67;
	public static final int SEQUENCE_TYPE_68 = 68;
	public static final int SEQUENCE_TYPE_69 = 69;
	public static final int SEQUENCE_TYPE_70 = 70;
	public static final int SEQUENCE_TYPE_71 = 71;
	public static final int SEQUENCE_TYPE_72 = 72;
	public static final int SEQUENCE_TYPE_73 = 73;
	public static final int SEQUENCE_TYPE_74 = 74;
	public static final int SEQUENCE_TYPE_75 = 75;
	public static final int SEQUENCE_TYPE_76 = 76;
	public static final int SEQUENCE_TYPE_77 = 77;
	public static final int SEQUENCE_TYPE_78 = 78;
	public static final int SEQUENCE_TYPE_79 = 79;
	public static final int SEQUENCE_TYPE_80 = 80;

	private static final String SELECT_SEQUENCE_SQL = 
		"SELECT Id FROM OPS_SequenceID WHERE IdType=?";

	/**
	 * The extra Id=? condition lets the update succeed only while the counter still holds the
	 * value just read; if another process advanced it in between, zero rows change and
	 * reserveIdBlock retries.
	 */
	private static final String UPDATE_SEQUENCE_SQL =
		"UPDATE OPS_SequenceID SET Id=? WHERE IdType=? AND Id=?";

	/**
	 * Ids reserved in a block but never handed out are not given back to the table, so the stored
	 * sequence can have gaps.
	 */
	private static final int ID_BLOCK_SIZE = 50;


	private static SequenceManager[] instances = new SequenceManager[SEQUENCE_TYPE_COUNT];

   static {
      for (int i=0; i<instances.length; i++) {
         instances[i] = new SequenceManager(i);
      }
   }


   private int sequenceType;
	/**
	 * currentId is the next id to return and blockLimit the first id past the reserved block; both
	 * start at 0, so the first call for a type always reserves a block.
	 */
	private long currentId;
	private long blockLimit;




   /**
    * Get next id.
    */
   public static long nextId(int sequenceType) 
   {
		return SequenceManager.instances[sequenceType].nextIdValue();
   }

   /**
    * Uses the caller's connection for any block refill and leaves it open; a null connection makes
    * it behave like nextId.
    */
   public static long nextIdWithConnection(Connection conn, int sequenceType) 
   {
		return SequenceManager.instances[sequenceType].nextIdFromConnection(conn);
   }


	/**
	 * Connect to db and get a new range of ids for this type to use.
	 */
	private void reserveIdBlock(Connection conn, int loopCount_) 
	{
		// Gives up after the last attempt with a warning and a PersistenceException; currentId and
		// blockLimit are left as they were.
		if ( loopCount_ == 0 ) {
			log.warn("SequenceManager: sequence type " + sequenceType + ":  unable to get next id.");
			throw new PersistenceException(2, "SequenceManager: sequence type " + sequenceType + ":  unable to get next id.");
		}
		
		boolean updatedOK = false;

		int count = 0; 
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean doReleaseConn = false;
		
		try {
			// With no caller connection, one is borrowed from the pool and flagged so that the
			// finally block closes it; a caller's connection is never closed here.
			if ( conn == null ) {
				doReleaseConn = true;
				
				conn = ConnectionPool2.getConnection();
         }

			ps = conn.prepareStatement(SELECT_SEQUENCE_SQL);
			ps.setInt(1, sequenceType);
			rs = ps.executeQuery();
	
			if ( !rs.next() )
				throw new PersistenceException(2,
					"SequenceManager: sequence type " + sequenceType + " doesn't exist in the storage.");

			// Example: a stored Id of 100 gives the block 100 to 149, the update writes 150, and
			// the instance then returns 100, 101 and so on until currentId reaches 150.
			long start = rs.getLong(1);

			ps.close();
			ps = null;

			long end = start + ID_BLOCK_SIZE;
	
			ps = conn.prepareStatement(UPDATE_SEQUENCE_SQL);
			ps.setLong(1, end);
			ps.setInt(2, sequenceType);
			ps.setLong(3, start);
	
			count = ps.executeUpdate();
	
			// Any count other than 1 leaves currentId and blockLimit unchanged and leads to the
			// retry below.
			updatedOK = (count == 1) ? true : false;
	
			if ( updatedOK == true ) {
				this.currentId = start;
				this.blockLimit = end;
			}

		} catch(Exception e) {
			// Every failure in the try, including the missing-type PersistenceException above, is
			// wrapped in a new PersistenceException and thrown without being declared.
			throw sneakyThrow(new PersistenceException("SequenceManager: sequence type " + sequenceType + ": " + e.toString(), ps));
		} finally {
	      if (rs != null) {
	         try {
	            rs.close();
	         }
	         catch (Exception e) {
	            log.warn("SequenceManager: unable to close ResultSet :\n" + Utilities.getStackTraceAsString(e));
	         }
	      }
			if (ps != null) {
				try {
					ps.close();
				} catch(Exception e) {
					log.warn("SequenceManager: unable to close PreparedStatement :\n" + Utilities.getStackTraceAsString(e));
				}
			}
			if ( doReleaseConn && conn != null ) {
				try {
					conn.close();
				} catch(Exception e) {
					log.warn("SequenceManager: unable to close Connection :\n" + Utilities.getStackTraceAsString(e));
				}
			}
		}
			
		// nextIdFromConnection passes 3, so three failed updates, each followed by a 75 ms sleep,
		// end in the exception at the top of this method.
		if ( updatedOK == false ) {
			log.warn("SequenceManager: sequence type " + this.sequenceType + " was not correctly updated, rows updated = " + count);
			
			try {
				Thread.sleep(75);
			} catch(InterruptedException e) {
			}
			
			// a connection opened here has been closed, so the retry opens a new one
			reserveIdBlock(doReleaseConn ? null : conn, (loopCount_-1));
		}
	}

	
	/**
	 * Get a next available id for a type.
	 */
	private synchronized long nextIdValue() {
		return nextIdFromConnection(null);
	}
	
	/**
	 * The lock keeps the limit check, the refill and the post-increment together per instance, so
	 * two threads never receive the same id; nextIdValue re-enters the same lock.
	 */
	private synchronized long nextIdFromConnection(Connection conn) {
		if ( currentId >= blockLimit )
			reserveIdBlock(conn, 3);
		
		return currentId++;
	}
	

	private SequenceManager(int seq) {
		this.sequenceType = seq;
		this.currentId = 0;
		this.blockLimit = 0;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Never returns normally; the cast to the type parameter lets a checked exception escape,
		// and the RuntimeException return type only lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
