/*
 * SAX ErrorHandler that logs each problem with its line number, then rethrows it. A parse using
 * this handler stops at the first warning, error or fatal error.
 */
package survey.xml;

import strings.StringTable;

import com.bridalix.survey.util.Utilities;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class XmlErrorHandler implements ErrorHandler
{
	
	private static final com.bridalix.survey.util.Logger log = com.bridalix.survey.util.Logger.getLogger(StringTable.get(1698));
	
	
	public void error(SAXParseException e) throws SAXParseException
	{
		Utilities.logError(null, e, StringTable.get(404722)+e.getLineNumber());
		throw e;
	}
	public void warning(SAXParseException e) throws SAXParseException
	{
		// Warnings are rethrown as well, so even a recoverable warning ends the parse.
		log.warn(StringTable.get(404682)+e.getLineNumber()+StringTable.get(3107)+e.getMessage());	
		throw e;
	}
	public void fatalError(SAXParseException e) throws SAXParseException
	{
		// Fatal errors log both the line number and the parser's message, together with the
		// exception itself.
		Utilities.logError(null, e, StringTable.get(404636)+e.getLineNumber()+StringTable.get(3107)+e.getMessage());
		throw e;
	}
	
}
