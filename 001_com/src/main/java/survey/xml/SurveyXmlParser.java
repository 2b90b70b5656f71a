/*
 * Builds a survey from a StAX stream by creating it through SurveyManager and then walking the
 * events, sending each recognized element's value to a setter on the survey or on its session
 * filter TextBundle. Element names are matched against string-table entries, and a bad number
 * becomes a SurveyException2 that carries the stream's line number. Helper readers for table rows,
 * answers, branches, piping and coded records each consume their own sub-tree and return at their
 * matching closing tag. Table rows are held in a list and added only after commitAnswers, and
 * saveAll runs at most once per survey. A nested survey element triggers that commit and then
 * recurses, and a failure deletes the partly built survey.
 */
package survey.xml;

import errors.SurveyException;

import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.DefaultSurveyException;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.TextBundle;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Static parsing routines that use the value readers inherited from XmlValueReader (readText,
 * readInt, readLong, readBoolean, the readNamed family and nextElementName) and are called while
 * the reader is positioned on an element's start tag.
 */
public class SurveyXmlParser extends XmlValueReader
{
	/**
	 * Logger named by a string-table entry, used only for debug traces of row reading, item
	 * adding, saveAll and linking a nested survey to its parent.
	 */
	private static final Logger log = Logger.getLogger(StringTable.getString(1698));

