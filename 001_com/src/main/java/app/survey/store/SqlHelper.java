package app.survey.store;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.DoubleList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.StringList;

import errors.SurveyException;
import strings.StringTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Every method opens a pooled connection when con is null and closes it in finally. A connection
 * passed in is never closed here. The single-value queries read only column 1 of the first row.
 */
public class SqlHelper
{
	protected static Logger log = Logger.getLogger(StringTable.lookup(-18519)); 

	/*
	 * query the value and return the value (parse it into long) 
	 * return default if the record is not found
	 */
	public static long queryLongOrDefault(Connection con, String sql,long id,long defaultValue)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		long  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st             = con.prepareStatement(sql);
			st.setLong(1,id);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getLong(1); 
			}
			else
			{
				rt = defaultValue;
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the int value and return the value (parse it into int) 
	 * return 0 if the record is not found
	 */
	public static int queryIntByLong(Connection con, String sql,long id)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		int  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st             = con.prepareStatement(sql);
			st.setLong(1,id);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				// A missing row and a SQL NULL both give 0, the same as a stored 0.
				rt  = rs.getInt(1); 
			}
			else
			{
				rt = 0 ;//what should we return here?
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the int value and return the value (parse it into int) 
	 * return 0 if the record is not found
	 */
	public static int queryInt(Connection con, String sql)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		int  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			// The SQL must have no placeholders, because nothing is bound.
			st             = con.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getInt(1); 
			}
			else
			{
				rt = 0 ;//what should we return here?
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	
	/*
	 * query the double value and return the value (parse it into double) 
	 * return 0 if the record is not found
	 */
	public static double queryDouble(Connection con, String sql)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		double  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st             = con.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				// A SQL NULL reads as 0.0 and cannot be told apart from a missing row.
				rt  = rs.getDouble(1); 
			}
			else
			{
				rt = 0 ;//what should we return here?
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the double values and return the values (parse it into DoubleList) 
	 * return an empty list if no record is found
	 */
	public static DoubleList queryDoubleList(Connection con, String sql,double id,int count)   throws  java.sql.SQLException
	{
		// count is only the starting size of the list. Every returned row is added.
		DoubleList rt =new DoubleList(count);
		
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st = con.prepareStatement(sql);
			// Double.MIN_VALUE (the smallest positive double) means "bind nothing". Any other
			// value is bound to placeholder 1.
			if(id!=Double.MIN_VALUE){
				st.setDouble(1,id);
			}
			rs = st.executeQuery();
			while (rs.next()) 
			{
				rt.add(new Double(rs.getDouble(1)));
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the string value and return the value 
	 * return null if the record is null or not found
	 */
	public static String queryString(Connection con, String sql,long id)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		String  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st             = con.prepareStatement(sql);
			// An id of 0 or less leaves placeholder 1 unbound. This is meant for SQL without a
			// parameter.
			if(0<id){
				st.setLong(1,id);
			}
			rs = st.executeQuery();
			if ( rs.next () ) 
			{
				// A SQL NULL in the first row also yields null, the same as a missing row.
				rt = rs.getString(1);
			}
			else
			{
				rt = null;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the string value and return the value 
	 * return null if the record is null or not found
	 */
	public static String queryStringByString(Connection con, String sql,String accountNo)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		String  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st          = con.prepareStatement(sql);
			// A null accountNo binds nothing. It is not bound as SQL NULL.
			if(accountNo!=null){
				st.setString(1,accountNo);
			}
			rs = st.executeQuery();
			if ( rs.next () ) 
			{
				rt = rs.getString(1);
			}
			else
			{
				rt = null;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the string values and return them as a StringList 
	 * return an empty list if no record is found
	 */
	public static StringList queryStringList(Connection con, String sql,String accountNo)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st          = con.prepareStatement(sql);
			// Same null rule as queryStringByString. SQL NULL values are added to the list as null
			// entries.
			if(accountNo!=null){
				st.setString(1,accountNo);
			}
			rs = st.executeQuery();
			// The list is returned from inside try, so the finally cleanup still runs after it is
			// built.
			StringList retList = new StringList();
			while ( rs.next () ) 
			{
				retList.add(rs.getString(1));
			}
			return retList;
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
	}
	
	/*
	 * query the int value and return the value (parse it into int) 
	 * return 0 if the record is not found
	 */
	public static int queryIntByTwoLongs(Connection con, String sql ,long id1,long id2)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		int  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st  = con.prepareStatement(sql);
			st.setLong(1,id1);
			st.setLong(2,id2);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getInt(1); 
			}
			else
			{
				// Both ids are bound in argument order, id1 to placeholder 1 and id2 to
				// placeholder 2.
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the int value and return the value (parse it into int) 
	 * return 0 if the record is not found
	 */
	public static int queryIntByTwoLongsAndString(Connection con, String sql ,long id1,long id2,String name)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		int  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st  = con.prepareStatement(sql);
			st.setLong(1,id1);
			st.setLong(2,id2);
			// name fills placeholder 3 after the two ids.
			st.setString(3,name);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getInt(1); 
			}
			else
			{
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the int value and return the value (parse it into int) 
	 * return 0 if the record is not found
	 */
	public static int queryIntByFourArgs(Connection con, String sql ,long id1,long id2,long id3,String absenceTypeNo)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		int  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st  = con.prepareStatement(sql);
			st.setLong(1,id1);
			st.setLong(2,id2);
			st.setLong(3,id3);
			// The string argument binds to placeholder 4, after the three ids.
			st.setString(4,absenceTypeNo);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getInt(1); 
			}
			else
			{
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	
	/*
	 * query the Long value and return the value (parse it into long) 
	 * return 0 if the record is not found
	 */
	public static long queryLong(Connection con, String sql ) throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		long  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st  = con.prepareStatement(sql);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getLong(1); 
			}
			else
			{
				// A missing row and a NULL value both return 0.
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the long value and return the value (parse it into long) 
	 * return 0 if the record is not found
	 */
	public static long queryLongByString(Connection con, String sql ,String accountNo)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		long  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st          = con.prepareStatement(sql);
			// accountNo is always bound, even when null, unlike queryStringByString.
			st.setString(1,accountNo);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getLong(1); 
			}
			else
			{
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the long value and return the value (parse it into long) 
	 * return 0 if the record is not found
	 */
	public static long queryLongByStringAndLong(Connection con, String sql ,String accountNo,long id)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		long  rt;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st          = con.prepareStatement(sql);
			st.setString(1,accountNo);
			// The string binds to placeholder 1 and the long to placeholder 2.
			st.setLong(2,id);
			rs = st.executeQuery();
			if (rs.next () ) 
			{
				rt  = rs.getLong(1); 
			}
			else
			{
				rt = 0 ;//if the record is not found
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the long values and return them as an array 
	 * the array size is the count returned by countSql
	 */
	public static long[] queryLongArray(Connection con, String countSql,String sql ,long parentId)   throws  java.sql.SQLException
	{
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		long[] rt = null;
		try
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			// The count query runs on the same connection and must take parentId as its only
			// parameter. A missing count row gives 0.
			int count = queryIntByLong(con,countSql,parentId);
			// The array size is fixed before the main query runs. For example, count 3 with 5 rows
			// keeps the first 3, and count 3 with 2 rows gives {a, b, 0}.
			rt = new long[count];
			st          = con.prepareStatement(sql);
			st.setLong(1,parentId);
			rs = st.executeQuery();
			int i = 0;
			int len = rt.length;
			while (rs.next()) 
			{
				rt[i] = rs.getLong(1);
				i++;
				// The check comes after the write, so the loop stops as soon as the array is full
				// and leaves the extra rows unread.
				if(len<=i) break;
			}
		} 
		finally 
		{
			if (rs != null)
			{
				rs.close();
			}
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
		return rt;
	}
	
	/*
	 * query the long values and return them as a LongList 
	 * return an empty list if no record is found
	 */
	public static LongList queryLongList(Connection con, String sql,long id,int count)   throws SurveyException
	{
		LongList rt =new LongList(count);
		
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean       reuseCon = false;
		try 
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st             = con.prepareStatement(sql);
			// An id of 0 or less leaves placeholder 1 unbound, as in queryString.
			if(0<id){
				st.setLong(1,id);
			}
			rs = st.executeQuery();
			while (rs.next()) 
			{
				rt.add(new Long(rs.getLong(1)));
			}
		} 
		catch (SQLException e)
		{
			// Unlike the other methods, this one turns SQLException into SurveyException, passing
			// the statement along.
			throw new SurveyException(StringTable.lookup(-18302) + e.toString(), st);
		} 
		finally 
		{
			// Here close failures are only logged, so they never replace the result or the
			// exception already thrown. In the other methods a close failure propagates as
			// SQLException.
			if (rs != null)
				try 
				{ 
					rs.close(); 
				} 
				catch (Exception ex) 
				{ 
					log.warn(StringTable.lookup(-18455) + ex.getMessage()); 
				}
			if (st != null)
				try 
				{ 
					st.close();     
				} 
				catch (Exception ex) 
				{ 
					log.warn(StringTable.lookup(-18407) + ex.getMessage()); 
				}
			if (reuseCon && con != null)
				try 
				{ 
					con.close();    
				} 
				catch (Exception ex) 
				{ 
					log.warn(StringTable.lookup(-18351) + ex.getMessage()); 
				}
		} 
		return rt;
	}
	
	/*
	 * execute the update with two long values. 
	 * return the number of changed rows
	 */
	public static int executeUpdateByTwoLongs(Connection con,String updateSql,long linkId,long id)   throws java.sql.SQLException
	{
		boolean reuseCon = false;
		PreparedStatement st = null;
		try
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st = con.prepareStatement(updateSql);
			// The bind order is the reverse of the argument order: id fills placeholder 1 and
			// linkId fills placeholder 2.
			st.setLong(1,id);
			st.setLong(2,linkId);
			return st.executeUpdate();
		} 
		finally 
		{
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
	}
	
	/*
	 * execute the update with a string value. 
	 * return the number of changed rows
	 */
	public static int executeUpdateByString(Connection con,String updateSql,String refNo)   throws java.sql.SQLException{
		boolean reuseCon = false;
		PreparedStatement st = null;
		try
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st = con.prepareStatement(updateSql);
			st.setString(1,refNo);
			return st.executeUpdate();
		} 
		finally 
		{
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
	}
	
	/*
	 * execute the update with a long value. 
	 * return the number of changed rows
	 */
	public static int executeUpdateByLong(Connection con,String updateSql,long absenceId)   throws java.sql.SQLException{
		boolean reuseCon = false;
		PreparedStatement st = null;
		try
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st = con.prepareStatement(updateSql);
			st.setLong(1,absenceId);
			return st.executeUpdate();
		} 
		finally 
		{
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
	}
	
	/*
	 * execute the update with two long values in the given order. 
	 * return the number of changed rows
	 */
	public static int executeUpdateByLongs(Connection con, String updateSql, long ordertype, long accountId )   throws SQLException 
	{
		boolean reuseCon = false;
		PreparedStatement st = null;
		try
		{
			if (con == null) 
			{
				reuseCon = true;
				con = ConnectionPoolManager.openConnection();
			}
			st = con.prepareStatement(updateSql);
			// Unlike executeUpdateByTwoLongs, this method binds in argument order: ordertype
			// first, then accountId.
			st.setLong(1,ordertype);
			st.setLong(2,accountId);
			return st.executeUpdate();
		} 
		finally 
		{
			if ( st != null  ) 
			{
				st.close();
			}
			if ( reuseCon  )
			{
				if ( con != null )
				{
					con.close();
				}
			}
		} 
	}
	
	
	/*
	 * parse the String to boolean, if String is null, return false; 
	 * else return Boolean.valueOf(string).booleanValue();
	 */
	protected static boolean parseBoolean(String string)
	{
		if(string==null) return false;
		// Only "true", in any letter case, gives true. Every other string, including the empty
		// string, gives false.
		return (Boolean.valueOf(string)).booleanValue();		
	}
	
	
	public static String databaseType()
	{
		// The choice depends only on the Oracle flag of the database info, read on every call.
		return SystemGlobals.getErrorReporter().isOracle() ?
			StringTable.lookup(-18472) : StringTable.lookup(-18462);
	}
}
