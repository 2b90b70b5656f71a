/*
 * Logs each SAX problem with its line number and then rethrows it, so warnings, errors and fatal
 * errors all stop the parse. Warnings go to this class's logger, while errors and fatal errors are
 * logged through Utilities.logError together with the exception.
 */
package survey.export;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler for survey XML processing. Every reported problem is
 * logged and then rethrown.
 */
public class SurveyXmlErrorHandler implements ErrorHandler {

    protected static Logger log = Logger.getLogger(StringTable.Table.get(483898));

    @Override
    public void error(SAXParseException exception) throws SAXParseException
    {
        // Unlike fatalError, this message has only the line number; the exception itself is handed
        // to logError.
        Utilities.logError(null, exception, StringTable.Table.get(484037) +
            exception.getLineNumber());
        
        throw exception ;
    }

    @Override
    public void warning(SAXParseException exception) throws SAXParseException
    {
        // A warning is logged at warn level but is still thrown below, so it aborts parsing just
        // like an error.
        log.warn(StringTable.Table.get(483997)
                +exception.getLineNumber()+StringTable.Table.get(5180)
                +exception.getMessage());
        
        throw exception ;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXParseException
    {
        Utilities.logError(null, exception, StringTable.Table.get(483951) +
            exception.getLineNumber() +StringTable.Table.get(5180)+ 
            exception.getMessage());
            
        throw  exception;
        
    }
}
