/*
 * Answers a request by writing status text straight to the response instead of forwarding to a
 * view: a fixed header, the server info from SystemGlobals, whether a database connection can be
 * made, whether QueryCursor is available, the driver type and a combined verdict. All text except
 * the server info comes from StringTable entries. Both the normal and the failure path return
 * null, so no forward follows.
 */
package com.bridalix.survey.view.admin.setup;

import app.export.ConnectionPoolManager;

import schema.QueryCursor;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SystemInfoAction extends Action
{
	private static final Logger LOG = Logger.getLogger( StringTable.get( 251522 ) );

	private static final String STATUS_OK = "OPS-GS_OK";
	private static final String STATUS_ERROR = "OPS-GS_ERROR";

	public ActionForward execute( ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response ) {

		try {
			// Done before getWriter and any print, since headers can no longer change once output
			// is committed.
			Util.setResponseHeaderNoCache( response );
			PrintWriter out = response.getWriter();

			out.print( StringTable.get( 468112 ) );
			out.print( StringTable.get( 468119 ) );

			out.print( StringTable.get( 468126 ) );
			out.print( StringTable.get( 468160 ) );
			out.print( StringTable.get( 468172 ) );
			out.print( StringTable.get( 468263 ) );
			out.print( StringTable.get( 468335 ) );
			out.print( StringTable.get( 468375 ) );
			out.print( StringTable.get( 468407 ) );
			out.print( StringTable.get( 398710 ) );
			out.print( StringTable.get( 468419 ) );
			out.print( StringTable.get( 468426 ) );
			// The only dynamic value in the header: the server info placed between two fixed
			// fragments.
			out.print( new StringBuffer().append( StringTable.get( 468498 ) ).append( SystemGlobals.getServerInfo() ).append(
					StringTable.get( 468541 ) ).toString() );

			out.print( StringTable.get( 468575 ) );
			// Kept in a variable because it also feeds the combined verdict below.
			boolean dbConnected = ConnectionPoolManager.canConnect();
			if( dbConnected ) {
				out.print( StringTable.get( 468662 ) );
			}
			else {
				out.print( StringTable.get( 468752 ) );
			}
			out.print( StringTable.get( 468851 ) );
			// Kept for the same reason as dbConnected.
			boolean cursorAvailable = QueryCursor.isAvailable();
			if( cursorAvailable ) {
				out.print( StringTable.get( 468902 ) );
			}
			else {
				out.print( StringTable.get( 468933 ) );
			}
			out.print( StringTable.get( 396475 ) );

			out.print( StringTable.get( 468961 ) );
			// one entry per known JDBC driver type
			switch( QueryCursor.getDriverType() ) {
				// Values 0 to 4 each print their own fragment; any other value falls to default
				// and prints nothing after the label.
				case 0:
				out.print( StringTable.get( 469019 ) );
				break;

				case 1:
				out.print( StringTable.get( 469064 ) );
				break;

				case 2:
				out.print( StringTable.get( 469105 ) );
				break;

				case 3:
				out.print( StringTable.get( 469142 ) );
				break;

				case 4:
				out.print( StringTable.get( 469204 ) );
				break;

				default:
				break;
			}
			// Both checks must pass; for example, connected but with no cursor gives false and the
			// error fragment.
			boolean ok = dbConnected && cursorAvailable;

			out.print( StringTable.get( 469288 ) );
			if( ok ) {
				out.print( StringTable.get( 469338 ) );
			}
			else {
				out.print( StringTable.get( 469348 ) );
			}
			out.print( StringTable.get( 396475 ) );

			out.print( StringTable.get( 469361 ) );
			out.print( StringTable.get( 469378 ) );

			// Commits the response so the text is sent before the method returns.
			response.flushBuffer();

			if( LOG.isDebugEnabled() ) {
				LOG.debug( StringTable.get( 469393 ) );
			}
		}
		catch( Exception e ) {
			// Any failure, including one in getWriter, is logged with its stack trace; output
			// printed before the failure is not withdrawn.
			LOG.error( Utilities.getStackTraceAsString( e ) );
			return null;
		}

		// Null tells Struts not to forward, since the response was written here.
		return null;
	}
}