	//
	// reads a survey element and its nested content from the stream
	//
	protected static Survey parseSurvey(User user, long expiry, String tempName, XMLStreamReader reader, int projectType)
	       throws app.exception.SurveyException {
	       
	       // Starts as null so the SurveyException2 handler can tell whether a survey exists to
	       // stop and delete.
	       Survey survey = null;
	       
	try {
	       // The survey is created for the user with the given expiry, template name and project
	       // type, and is then passed through transferSurvey with -3. The returned object replaces
	       // the reference, so every later setter and the final return act on the transferred
	       // survey.
	       survey = SurveyManager.createSurvey(user, expiry, tempName, projectType);
	       survey = SurveyManager.transferSurvey( user, -3, survey);
	       
	       // Once readPosition is true, neither the position element nor the read-only rule on the
	       // minimum element may change the position again. With expiry -2 the position is forced
	       // to 1 up front, so any position element in the stream is ignored. Nested surveys are
	       // parsed with -3, so they never take this path.
	       boolean readPosition = false;	      
	       if (expiry == -2L)
	       {
		    	survey.setPosition(1);
		    	readPosition = true;
	       }
	       
	       // Table rows are held here in document order instead of being added at once, because
	       // they may only be added after commitAnswers has run. The loop that adds them walks the
	       // list from index 0 upward, which keeps their order.
	       ArrayList itemList = new ArrayList();
	       
	       // Fetched once, so every text element routed to the filter updates the same TextBundle.
	       // That bundle is stored on the survey with setFilter when the closing survey tag
	       // arrives.
	       TextBundle filter = survey.getSessionFilter();
	       
	       // Guards the commit sequence (commitAnswers, then adding the rows, then saveAll) so it
	       // runs at most once per call. That happens either at the first nested survey element or
	       // at the closing tag, whichever comes first.
	       boolean committed = false;

	       // Each pass advances one event. Only start and end tags are acted on, and text,
	       // comments and other events fall through to default. An element that matches no branch
	       // is skipped, and its children still arrive as their own start events on later passes.
	       while(reader.hasNext())
	       {
		       reader.next();
		   
		       switch(reader.getEventType())
		       {
				   case XMLStreamConstants.START_ELEMENT:
					   if( reader.hasName() )
					   {
						   // The name is trimmed before each comparison. The branches form one
						   // if-else chain, so at most one handler runs for a start tag.
						   String localName = reader.getLocalName();
							   if( localName.trim().equals(StringTable.getString(102818)) )
							   {
								   String value = readText(reader);
								   // The status is taken only when the text passes isValidName and
								   // matchesSurveyId against this survey's session id. Any other
								   // value is dropped without an error.
								   if( SurveyManager.isValidName(value) && SurveyManager.matchesSurveyId(value, survey.getSessionId() ) ) survey.setStatus(value);
						   	   }
						   	   else if( localName.trim().equals(StringTable.getString(155432)) )
						   	   {
						   		   String value = readText(reader);
						   		   survey.setDestination(value);
						   	   }
							   else if(  localName.trim().equals(StringTable.getString(274294)) )
							   {
							   	   // The first position seen wins. A later position element, or
							   	   // one arriving after expiry -2 has forced position 1, is read
							   	   // past without being applied, because readPosition is already
							   	   // true.
							   	   if (!readPosition)
							   	   {
								   	   int position = readInt(reader);
								   	   survey.setPosition( position );
								   	   readPosition = true;
							   	   }
						   	   }
						   	   else if( localName.trim().equals(StringTable.getString(274306)) )
						   	   {
						   		   String value = readText(reader);
						   		   survey.removeText(value);
						   	   }
							   else if(  localName.trim().equals(StringTable.getString(274320)) )
							   {
								   String value = readText(reader);
								   // Unlike most text elements, a null value is ignored here, so
								   // an earlier source value is kept.
								   if( value != null ) survey.setSource(value);
							   }							   
						       else if( localName.trim().equals(StringTable.getString(201573)))
						       {
						       	   // The numeric elements share one pattern. A
						       	   // NumberFormatException from the value reader becomes a
						       	   // SurveyException2 built from a string-table prefix, the
						       	   // reader's current line number and a closing string-table text.
						       	   // Because it is thrown inside the outer try, the partly built
						       	   // survey is then deleted.
						       	   try	      	  
						       	   {
						       	   		long value = readLong(reader);
						       	   		survey.setHeightValue(value);
						       	   }
						       	   catch(NumberFormatException nfex)
						       	   {
						       	   		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274332) + reader.getLocation().getLineNumber() + StringTable.getString(325));	
						       	   }
						       }
						   	   else if( localName.trim().equals(StringTable.getString(201583)) )
						   	   {
						   	   	   try
						   	   	   {
						   	   		   long value = readLong(reader);
						   	   		   survey.setDelay(value);
						   	   	   }
						   	   	   catch(NumberFormatException nfex)
						   	   	   {
						   	   		   throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274357) + reader.getLocation().getLineNumber() + StringTable.getString(325));
						   	   	   }
						   	   }
							   else if( localName.trim().equals(StringTable.getString(274381)) )
							   {
								   // Boolean elements have no NumberFormatException wrapper, so
								   // whatever readBoolean does with odd text passes straight
								   // through.
								   boolean value = readBoolean(reader);
								   survey.setRandomized(value);
							   }
							   else if( localName.trim().equals(StringTable.getString(274401)) )
							   {
							   	   try
							   	   {
							   		   int value = readInt(reader);
							   		   survey.setOrder(value);
							   	   }
							   	   catch(NumberFormatException nfex)
							   	   {
							   		   throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274413) + reader.getLocation().getLineNumber() + StringTable.getString(325));	
							   	   }
							   }
							   else if( localName.trim().equals(StringTable.getString(274440)) )
							   {
								   try
								   {
								   	   int value = readInt(reader);
								   	   survey.setCount(value);   
								   }
								   catch(NumberFormatException nfex)
								   {
									   throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274454) + reader.getLocation().getLineNumber() + StringTable.getString(325));	
								   }
							   }
							   else if( localName.trim().equals(StringTable.getString(273527)) )
							   {
								   String value = readText(reader);
								   survey.setLocale(value);
							   }
							   else if( localName.trim().equals(StringTable.getString(274483)) )
							   {
							   	   String value = readText(reader);
							   	   survey.setHeader(value);
							   }
							   else if( localName.trim().equals(StringTable.getString(274491)) )
							   {
								   String value = readText(reader);
								   survey.setDescription(value);
							   }
							   else if( localName.trim().equals(StringTable.getString(274499)) )
							   {
								   try
								   {
								   	   int value = readInt(reader);
								   	   survey.setHeight(value);
								   }
								   catch( NumberFormatException nfex )
								   {
									   throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274509) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								   }
							    }
							    else if( localName.trim().equals(StringTable.getString(122453)) )
							    {
							    	String value = readText(reader);
							    	survey.setAnnotation(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(273806)) )
							    {
								    try
								    {
								    	int value = readInt(reader);
									   	survey.setSequence(value);
								   	}
								   	catch( NumberFormatException nfex )
								   	{
								   		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273820) + reader.getLocation().getLineNumber() + StringTable.getString(325));	
								   	}
							    }
							    else if( localName.trim().equals(StringTable.getString(122442)) )
							    {
							    	String value = readText(reader);
							    	survey.setRemark(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(102762)) )
							    {
							    	String value = readText(reader);
							    	survey.setType(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(274534)) )
							    {
							    	try
							    	{
							    		int value = readInt(reader);
									  	survey.setWidth(value);
							    	}
									catch ( NumberFormatException nfex )
									{
										throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274543) + reader.getLocation().getLineNumber() + StringTable.getString(325));
									}
								}
							    else if( localName.trim().equals(StringTable.getString(274567)) )
							    {
							    	String value = readText(reader);
							    	survey.setValue(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(274577)))
							    {
							    	String value = readText(reader);
							    	survey.setNote(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(274585)))
							    {
							    	String value = readText(reader);
							    	survey.setCaption(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(103360)))
							    {
							    	String value = readText(reader);
							    	survey.setColumn(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(103367)))
							    {
							    	String value = readText(reader);
							    	survey.setRow(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(274604)))
							    {
							    	String value = readText(reader);
							    	survey.setOwner(value);
							    }
							    else if( localName.trim().equals(StringTable.getString(272971)))
							    {
							    	String value = readText(reader);
							    	// The text is stored under the survey's current getSize()
							    	// value. The result therefore depends on whether a size
							    	// element has already been read earlier in the document.
							    	survey.setTextAt( survey.getSize(), value);
							    }
							    else if( localName.trim().equals(StringTable.getString(274617)))
							    {
							    	try 
							    	{
							    		int value = readInt(reader);
							    		survey.setMode(value);
							    	}
							    	catch( NumberFormatException nfex)
							    	{
							    		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274636) + reader.getLocation().getLineNumber() + StringTable.getString(325));
							    	}
							    }
							    else if( localName.trim().equals(StringTable.getString(274670)) )
								{
								    boolean value = readBoolean(reader);
								    survey.setActive(value);
								}
								else if( localName.trim().equals(StringTable.getString(274690)) )
								{
								    try
								    {
								    	int value = readInt(reader);
								    	survey.setGroup( value );
								    }
								    catch( NumberFormatException nfex)
								    {
								    	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274703) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }							    	
								}
								else if( localName.trim().equals(StringTable.getString(274731)) )
								{
								    try
								    {
								    	long value = readLong(reader);
								    	survey.setLongIfNotLocked(value);								    	
								    }
								    catch( NumberFormatException nfex )
								    {
								    	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274745) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								}
								else if( localName.trim().equals(StringTable.getString(274774)) )
								{
								    try
								    {
								        int value = readInt(reader);
								        survey.setIndex(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
								    	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274792) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								}
								else if( localName.trim().equals(StringTable.getString(274825)) )
								{
								    // Accepts either a single integer or a bracketed list of
								    // integers. For "5", parseInt succeeds and bit 5 is set. For
								    // "[4]", parseInt fails, the length 3 is over 2, the inner
								    // text "4" is tokenized, and bit 4 is set. A null value, or
								    // any text of two characters or fewer such as "[]", leaves the
								    // set empty.
								    String value = readText(reader);
								    // The 4 is only an initial size hint, and the set grows for
								    // higher bit numbers.
								    BitSet bset = new BitSet(4);
								    try 
								    {
									bset.set( Integer.parseInt(value) ); //first try for a simple value
								    }
								    catch (NumberFormatException nfex) 
								    {
								    	if (value != null && value.length() > 2)
								    	{
								    		value = value.substring(1, value.length() - 1); //eliminate java toString array symbols
								    		// Splits the inner text on the delimiter characters
								    		// from the string table. Each token must parse as a
								    		// whole integer, otherwise the element fails with the
								    		// line number.
								    		StringTokenizer stok = new StringTokenizer(value, StringTable.getString(186523) );
								    		try
								    		{
									    		while( stok.hasMoreTokens() )
									    		{
									    			String token = stok.nextToken();
									    			bset.set( Integer.parseInt(token) );
									    		}
								    		}
								    		catch ( NumberFormatException nfex2 )
								    		{
								    			throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274839) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    		}
								    	}
								    }
								    // The set is stored even when it is empty, which replaces any
								    // earlier bit set on the survey.
								    survey.setBitSet(bset);
								}
								else if( localName.trim().equals(StringTable.getString(274868)) )
								{
								    try
									{
										int value = readInt(reader);
										survey.setRank(value);
									}
									catch( NumberFormatException nfex )
									{
								    	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274890) + reader.getLocation().getLineNumber() + StringTable.getString(325));
									}
								}
								else if( localName.trim().equals(StringTable.getString(274927)) )
								{
								    boolean value = readBoolean(reader);
								    survey.setEditable(value);
								}
								else if( localName.trim().equals(StringTable.getString(274939)) )
								{
								    try
								    {
									int value = readInt(reader);
									survey.setLevel(value);
								    }
								    catch( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(274956) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								}
								else if( localName.trim().equals(StringTable.getString(151317)) )
								{
								    String value = readText(reader);
								    survey.setFooter(value);
								}
								else if( localName.trim().equals(StringTable.getString(274988)) )
								{
								    String value = readText(reader);
								    survey.setLabel(value);
								}
								else if( localName.trim().equals(StringTable.getString(275004)) )
								{
								    String value = readText(reader);
								    survey.setHint(value);
								}
								else if( localName.trim().equals(StringTable.getString(275019)) )
								{
								    String value = readText(reader);
								    survey.setAlias(value);
								}
								else if( localName.trim().equals(StringTable.getString(275035)) )
								{
									try
									{
										int value = readInt(reader);
										survey.setCode(value);
									}
									catch( NumberFormatException nfex )
									{
										throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275049) + reader.getLocation().getLineNumber() + StringTable.getString(325));
									}
								}
								else if( localName.trim().equals(StringTable.getString(275078)) )
								{
								    boolean value = readBoolean(reader);
								    survey.setChecked(value);
								}
								else if( localName.trim().equals(StringTable.getString(275092)) )
								{
								    String value = readText(reader);
								    // This element and the next one both write free-form survey
								    // properties, each under a fixed key from the string table.
								    survey.setProperty(StringTable.getString(275101), value);
								}
								else if( localName.trim().equals(StringTable.getString(275115)) )
								{
								    String value = readText(reader);
								    survey.setProperty( StringTable.getString(275125), value);
								}
								else if( localName.trim().equals(StringTable.getString(275142)) )
								{
								    String value = readText(reader);
								    survey.setMessage(value);
								}
								else if( localName.trim().equals(StringTable.getString(275152)) )
								{
									String value = readText(reader);
									survey.removeValue(value);
								}
								else if( localName.trim().equals(StringTable.getString(275169)) )
								{
								    String value = readText(reader);
								    survey.setPlaceholder(value);
								}
								else if( localName.trim().equals(StringTable.getString(275178)) )
								{
								    String value = readText(reader);
								    survey.setSubject(value);
								}
								else if( localName.trim().equals(StringTable.getString(275194)) )
								{
								    String value = readText(reader);
								    survey.setKey(value);
								}
								else if( localName.trim().equals(StringTable.getString(275205)) )
								{
								    String value = readText(reader);
								    survey.setName(value);
								}
								else if( localName.trim().equals(StringTable.getString(275223)) )
								{
								    String value = readText(reader);
								    survey.setTitle(value);
								}
								else if( localName.trim().equals(StringTable.getString(275232)) )
								{
								    String value = readText(reader);
								    survey.setStringIfNotLocked2(value);
								}
								else if( localName.trim().equals(StringTable.getString(275248)) )
								{
								    boolean value = readBoolean(reader);
								    survey.setBoolIfNotLocked(value);
								}
								else if( localName.trim().equals(StringTable.getString(93754)) )
								{
								    // From here on, many text elements go to the session filter
								    // TextBundle instead of the survey itself. They reach the
								    // survey through setFilter at the closing tag.
								    String value = readText(reader);
								    filter.setCreatePipingString(value);
								}
								else if( localName.trim().equals(StringTable.getString(93742)) )
								{
									String value = readText(reader);
									filter.setDebug(value);
								}
								else if( localName.trim().equals(StringTable.getString(93723)) )
								{
								    String value = readText(reader);
								    filter.setEquals(value);
								}
								else if( localName.trim().equals(StringTable.getString(93701)) )
								{
								    String value = readText(reader);
								    filter.setGetLogger(value);
								}
								else if( localName.trim().equals(StringTable.getString(93676)) )
								{
								    String value = readText(reader);
								    filter.setIndexOf(value);
								}
							   else if( localName.trim().equals(StringTable.getString(275298)) )
							   {
								    try
								    {
									int value = readInt(reader);
									survey.setLimit(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275316) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								}
							   else if( localName.trim().equals(StringTable.getString(275349)) )
							   {
								   try
								    {
									   int value = readInt(reader);
								       survey.setSlot(value);
								    }
								    catch( NumberFormatException nfex)
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275364) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
							   }
							    else if( localName.trim().equals(StringTable.getString(93653)) )
								{
								    String value = readText(reader);
								    filter.setIsNullOrEmpty(value);
								}
								else if( localName.trim().equals(StringTable.getString(93634)) )
								{
								    String value = readText(reader);
								    filter.setPut(value);
								}
								else if( localName.trim().equals(StringTable.getString(93610)) )
								{
								    String value = readText(reader);
								    filter.setIntroText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93587)) )
								{
								    String value = readText(reader);
								    filter.setEndText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93563)) )
								{
								    String value = readText(reader);
								    filter.setNextButtonText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93538)) )
								{
								    String value = readText(reader);
								    filter.setBackButtonText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93513)) )
								{
								    String value = readText(reader);
								    filter.setSubmitButtonText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93489)) )
								{
								    String value = readText(reader);
								    filter.setSaveButtonText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93465)) )
								{
								    String value = readText(reader);
								    filter.setResumeText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93442)) )
								{
								    String value = readText(reader);
								    filter.setRequiredText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93421)) )
								{
								    String value = readText(reader);
								    filter.setInvalidText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93401)) )
								{
								    String value = readText(reader);
								    filter.setClosedText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93380)) )
								{
								    String value = readText(reader);
								    filter.setExpiredText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93360)) )
								{
								    String value = readText(reader);
								    filter.setThanksText(value);
								}
								else if( localName.trim().equals(StringTable.getString(275261)) )
								{
								    boolean value = readBoolean(reader);
								    survey.setHidden(value);
								}
								else if( localName.trim().equals(StringTable.getString(275273)) )
								{
								    String value = readText(reader);
								    survey.setComment(value);
								}
								else if( localName.trim().equals(StringTable.getString(275282)) )
								{
								    String value = readText(reader);
								    survey.setStyle(value);
								}
								else if( localName.trim().equals(StringTable.getString(93341)) )
								{
								    String value = readText(reader);
								    filter.setErrorText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93321)) )
								{
								    String value = readText(reader);
								    filter.setPageText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93294)) )
								{
								    String value = readText(reader);
								    filter.setProgressText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93270)) )
								{
								    String value = readText(reader);
								    filter.setHelpText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93247)) )
								{
								    String value = readText(reader);
								    filter.setLoginText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93222)) )
								{
								    String value = readText(reader);
								    filter.setPasswordText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93195)) )
								{
								    String value = readText(reader);
								    filter.setEmailText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93174)) )
								{
								    String value = readText(reader);
								    filter.setContinueText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93150)) )
								{
								    String value = readText(reader);
								    filter.setStartText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93130)) )
								{
								    String value = readText(reader);
								    filter.setQuitText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93106)) )
								{
								    String value = readText(reader);
								    filter.setReviewText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93088)) )
								{
								    String value = readText(reader);
								    filter.setPrintText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93070)) )
								{
								    String value = readText(reader);
								    filter.setCloseText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93048)) )
								{
								    String value = readText(reader);
								    filter.setLanguageText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93024)) )
								{
								    String value = readText(reader);
								    filter.setTimeoutText(value);
								}
								else if( localName.trim().equals(StringTable.getString(93001)) )
								{
								    String value = readText(reader);
								    filter.setCompletedText(value);
								}
								else if( localName.trim().equals(StringTable.getString(275394)) )
								 {
								    try
								    {
									int value = readInt(reader);
									survey.setIntIfNotLocked(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275413) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								 }
								 else if( localName.trim().equals(StringTable.getString(71423)) )
								 {
								    String value = readText(reader);
								    survey.setFormat(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275447)) )
								 {
								    try
								    {
									int value = readInt(reader);
									survey.setSize(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275461) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								 }
								 else if( localName.trim().equals(StringTable.getString(275490)) )
								 {
								    String value = readText(reader);
								    survey.setStringIfNotLocked(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275510)) )
								 {
								    // A second element name that also feeds setRank. When both
								    // appear, the one later in the document wins.
								    try
								    {
									int value = readInt(reader);
									survey.setRank(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275528) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								 }
								 else if( localName.trim().equals(StringTable.getString(275561)) )
								 {
								    String value = readText(reader);
								    survey.setGroupName(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275578)) )
								 {
									String value = readText(reader);
									survey.setUnit(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275599)) )
								 {
								    String value = readText(reader);
								    survey.setCategory(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275613)) )
								 {
								    try
								    {
									int value = readInt(reader);
									survey.setMinimum(value);
									// For a read-only survey with no position yet, reading a
									// minimum sets the position to 2. readPosition stays false, so
									// a position element that comes later still overrides this
									// default.
									if(survey.isReadOnly() && !readPosition)
									{	
										survey.setPosition(2);
									}
									
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275624) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								 }
								 else if( localName.trim().equals(StringTable.getString(275650)) )
								 {
								    try
								    {
									int value = readInt(reader);
									survey.setMaximum(value);
								    }
								    catch ( NumberFormatException nfex )
								    {
									throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275665) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								    }
								 }
								 else if( localName.trim().equals(StringTable.getString(275695)) )
								 {
								    String value = readText(reader);
								    survey.setTag(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(275709)) )
								 {
								    String value = readText(reader);
								    survey.setNote2(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(102380)) )
								 {
								    // The coded record is read from the named values of this
								    // element, and the survey's matrix is replaced only when a
								    // record comes back.
								    CodedRecord value = SurveyXmlParser.readCodedRecord(reader);
								    if (value != null) survey.setMatrix(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(267081)) )
								 {								    
								    // getSessionCount()+1 passes the next 1-based question index,
								    // which matches the 1..count range that isValidIndex accepts
								    // for piping sources. Any exception from addQuestion is
								    // wrapped with its message, which sends control to the
								    // delete-on-failure handler.
								    Question question = QuestionParser.parseQuestion(survey, survey.getSessionCount()+1, reader);
								    try
								    {
								    	survey.addQuestion(question);
								    }
								    catch (Exception ex)
								    {
								    	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275728) + ex.getMessage());
								    }									
							 	 }
							 	 else if(localName.trim().equals(StringTable.getString(273915)))
							 	 {
								    // Rows are only buffered here. They reach the survey in the
								    // commit sequence, so rows that appear after the first nested
								    // survey element has triggered that sequence are never added.
								    TableRow row = SurveyXmlParser.readTableRow(reader);
								    itemList.add(row);
							     }
							 	 else if( localName.trim().equals(StringTable.getString(273553)) )
							 	 {
								    // The answer names its question by index and looks it up with
								    // getQuestion. It therefore depends on the question elements
								    // read before it in the document.
								    SurveyXmlParser.readQuestionAnswer(survey, reader);
							     }			
								 else if(localName.trim().equals(StringTable.getString(275772)))
								 {
									 // Before a nested survey can be parsed, this survey is
									 // committed: commitAnswers, then each buffered row in list
									 // order, then saveAll. committed becomes true only after
									 // saveAll succeeds, and a failure at any step is wrapped and
									 // triggers deletion.
									 if(committed == false)
									 {
										 try
										 {
											survey.commitAnswers(); //one time initialization
										 }
										 catch (Exception ex)
										 {
												throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275784) + ex.getMessage());
										 }
										
										 for (int i = 0; i < itemList.size(); i++) //add tables in order
										 {
										 	 try 
										 	 {
											 	TableRow item = (TableRow)itemList.get(i);
										 	 	log.debug(StringTable.getString(275835) + i);
										 	 	survey.addItem(item);
										 	 }
										 	 catch (Exception ex)
										 	 {
									 	 		// The error message numbers rows from 1 (i+1), while
									 	 		// the debug trace above logs the 0-based index.
									 	 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275886) + (i+1) + StringTable.getString(275912) + ex.getMessage());
									 	 	}
								 	 	}										
									 	try
									 	{
									 		log.debug(StringTable.getString(275934));
									 		survey.saveAll();
										 	committed = true;
									 	}
							 		 	catch (Exception ex)
									 	{
									 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275986) + ex.getMessage());
									 	}
									 }	
								
									 // the next element must start a nested survey definition
									 try{ nextElementName(reader); 
									 	  // The required name is the same string-table entry that
									 	  // the closing-tag check uses, so the nested element must
									 	  // carry the survey element's own name. A wrong event or
									 	  // name raises either exception, and both are reported
									 	  // with the same message that includes the current
									 	  // element name and line number.
									 	  reader.require(XMLStreamConstants.START_ELEMENT, null, StringTable.getString(75652)); }
									 catch (XMLStreamException xmlex) 
									 {
										throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(267978)+ localName + StringTable.getString(267992) + StringTable.getString(75652) +
									 								 StringTable.getString(268000) + reader.getLocation().getLineNumber() + StringTable.getString(325)); 
									 }
									 catch (IllegalArgumentException iaex)
									 {
									 	throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(267978)+ localName + StringTable.getString(267992) + StringTable.getString(75652) +
																	 StringTable.getString(268000) + reader.getLocation().getLineNumber() + StringTable.getString(325));
									 }
									 
									 
									 // Recursion with expiry -3 parses the child up to its own
									 // closing tag and returns, so this loop then resumes after
									 // that tag. If the child fails, its handler deletes the child
									 // and rethrows a SurveyException2, which this method's
									 // handler then catches, deleting the parent as well.
									 Survey child = parseSurvey(user, -3L, tempName, reader, projectType);
									 // Passes the parent's session id to the child through
									 // setExpiry, which ties the child to this survey.
									 child.setExpiry(survey.getSessionId());
									 String csize = child.getSize();
									 // The child's destination is built from the parent's base
									 // name, a string-table separator, the child's size and the
									 // closing string-table text, in that order. It replaces any
									 // destination the child read from its own elements.
									 String cvalue = survey.getBaseName() + StringTable.getString(92506) + csize + StringTable.getString(325);
									 child.setDestination(cvalue);
									 // A child with no coded record of its own gets an empty one
									 // with a randomized label, so every nested survey leaves here
									 // with a matrix set.
									 if (child.getSessionMatrix() == null)
									 {
										 CodedRecord cr = new CodedRecord(null, null);
										 cr.randomizeLabel();
										 child.setMatrix(cr);
									 }
									
									 log.debug(StringTable.getString(276036) + child.getSessionId() + StringTable.getString(276092) + survey.getSessionId() + StringTable.getString(325));
									 // Records the child's target in the parent's properties,
									 // keyed by the child's size string. Two children with the
									 // same size therefore write to the same key, and the later
									 // one wins.
									 survey.setProperty(csize, child.getTarget());									 
									 // When the user holds resource permissions of type 3 on the
									 // child's session id, they are deleted and the user record is
									 // updated through the guest user. If no such permissions
									 // exist, nothing changes.
									 ResourcePermissions childrp = user.getResourcePermissions(3, child.getSessionId());
						 			 if (childrp != null)
							         {
							               user.deleteResourcePermissions(childrp.getResourcePermissionsId());
							               UserManager.updateUserRecord(SystemGlobals.getGuestUser(), user);
							         }

								 }						  
								 else if( localName.trim().equals(StringTable.getString(276115)) )
								 {
								     boolean value = readBoolean(reader);
								     survey.setRequired(value);
								 }
								 else if( localName.trim().equals(StringTable.getString(122493)) )
								 {
								     boolean value = readBoolean(reader);
								     survey.setSelected(value);
								 }
                                 else if( localName.trim().equals(StringTable.getString(276130)) ) {
                                 	readPiping(survey, reader);
                                 }
					   }//end if start element
					   break;
				   case XMLStreamConstants.END_ELEMENT:
					   // Unlike the start-tag checks, the closing name is lowercased before the
					   // comparison. A nested survey consumes its own closing tag in the recursive
					   // call, so the closing tag that reaches this point belongs to this survey.
					   if( reader.hasName() && reader.getLocalName().trim().toLowerCase().equals(StringTable.getString(75652)) )
					   {
						   // The filter is stored before the commit sequence, so saveAll runs with
						   // the filter already set on the survey.
						   survey.setFilter(filter);
						   // Runs the same commit sequence as the nested-survey branch, but only
						   // when no nested survey has already done so. A survey with no nested
						   // element is committed here.
						   if(committed == false)
							{
								try
								 {
									survey.commitAnswers(); //one time initialization
								 }
								 catch (Exception ex)
								 {
										throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275784) + ex.getMessage());
								 }
								
								 for (int i = 0; i < itemList.size(); i++) //add tables in order
								 {
								 	 try 
								 	 {
									 	TableRow item = (TableRow)itemList.get(i);
								 	 	log.debug(StringTable.getString(275835) + i);
								 	 	survey.addItem(item);
								 	 }
								 	 catch (Exception ex)
								 	 {
							 	 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275886) + (i+1) + StringTable.getString(275912) + ex.getMessage());
							 	 	}
						 	 	}										
							 	try
							 	{
							 		log.debug(StringTable.getString(275934));
							 		survey.saveAll();
								 	committed = true;
							 	}
						 	 	catch (Exception ex)
							 	{
							 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(275986) + ex.getMessage());
							 	}
							 }	
							
						   // This is the only successful exit: the survey is returned once its own
						   // closing tag is reached and it has been committed.
						   return survey;	            
					   }
					   break;
				   default:
			   }
		   } // end while
	} // end try
	catch( com.bridalix.survey.business.SurveyException2 ssex )
	{
		
		// Cleanup for any SurveyException2 raised while building: the survey is stopped and
		// deleted if it was created. A DefaultSurveyException during cleanup replaces the original
		// error, and otherwise a new SurveyException2 is thrown that embeds the full stack trace
		// of the original.
		try
		{
			 if (survey != null)
		     { 	
		    	survey.stop();
		    	SurveyManager.deleteSurvey(user, survey );
		     }
		}
		catch ( DefaultSurveyException ni )
		{
			throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(276137) + ni.getMessage());
		}
		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(276193) + Utilities.getStackTraceAsString(ssex));
	}
	catch( XMLStreamException xmlex )
    {
		// XML stream errors are rethrown with their stack trace, and this path does not stop or
		// delete the survey.
		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(276228) + Utilities.getStackTraceAsString(xmlex));
	}
	
	// Reached when the stream runs out before the survey's closing tag.
	throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(276257) );
} //end parseSurvey


    /**
     * Reads the piping description from the current element's named values and attaches it to the
     * survey.
     */
    private static void readPiping(Survey survey, XMLStreamReader reader) throws errors.SurveyException, com.bridalix.survey.business.SurveyException, AccessDeniedException, com.bridalix.survey.business.SurveyException2 {
    	PipingDetails pipingDetails = readPipingDetails(survey, reader);
        survey.setPipingDetails(pipingDetails);
    }
	
    private static PipingDetails readPipingDetails(Survey survey, XMLStreamReader reader) throws com.bridalix.survey.business.SurveyException2 {

    	PipingDetails details = null;

		// The mask is read first and is passed to every factory below. The second named int is
		// read and discarded, and the third chooses which kind of piping source is built.
		String mask = readNamedText(reader, StringTable.getString(274035));
		readNamedInt(reader, StringTable.getString(274046));
        int progenitorType = readNamedInt(reader, StringTable.getString(274057));

        // Each known type calls a different PipingDetails factory: type 1 uses another question, 2
        // a URL parameter, 3 an invitee attribute and 4 a fixed text. Any other value throws with
        // the type and the line number.
        switch(progenitorType) {
            case 1:

                int pipeSourceIndex = readNamedInt(reader, StringTable.getString(269513));

                // providerId stays 0 when the source index falls outside the 1..count range. The
                // details are still built in that case. For example, index 5 in a survey with 3
                // questions yields provider id 0.
                long providerId = 0;
                if ( isValidIndex(survey, pipeSourceIndex) ) {
                    try {
                        // An errors.SurveyException from the lookup is turned into a
                        // SurveyException2 that names the index and the line number.
                        Question provider = survey.getQuestion( pipeSourceIndex );
                        providerId = provider.getQuestionId();
                    } catch ( errors.SurveyException ex ) {
                        throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(274068) + pipeSourceIndex + StringTable.getString(269975) + reader.getLocation().getLineNumber() + StringTable.getString(325) );
                    }
                }

                int pipeSourceType = readNamedInt(reader, StringTable.getString(274111));

                // The source type selects how the question is piped. Type 1 adds a text value,
                // type 2 adds two ints and an optional list separator, 3 and 4 share one factory
                // that receives the type itself, and any other value throws.
                switch(pipeSourceType) {
                    case 1:
                        String text = readNamedText(reader, StringTable.getString(274153));

                        details = PipingDetails.forQuestionText(mask, providerId, text);
                        break;
                    case 2:
                        int selectOnly = readNamedInt(reader, StringTable.getString(272142));
                        int labelOnly = readNamedInt(reader, StringTable.getString(202428));
                        details = PipingDetails.forIndexRange(mask, providerId, selectOnly, labelOnly);

                        String listSeparator = readNamedText(reader, StringTable.getString(274130));

                        // The separator replaces the default only when it is non-empty, so an
                        // empty or missing separator keeps whatever forIndexRange set.
                        if (!Utilities.isNullOrEmpty(listSeparator))
                            details.setListSeparator( listSeparator );
                        break;
                    case 3:
                    case 4:
                        details = PipingDetails.forQuestionSource(mask, providerId, pipeSourceType);
                        break;
                    default:
                        throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(274171) + pipeSourceType + StringTable.getString(269975) + reader.getLocation().getLineNumber() + StringTable.getString(325) );
                }

                break;

            case 3:
                int attribute = readNamedInt(reader, StringTable.getString(274209));
                String keyName = readNamedText(reader, StringTable.getString(274225));
                details = PipingDetails.forInviteeAttribute(mask, attribute, keyName);
                break;
            case 4:
                String text = readNamedText(reader, StringTable.getString(274254));
                details = PipingDetails.forFixedValue(mask, text);
                break;
            case 2:
                String urlParameter = readNamedText(reader, StringTable.getString(274241));
                details = PipingDetails.forUrlParameter(mask, urlParameter);
                break;

            default:
                throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(274265) + progenitorType + StringTable.getString(269975) + reader.getLocation().getLineNumber() + StringTable.getString(325) );
        }

        return details;
    }


    private static void readQuestionAnswer(Survey survey, XMLStreamReader reader) throws com.bridalix.survey.business.SurveyException2, SurveyException,AccessDeniedException,com.bridalix.survey.business.SurveyException
	{
		// Reads the question index and the choice selection, sets the selection on the question
		// returned by getQuestion, and then records it as the survey's result for that question.
		// Only DefaultSurveyException from setQuestionResult is wrapped here, and the other
		// declared exceptions pass straight up.
		int questionIndex = readNamedInt(reader, StringTable.getString(273962));
		ChoiceSelection selection = readChoiceSelection(reader);
		Question question = survey.getQuestion(questionIndex);
		question.setSelection(selection);
	
		try
		{
			survey.setQuestionResult(question, selection);
		}
		catch (DefaultSurveyException ni)
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273979) + ni.getMessage() );
		}
	}

    /**
     * Builds one table row from three named ints and then from its child elements, returning at
     * the row element's closing tag. The tag name is the same one parseSurvey uses to start a row.
     */
    private static TableRow readTableRow(XMLStreamReader reader) throws com.bridalix.survey.business.SurveyException2 {

		try
		{
			// rrow only appears in the debug trace. The row itself is constructed from lrow and
			// step.
			int rrow = readNamedInt(reader, StringTable.getString(273698));
			int lrow = readNamedInt(reader, StringTable.getString(273705));
			int step = readNamedInt(reader, StringTable.getString(273718));
			log.debug(StringTable.getString(273729) + rrow + StringTable.getString(273785));
			TableRow row = new TableRow(lrow, step);
			while (reader.hasNext())
        	{
        		reader.next();
        		switch(reader.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:
						if (reader.hasName())
						{
							String localName = reader.getLocalName();
							// Child elements set row fields one at a time. Unknown children are
							// skipped, and a repeated child overwrites the earlier value.
							if(  localName.trim().equals(StringTable.getString(122401)) )
							{
								boolean value = readBoolean(reader);
								row.setPinned(value);
							}
							else if( localName.trim().equals(StringTable.getString(122423)) )
							{
								String value = readText(reader);
								row.setHeaderText(value);
							}
							else if( localName.trim().equals(StringTable.getString(122429)) )
							{
								String value = readText(reader);
								row.setLabel(value);
							}
							else if( localName.trim().equals(StringTable.getString(122442)) )
							{
								String value = readText(reader);
								row.setDelimiter(value);
							}
							else if( localName.trim().equals(StringTable.getString(122453) ))
							{
								String value = readText(reader);
								row.setPadding(value);
							}
							else if( localName.trim().equals(StringTable.getString(273806)) )
							{
								try
								{
									int value = readInt(reader);
					      			row.setSpacing(value);
								}
								catch( NumberFormatException nfex)
								{
										throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273820) + reader.getLocation().getLineNumber() + StringTable.getString(325));
								}
							}
							else if( localName.trim().equals(StringTable.getString(122473)) )
							{
								 boolean value = readBoolean(reader);
						   		 row.setWrapped(value);
						   	}
						   	else if( localName.trim().equals(StringTable.getString(273849)) )
						   	{
								// Each attribute child supplies a name and value pair, which is
								// put into the row's attributes.
								String name = readNamedText(reader, StringTable.getString(273863));
								String value = readNamedText(reader, StringTable.getString(273881));
								row.putAttribute(name, value);
						   	}
						   	else if( localName.trim().equals(StringTable.getString(122411)) )
						   	{
						   		int column = readNamedInt(reader, StringTable.getString(272317));
						   		String cellText = readNamedText(reader, StringTable.getString(269188));
								// A missing cell text, an empty string or the placeholder text
								// from the string table all become null before being stored for
								// that column.
								if (cellText == null || cellText.equals(StringTable.getString(267920)) || cellText.equals("")) cellText = null;
						   		row.setCellText(column, cellText);
							}
							else if( localName.trim().equals(StringTable.getString(273900)) )
							{
								boolean value = readBoolean(reader);
								row.setValid(value);
							}
							
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if( reader.hasName() &&
							reader.getLocalName().trim().equals(StringTable.getString(273915)) )
							return row;										
						break;
					default:
				}//end switch
        	}//end while
		}//end try

			catch (XMLStreamException xmlex) 
			{
				throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
			}
	 		// Reached only if the stream ends inside the row element.
	 		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273926) );
	}	

	/**
	 * Reads the four named texts of the current element and passes them to the four-argument
	 * CodedRecord constructor in the order account, base URL, project name and user name.
	 */
	private static CodedRecord readCodedRecord(XMLStreamReader reader) throws com.bridalix.survey.business.SurveyException2
	{
		String account = readNamedText(reader, StringTable.getString(273640));
		String baseUrl = readNamedText(reader, StringTable.getString(273653));
	  	String projectName = readNamedText(reader, StringTable.getString(273667));
	  	String userName = readNamedText(reader, StringTable.getString(273682));
		return new CodedRecord(account, baseUrl, projectName, userName);	
	}
	
	/**
	 * The label, index and selection text come from the answer element's named values. The branch
	 * object comes from whichever branch child appears, and the last one wins if several appear.
	 * At the answer's closing tag, the label and index are applied and the selection text is
	 * parsed into the branch.
	 */
	private static ChoiceSelection readChoiceSelection(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		ChoiceSelection branch = null;
		String label = readNamedText(reader, StringTable.getString(273504) );
		int index = readNamedInt(reader, StringTable.getString(273516) );
		String selection = readNamedText(reader, StringTable.getString(273527) );
		
		try
		{	
			while(reader.hasNext())
			{
				reader.next();
				switch(reader.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:
						if(reader.hasName())
						{
							String localName = reader.getLocalName();
							 if( localName.trim().equals(StringTable.getString(273453)) )
							 {
					 		 	branch = readBranchRating(reader);
							 }
							 else if( localName.trim().equals(StringTable.getString(273539)) )
							 {
							 	branch = readRangeTarget(reader);
							 }
							 else if( localName.trim().equals(StringTable.getString(273280)) )
							 {
					 		 	branch = readBranchMultiple(reader);
							 }
							 else if( localName.trim().equals(StringTable.getString(273128)) )
							 {
					 		 	branch = readBranchDropdown(reader);
							 }
							 else if( localName.trim().equals(StringTable.getString(273064)) )
							 {
					 		 	branch = readBranchMatrix(reader);						 	
							 }					 
						 }
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(reader.hasName()
						    && reader.getLocalName().trim().equals(StringTable.getString(273553)) )
						{
							branch.setLabel(label);
							branch.setIndex(index);
							try
							{
								branch.parseSelection(selection);
								return branch;
							}
							catch ( InvalidBranchException c_ )
							{
								// A selection that the branch rejects with InvalidBranchException
								// is reported with the line number and the text of that exception.
								throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273569) + reader.getLocation().getLineNumber() + StringTable.getString(273596) + c_.toString());
							}
							
						}
						break;
					default:				 
				}
			}//end while		
		}
		catch (XMLStreamException xmlex) 
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
		}
		// Reached only if the stream ends before the answer element closes.
		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273599) );
	}

    /**
     * Question indexes are 1-based. With 3 questions, indexes 1, 2 and 3 pass, while 0 and 4 fail.
     */
    private static boolean isValidIndex(Survey survey, int questionIndex) {
        return (0 < questionIndex && questionIndex <= survey.getSessionCount());
    }

	private static BranchRating readBranchRating(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		// The row answer sizes the branch, and the ratings array is taken from the branch so each
		// rating child can mark an entry in place.
		int rowAnswer = readNamedInt(reader, StringTable.getString(268670));
		boolean zeroValue = readNamedBoolean(reader, StringTable.getString(273391));
		BranchRating branch = new BranchRating(rowAnswer);
		branch.setZeroValue(zeroValue);
		boolean[] ratings = branch.getRatings();
		
		try
		{
			while(reader.hasNext())
			{			
				reader.next();
				switch(reader.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:				
						if(reader.hasName())
						{
						    if( reader.getLocalName().trim().equals(StringTable.getString(273396)) )
						    {
							try
							{
					 			// A rating of -1 turns on the zero value instead of marking the
					 			// array. Any other index outside the array, including -2, raises
					 			// IndexOutOfBoundsException, which becomes a SurveyException2 with
					 			// the line number.
					 			int index = readInt(reader);
								if (index == -1) branch.setZeroValue(true);
					 			else ratings[index] = true;
					 		}
					 		catch( NumberFormatException nfex )
					 		{
					 			throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273417) + reader.getLocation().getLineNumber() + StringTable.getString(325));
					 		}
					 		catch( IndexOutOfBoundsException oobx )
					 		{
					 			throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273417) + reader.getLocation().getLineNumber() + StringTable.getString(273256));
					 		}    		 		
						    }
				        }
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(reader.hasName()
						    && reader.getLocalName().trim().equals(StringTable.getString(273453)) )
						{
							// Writes the marked array back to the branch before returning at the
							// closing tag.
							branch.setRatings(ratings);
							return branch;
						}
						break;
					default:				
				}
			}//end while		
		}
		catch (XMLStreamException xmlex) 
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
		}
		
		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273466) );
	}

	/**
	 * Unlike the other branch readers, this one uses no event loop. It reads two long bounds and
	 * two double bounds from named values and returns at once, leaving the outer loop to consume
	 * any child elements.
	 */
	private static com.bridalix.survey.business.RangeTarget readRangeTarget(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		long minLong  = readNamedLong(reader, StringTable.getString(273335));
		long maxLong = readNamedLong(reader, StringTable.getString(273348));
		double minDouble  = readNamedDouble(reader, StringTable.getString(273361));
		double maxDouble = readNamedDouble(reader, StringTable.getString(273376));		
		com.bridalix.survey.business.RangeTarget branch = new com.bridalix.survey.business.RangeTarget();
		branch.setMinLong(minLong);
		branch.setMaxLong(maxLong);
		branch.setMinDouble(minDouble);
		branch.setMaxDouble(maxDouble);					
		return branch;
	}

	private static BranchMultiple readBranchMultiple(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		// The row answer sizes the flags array. Each index child marks one flag, and an index that
		// is not a number or falls outside the array is reported with the line number.
		int rowAnswer = readNamedInt(reader, StringTable.getString(273183));
		BranchMultiple branch = new BranchMultiple(rowAnswer);
		boolean[] flags = branch.getFlags();
		
		try
		{
			while(reader.hasNext())
			{			
				reader.next();
				switch(reader.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:				
						if(reader.hasName())
						{
					 	    if (reader.getLocalName().trim().equals(StringTable.getString(273195)) )
					 	    {
							   	try
							   	{
							  	flags[readInt(reader)] = true;
							   	}
							 	catch( NumberFormatException nfex )
							 	{
							  		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273218) + reader.getLocation().getLineNumber() + StringTable.getString(325));
							 	}
							 	catch( IndexOutOfBoundsException oobx )
							 	{
							 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273218) + reader.getLocation().getLineNumber() + StringTable.getString(273256));
							 	}    		 		
						    }
				        }
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(reader.hasName()
						    && reader.getLocalName().trim().equals(StringTable.getString(273280)) )
						{
							return branch;
						}
						break;
					default:				
				}
			}//end while		
		}
		catch (XMLStreamException xmlex) 
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
		}
		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273295) );
	}
	
	/**
	 * Appends the text of each item child to the list returned by getItems, in document order, and
	 * returns at the dropdown's closing tag.
	 */
	private static BranchDropdown readBranchDropdown(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		BranchDropdown branch = new BranchDropdown();
		String value;
		ArrayList list = branch.getItems();
		
		try
		{
			while(reader.hasNext())
			{			
				reader.next();
				switch(reader.getEventType())
				{
					case XMLStreamConstants.START_ELEMENT:				
						if(reader.hasName())
						{
					 	    if (reader.getLocalName().trim().equals(StringTable.getString(273115)) )
					 	    {
							  	value = readText(reader);
							  	list.add(value);
							}
				        }
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(reader.hasName()
						    && reader.getLocalName().trim().equals(StringTable.getString(273128)) )
						{
							return branch;
						}
						break;
					default:				
				}
			}//end while		
		}
		catch (XMLStreamException xmlex) 
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
		}
		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273143) );
	}	

	private static BranchMatrix readBranchMatrix(XMLStreamReader reader)throws com.bridalix.survey.business.SurveyException2
	{
		// The branch is built from named row and column counts. Each cell child names two indexes,
		// and the matching entry of the cells array is set to true.
		int rowCount = readNamedInt(reader, StringTable.getString(267960)); 
		int columnCount = readNamedInt(reader, StringTable.getString(268055));
		BranchMatrix branch = new BranchMatrix(rowCount,columnCount);
		boolean[][] cells = branch.getCells();
		
		try
		{
		    while(reader.hasNext())
		    {			
				reader.next();
				switch(reader.getEventType())
				{
				    case XMLStreamConstants.START_ELEMENT:				
				 		if(reader.hasName())
						{
						    if( reader.getLocalName().trim().equals(StringTable.getString(273007)) )
						    {
						    	int m = readNamedInt(reader, StringTable.getString(272142));
						    	int n = readNamedInt(reader, StringTable.getString(202428));
							  	try
							  	{
							  		cells[m][n] = true;  //mark position
							  	}
							 	catch( IndexOutOfBoundsException oobx )
							 	{
							 		// Either index falling outside the cells array is reported
							 		// with the line number.
							 		throw new com.bridalix.survey.business.SurveyException2(StringTable.getString(273018) + reader.getLocation().getLineNumber() + StringTable.getString(273044));
							 	}    		 		
						    }
						 }
						break;
				    case XMLStreamConstants.END_ELEMENT:
						if(reader.hasName()
						    && reader.getLocalName().trim().equals(StringTable.getString(273064)) )
						{
							 return branch;
						}
						break;
				    default:				
				}
			}//end while		
		}
		catch (XMLStreamException xmlex) 
		{
			throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(267139) + xmlex.getMessage() );
		}
		// Reached only if the stream ends inside the matrix element.
		throw new com.bridalix.survey.business.SurveyException2( StringTable.getString(273077) );
	}

} //end SurveyXmlParser
