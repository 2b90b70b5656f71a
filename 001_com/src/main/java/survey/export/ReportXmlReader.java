/*
 * Builds a survey report from a StAX XML stream and stores it, walking the stream event by event
 * with one reader method per nested block. readReport drives the pass: it fills a new Report with
 * simple values as they arrive, hands element, filter, label, option and per-id rule blocks to
 * helper readers, collects the results in local lists and maps, and attaches them all when the
 * report's closing tag is seen. Each helper pulls events until the end tag of its own block and
 * returns what it built, leaving the stream just past that block for its caller. Stream errors,
 * malformed numbers and a stream that ends before a block closes all surface as DetailedException.
 */
package survey.export;

import com.bridalix.survey.business.xml.AbstractXmlReader;
import errors.SurveyException;

import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.business.TemplateLoader;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportTexts;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Utilities;

import com.bridalix.util.TypedList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds only static members; every method takes the stream as a parameter and keeps partial
 * results in locals, so no parsing state is shared between calls.
 */
public class ReportXmlReader extends AbstractXmlReader {
	/**
	 * Shared logger for the class; readReport writes one info entry for each report it stores.
	 */
	protected static Logger log = Logger.getLogger(StringTable.Table.get(186104));

	/**
	 * Reads a single report from XML.
	 */
	protected static void readReport(User2 user, SurveyProxy survey, XMLStreamReader xmlr) throws DetailedException, AccessDeniedException, SurveyException {
		// Declared outside the loop and reused by the element, filter and closing-tag branches
		// below.
		ReportElement element;
		ReportFilter group;
		ReportAttributes rules;
		
		// Label texts take the importing user's preferred language as their locale, not the
		// report's own language attribute.
		ReportTexts settings = new ReportTexts(new Locale(user.getPreferences().getLanguage()));
		// Key/value options, copied onto the report with setOption when the closing tag arrives.
		StringMap genericSettings = new StringMap();
		// Maps the long id resolved by each readLanguage block to its ReportAttributes; each entry
		// becomes a cached entry on the report.
		LongKeyMap elementRules = new LongKeyMap();
		// Elements and filters are kept in document order and are added to the report in that same
		// order at the closing tag.
		ArrayList elements = new ArrayList();
		ArrayList groups = new ArrayList();
		
		try {
			Report report = null;
			// Survey id, creator and creation time come from the call arguments and the clock, not
			// from the XML, so no branch below reads them.
			report = new Report();
			report.setSurveyId(survey.getSurveyId());
			report.setCreatedBy(user.getUserId());				
			report.setCreatedDate(SystemClock.getCurrentTime());
			// Stays null unless its element appears; only a value equal to the shared true string
			// later links the report to the survey.
			String isReady = null;
			// Pulls one event per pass. Only start and end element events are acted on, so text,
			// comments and whitespace between tags are skipped.
			while(xmlr.hasNext()) {
				int type = xmlr.next();
				String localName, value;
		        switch (type){
				case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	// Tag names are trimmed before comparison. Tags with no branch are passed
		            	// over, and their children then arrive as ordinary start events of this
		            	// loop.
		            	if (localName.trim().equals(StringTable.Table.get(191184))) {
			            	report.setName(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(191184))) {
			            	report.setName(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(191195))) {
		            		isReady = readText(xmlr);
		        		} else if(localName.trim().equals(StringTable.Table.get(185560))) {
		        			// An attribute block is read as two children: the first gives the key
		        			// and the second the value, and nextElement moves to each before its
		        			// getter reads it.
		        			nextElement(xmlr);
				        	String key = getAttributeName(xmlr);
				        	nextElement(xmlr);
				        	value = getAttributeValue(xmlr);
				        	try {
					        	// Keys with no branch are read and dropped without error.
					        	if (key.equals(StringTable.Table.get(92395))) {
					        		report.setHeading(value);
					        	} else if (key.equals(StringTable.Table.get(174954))) {
					        		report.setDescription(value);
					        	} else if (key.equals(StringTable.Table.get(191206))) {
					        		// The value is the argument of equals on the table string, so
					        		// a null value or any other text gives false rather than
					        		// failing.
					        		report.setIncludeIncomplete(StringTable.Table.get(68888).equals(value));
					        	} else if (key.equals(StringTable.Table.get(191224))) {
					        		report.setCacheOn(StringTable.Table.get(68888).equals(value));
					        	} else if (key.equals(StringTable.Table.get(191232))) {
					        		report.setDirty(StringTable.Table.get(68888).equals(value));
					        	} else if (key.equals(StringTable.Table.get(191256))) {
					        		// This is the only numeric key here; a non-numeric value is
					        		// turned by the catch below into a DetailedException that
					        		// names the key.
					        		report.setRecalculatingPeriode(Integer.parseInt(value));
					        	} else if (key.equals(StringTable.Table.get(191277))) {
					        		report.setLanguage(value);
					        	} else if (key.equals(StringTable.Table.get(191292))) {
					        		// The value is treated as a template key and resolved through
					        		// TemplateManager, with the second argument fixed at 1.
					        		report.setFormatInfo(TemplateManager.getInstance().createTemplateFromKey(value, 1));
					        	} else if (key.equals(StringTable.Table.get(191307))) {
					        		report.setFlagged(StringTable.Table.get(68888).equals(value));
					        	}
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187299)+key+StringTable.Table.get(187323));
					        }
			        	} else if(localName.trim().equals(StringTable.Table.get(191325))) {
			            	report.setHeader(readText(xmlr));
			        	} else if(localName.trim().equals(StringTable.Table.get(191338))) {
			            	report.setFooter(readText(xmlr));
			        	} else if (localName.trim().equals(StringTable.Table.get(191351))) {
				        	// Uses the same two-step layout as an attribute block: move to the
				        	// name child and read it, then move to the value child.
				        	nextElement(xmlr);
				        	String key = getReportTextName(xmlr);
				        	nextElement(xmlr);
				        	value = getReportTextValue(xmlr);
				        	// Label settings are collected into one ReportTexts object and
				        	// attached once, at the report's closing tag.
				        	applySetting(settings, key, value);
			        	} else if (localName.trim().equals(StringTable.Table.get(191362))) {
				        	nextElement(xmlr);
				        	// Option keys are stored exactly as read, in document order.
				        	String key = getRawDataName(xmlr);
				        	nextElement(xmlr);
				        	genericSettings.put(key, getRawDataValue(xmlr));
			        	} else if (localName.trim().equals(StringTable.Table.get(186422))) {
			        		// The helper consumes the whole block and puts its result into
			        		// elementRules under the id it resolves.
			        		readLanguage(survey, elementRules, xmlr);
			        	} else if (localName.trim().equals(StringTable.Table.get(187569))) {
			        		// readElement reads up to and including its own closing tag, so that
			        		// tag never reaches the END_ELEMENT branch below.
			        		element = readElement(survey, xmlr);
			        		if (element!=null) {
			        			elements.add(element);
			        		}
			        	} else if (localName.trim().equals(StringTable.Table.get(187326))) {
			        		// The report is passed only so that constraint errors deep inside can
			        		// name it; it has not been stored yet at this point.
			        		group = readFilter(survey, report, xmlr);
			        		if (group != null) {
			        			groups.add(group);
			        		}
			        	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		// Only the report's own closing tag triggers assembly, and other end tags
		        		// fall through to break. Nested blocks never reach here because their
		        		// readers consume their own end tags.
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(85173))) {
		        			if (elements!=null) {
		        				for (int i=0; i<elements.size(); i++) {
		        					element = (ReportElement)elements.get(i);
		        					report.addElement(element);
		        				}
		        			}
		        			if (groups!=null) {
		        				for (int i=0; i<groups.size(); i++) {
		        					group = (ReportFilter)groups.get(i);
		        					report.appendFilter(group);
		        				}
		        			}
		        			// The ReportTexts object is attached only here, so label blocks may
		        			// appear anywhere before the closing tag.
		        			report.setStyleSheet(settings);
		        			Iterator iter = genericSettings.keySet().iterator();
		        			while (iter.hasNext()) {
		        				String key = (String)iter.next();
		        				report.setOption(key, genericSettings.get(key));
		        			}
		        			// Keys of elementRules are boxed Long values, unboxed before being
		        			// passed to putCachedEntry.
		        			iter = elementRules.keySet().iterator();
		        			while (iter.hasNext()) {
		        				long languageId = ((Long)iter.next()).longValue();
		        				rules = (ReportAttributes)elementRules.get(languageId);
		        				report.putCachedEntry(languageId, rules);
		        			}
		        			// Storing happens after every collected part has been attached, so
		        			// createReport receives the complete report. If it throws, the survey
		        			// update below is never reached.
		        			ReportManager.createReport(user, report);
		        			// When the ready flag equals the shared true string, the survey's poll
		        			// report id is set from this report and the survey is saved. The id is
		        			// read only after createReport has run.
		        			if (isReady!=null && isReady.equals(StringTable.Table.get(68888))) {
		        				survey.setPollReportId(report.getReportId());
		        				SurveyManager2.updateSurvey(user, survey);
		        			}
		        			// Validation, logging and cache clearing run after the report and the
		        			// survey have been written, so an exception here propagates after
		        			// storage has already happened.
		        			report.validate();							
		        			log.info(StringTable.Table.get(191377)+report.getName());
		        			ReportManager.clearCache(user, report);
							report = null;
		        			// This return is the only normal exit; if the stream runs out first,
		        			// control falls through to the exception after the try block.
		        			return;
		        		}
		        	}
		            break;
		        }
			}
		} catch (XMLStreamException e) {
			// Stream-level failures are rewrapped with the reader's message appended, so callers
			// only handle DetailedException.
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// Reached when the stream ends before the report's closing tag.
		throw new DetailedException(StringTable.Table.get(191392));
	}

	/**
	 * Passes a label setting to the setter that belongs to its key.
	 */
	private static void applySetting(ReportTexts settings, String key, String value){
		// A chain of exact, case-sensitive key comparisons; the first matching branch handles the
		// key, and a key that matches nothing is ignored without error. Every value is passed on
		// as text, with no parsing.
		if (key.equals(StringTable.Table.get(188164))) {
			settings.setReportDate(value);
		} else if (key.equals(StringTable.Table.get(187280))) {
			settings.setStartDate(value);
		} else if (key.equals(StringTable.Table.get(187290))) {
			settings.setStopDate(value);
		} else if (key.equals(StringTable.Table.get(188175))) {
			settings.setStoredRespondents(value);
		} else if (key.equals(StringTable.Table.get(188193))) {
			settings.setCompletedRespondents(value);
     	} else if (key.equals(StringTable.Table.get(188214))) {
			settings.setInviteeCount(value);
     	} else if (key.equals(StringTable.Table.get(188227))) {
			settings.setInviteeCountResponded(value);
		} else if (key.equals(StringTable.Table.get(188249))) {
			settings.setResponseRate(value);
		} else if (key.equals(StringTable.Table.get(188262))) {
			settings.setConclusionTitle(value);
		} else if (key.equals(StringTable.Table.get(188278))) {
			settings.setExecutiveSummaryTitle(value);
		} else if (key.equals(StringTable.Table.get(188300))) {
			settings.setReportInfo(value);
		} else if (key.equals(StringTable.Table.get(188311))) {
			settings.setReportSummary(value);
		} else if (key.equals(StringTable.Table.get(188325))) {
			settings.setIntroductionTitle(value);
		} else if (key.equals(StringTable.Table.get(188343))) {
			settings.setMethodOfResearchTitle(value);
		} else if (key.equals(StringTable.Table.get(188365))) {
			settings.setPreliminaryResearchReviewTitle(value);
		} else if (key.equals(StringTable.Table.get(188396))) {
			settings.setSurveyResearchFindingsTitle(value);
		} else if (key.equals(StringTable.Table.get(188424))) {
			settings.setFrequencyTable(value);
		} else if (key.equals(StringTable.Table.get(188439))) {
			settings.setRatingItems(value);
		} else if (key.equals(StringTable.Table.get(188451))) {
			settings.setNumericItems(value);
		} else if (key.equals(StringTable.Table.get(188464))) {
			settings.setDropdownItems(value);
		} else if (key.equals(StringTable.Table.get(188478))) {
			settings.setMultipleItems(value);
		} else if (key.equals(StringTable.Table.get(188492))) {
			settings.setCheckboxItems(value);
		} else if (key.equals(StringTable.Table.get(188506))) {
			settings.setCheckboxChecked(value);
		} else if (key.equals(StringTable.Table.get(188522))) {
			settings.setCheckboxNotChecked(value);
		} else if (key.equals(StringTable.Table.get(185464))) {
			settings.setWeight(value);
		} else if (key.equals(StringTable.Table.get(188541))) {
			settings.setCode(value);
		} else if (key.equals(StringTable.Table.get(188546))) {
			settings.setAbsoluteFrequency(value);
		} else if (key.equals(StringTable.Table.get(188564))) {
			settings.setCumulativeAbsoluteFrequency(value);
		} else if (key.equals(StringTable.Table.get(188592))) {
			settings.setRelativeFrequency(value);
		} else if (key.equals(StringTable.Table.get(188610))) {
			settings.setCumulativeRelativeFrequency(value);
		} else if (key.equals(StringTable.Table.get(188638))) {
			settings.setAdjustedFrequency(value);
		} else if (key.equals(StringTable.Table.get(188656))) {
			settings.setCumulativeAdjustedFrequency(value);
		} else if (key.equals(StringTable.Table.get(188684))) {
			settings.setNotAnswered(value);
     	} else if (key.equals(StringTable.Table.get(188696))){
	 		settings.setTotalAnswered(value);	
		} else if (key.equals(StringTable.Table.get(188710))) {
			settings.setSum(value);
		} else if (key.equals(StringTable.Table.get(188714))) {
	 		settings.setIntervalUnder(value);
		} else if (key.equals(StringTable.Table.get(188728))) {
	 		settings.setIntervalOver(value);
		} else if (key.equals(StringTable.Table.get(188741))) {
	 		settings.setIntervalBetween(value);
		} else if (key.equals(StringTable.Table.get(188757))) {
	 		settings.setIntervalInclusive(value);
		} else if (key.equals(StringTable.Table.get(188775))) {
	 		settings.setIntervalExclusive(value);
		} else if (key.equals(StringTable.Table.get(188793))) {
	 		settings.setAverage(value);
		} else if (key.equals(StringTable.Table.get(188801))) {
	 		settings.setMedian(value);
		} else if (key.equals(StringTable.Table.get(188808))) {
	 		settings.setMinimum(value);
		} else if (key.equals(StringTable.Table.get(188816))) {
	 		settings.setMaximum(value);
		} else if (key.equals(StringTable.Table.get(188824))) {
	 		settings.setVariance(value);
		} else if (key.equals(StringTable.Table.get(188833))) {
	 		settings.setStdDeviation(value);
		} else if (key.equals(StringTable.Table.get(188846))) {
	 		settings.setTextListTitle(value);
		} else if (key.equals(StringTable.Table.get(188860))) {
	 		settings.setTextListTitleLastChoice(value);            
		} else if (key.equals(StringTable.Table.get(188884))) {
	 		settings.setDrilldownInfo(value);
		} else if (key.equals(StringTable.Table.get(188898))) {
	 		settings.setTableOfContents(value);
		} else if (key.equals(StringTable.Table.get(188914))) {
	 		settings.setIntroduction(value);
		} else if (key.equals(StringTable.Table.get(188927))) {
	 		settings.setQuestionTitle(value);
		} else if (key.equals(StringTable.Table.get(188941))) {
	 		settings.setNumericCellElementTitle(value);
		} else if (key.equals(StringTable.Table.get(188965))) {
	 		settings.setDropdownCellElementTitle(value);
		} else if (key.equals(StringTable.Table.get(188990))) {
	 		settings.setCheckboxCellElementTitle(value);
		} else if (key.equals(StringTable.Table.get(189015))) {
	 		settings.setTextInputCellElementTitle(value);
		} else if (key.equals(StringTable.Table.get(189041))) {
	 		settings.setInTextElementTitle(value);
    		} else if (key.equals(StringTable.Table.get(189060))) {
	 		settings.setRow(value);
		} else if (key.equals(StringTable.Table.get(189064))) {
	 		settings.setColumn(value);
		} else if (key.equals(StringTable.Table.get(189071))) {
	 		settings.setNoDataToReport(value);
     		} else if (key.equals(StringTable.Table.get(189086))) {
	 		settings.setExecutiveSummary(value);
    		} else if (key.equals(StringTable.Table.get(189103))) {
	 		settings.setConclusion(value);    		
    		} else if (key.equals(StringTable.Table.get(188914))) {
	 		settings.setIntroduction(value);
    		} else if (key.equals(StringTable.Table.get(189114))) {
	 		settings.setMethodOfResearch(value);
    		} else if (key.equals(StringTable.Table.get(189131))) {
	 		settings.setSurveyResearchFindings(value);
	    	} else if (key.equals(StringTable.Table.get(189103))) {
	 		settings.setMethodOfResearch(value);
    		} else if (key.equals(StringTable.Table.get(189154))) {
	 		settings.setPreliminaryResearchReview(value);
		} else if (key.equals(StringTable.Table.get(189180))) {
	 		// Three separate keys all feed setNumberSequence, so whichever of them comes last in
	 		// the stream decides the stored value.
	 		settings.setNumberSequence(value);            				
		} else if (key.equals(StringTable.Table.get(189195))) {
	 		settings.setNumberSequence(value);
		} else if (key.equals(StringTable.Table.get(189219))) {
	 		settings.setNumberSequence(value);
		}
	}

	/**
	 * Reads one element block into a ReportElement, collecting plugin types, question numbers and
	 * three attribute maps in locals and attaching them when the block's end tag arrives.
	 */
	private static ReportElement readElement(SurveyProxy survey, XMLStreamReader xmlr) throws DetailedException {
		String localName, value;
		ReportElement element = new ReportElement();
		// Plugin report types in document order; they are attached only if at least one was read.
		StringList types = new StringList();
		// One-based question numbers. Both the all-questions flag and explicit number children
		// append here, so the list may hold the same number twice.
		IntegerList numbers = new IntegerList();
		// These maps are filled by readStringMapUntil from three differently named blocks, one
		// block per map.
		CloneableStringMap eAttributes = new CloneableStringMap();
		CloneableStringMap bAttributes = new CloneableStringMap();
		CloneableStringMap pAttributes = new CloneableStringMap();
		try {
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type){
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(187377))) {
		            		element.setName(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(185560))) {
		        			nextElement(xmlr);
				        	String key = getAttributeName(xmlr);
				        	nextElement(xmlr);
				        	value = getAttributeValue(xmlr);
				        	try {
					        	if (key.equals(StringTable.Table.get(92395))) {
					        		element.setHeading(value);
					        	} else if (key.equals(StringTable.Table.get(174954))) {
					        		element.setDescription(value);
					        	} else if (key.equals(StringTable.Table.get(187395))) {
					        		// Parsed as int; a bad value becomes a DetailedException that
					        		// names the key.
					        		element.setNumericPrecision(Integer.parseInt(value));
					        	} else if (key.equals(StringTable.Table.get(187412))) {
					        		boolean all = StringTable.Table.get(68888).equals(value);
					        		element.setAllQuestions(all);
					        		// When true, every question number is appended: for a survey
					        		// with 3 questions the loop adds 1, 2 and 3. The count is
					        		// taken from the survey at parse time.
					        		if (all) {
					        			for (int i=0; i<survey.getQuestionCount(); i++) {
					        				numbers.add(new Integer(i+1));
					        			}
					        		}
					        	} else if (key.equals(StringTable.Table.get(187425))) {
					        		element.setReportTypes(value);
					        	}
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187299)+key+StringTable.Table.get(187323));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(187437))) {
		            		types.add(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(187454))) {
				        	try {
					        	// A non-numeric number is reported with the reader's current line
					        	// number in the message.
					        	int number = readInt(xmlr);
				        		numbers.add(new Integer(number));
				        	} catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187476)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
				        	}
		            	} else if (localName.trim().equals(StringTable.Table.get(187513))) {
		            		// The end marker equals the start tag name, so the helper reads until
		            		// this block closes.
		            		String end = StringTable.Table.get(187513);
		            		readStringMapUntil(eAttributes, end, xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(187531))) {
		            		String end = StringTable.Table.get(187531);
		            		readStringMapUntil(bAttributes, end, xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(187550))) {
		            		String end = StringTable.Table.get(187550);
		            		readStringMapUntil(pAttributes, end, xmlr);
		            	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(187569))) {
		        			// setPluginReportTypes is skipped for an empty list, while question
		        			// numbers and all three maps are set even when empty.
		        			if (types.size()>0) {
		        				element.setPluginReportTypes(types);
		        			}
		        			element.setQuestionNumbers(numbers);
		        			element.setElementAttributes(eAttributes);
		        			element.setBarchartAttributes(bAttributes);
		        			element.setPiechartAttributes(pAttributes);
		        			return element;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// Reached when the stream ends inside the element block.
		throw new DetailedException(StringTable.Table.get(187583));
	}

	/**
	 * Reads attribute key/value pairs into the given map until an end tag named end. Other start
	 * tags are ignored, and end tags of any other name are passed over.
	 */
	private static void readStringMapUntil(CloneableStringMap eAttributes, String end, XMLStreamReader xmlr) throws DetailedException {
		String localName, value;
		try {
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type){
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		        		if(localName.trim().equals(StringTable.Table.get(185560))) {
		        			nextElement(xmlr);
				        	String key = getAttributeName(xmlr);
				        	nextElement(xmlr);
				        	value = getAttributeValue(xmlr);
				        	// Each pair goes into the map in document order, with the key exactly
				        	// as read.
				        	eAttributes.put(key, value);
			        	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if(xmlr.getLocalName().trim().equals(end)) {
		        			return;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// The message embeds the expected end tag name between two table strings.
		throw new DetailedException(StringTable.Table.get(186204)+end+StringTable.Table.get(186209));
	}

	/**
	 * Reads one filter block (a name, an integer type, start and stop dates, and any number of
	 * question constraints) and returns when the filter's end tag is read.
	 */
	private static ReportFilter readFilter(SurveyProxy survey, Report report, XMLStreamReader xmlr) throws DetailedException, SurveyException {
		String localName, value;
		ReportFilter group = new ReportFilter();
		try {
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type){
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(187214))) {
		            		group.setFilterName(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(187231))) {
				        	try {
				        		// A non-integer type is reported with the current line number.
				        		group.setFilterType(readInt(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187248)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(185560))) {
		        			nextElement(xmlr);
				        	String key = getAttributeName(xmlr);
				        	nextElement(xmlr);
				        	value = getAttributeValue(xmlr);
				        	try {
					        	// Dates are parsed as long values; keys other than the two date
					        	// keys are ignored.
					        	if (key.equals(StringTable.Table.get(187280))) {
				        			group.setStartDate(Long.parseLong(value));
					        	} else if (key.equals(StringTable.Table.get(187290))) {
				        			group.setStopDate(Long.parseLong(value));
					        	}
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187299)+key+StringTable.Table.get(187323));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(187153))) {
		            		// Each constraint block is read in full by readConstraint and appended
		            		// in document order.
		            		group.addQuestion(readConstraint(survey, report, xmlr));
			        	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(187326))) {
		        			return group;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(187339));
	}

	/**
	 * Reads one constraint block into a QuestionCondition, turning the question number in the XML
	 * into the survey's question id.
	 */
	private static QuestionCondition readConstraint(SurveyProxy survey, Report report, XMLStreamReader xmlr) throws DetailedException, SurveyException {
		String localName;
		try {
			QuestionCondition rc = new QuestionCondition();
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type){
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(186966))) {
		            		rc.setConditionName(readText(xmlr));
		            	} else if (localName.trim().equals(StringTable.Table.get(186980))) {
				        	try {
					        	rc.setConditionType(readInt(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186994)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(187023))) {
				        	try {
					        	int qn = readInt(xmlr);
					        	// The number is one-based and must lie in 1..question count. With
					        	// 5 questions, 5 passes and maps to getQuestionAt(5), while 0 or 6
					        	// raises a DetailedException naming the number and the report.
					        	if (qn>0 && qn<= survey.getQuestionCount()) {
					        		rc.setQuestionId(survey.getQuestionAt(qn).getQuestionId());
					        	} else {
					        		throw new DetailedException(StringTable.Table.get(187041)+qn+StringTable.Table.get(187061)+report.getName()+StringTable.Table.get(187095));
					        	}
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(187099)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(187132))) {
				        	// The text is passed unchanged together with the question count; how
				        	// it is handled lives in setFilterArrayUnsupported.
				        	rc.setFilterArrayUnsupported(readText(xmlr), survey.getQuestionCount());
		            	} else if (localName.trim().equals(StringTable.Table.get(186901))) {
		            		// readChoiceItem returns an option or throws, and null is still
		            		// checked before adding.
		            		QuestionConditionOption choice = readChoiceItem(xmlr);
		            		if (choice!=null) {
		            			rc.addOption(choice);
		            		}
			        	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(187153))) {
		        			return rc;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(187171));
	}

	/**
	 * Reads one option block. Each numeric child is parsed by a helper, and a
	 * NumberFormatException becomes a DetailedException carrying the line number and a message for
	 * that field.
	 */
	private static QuestionConditionOption readChoiceItem(XMLStreamReader xmlr) throws DetailedException {
		String localName;
		try {
			QuestionConditionOption choice = new QuestionConditionOption();
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type){
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(186526))) {
				        	try {
					        	choice.setDoubleValue1(readDouble(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186545)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186579))) {
				        	try {
					        	choice.setDoubleValue2(readDouble(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186598)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186632))) {
				        	try {
					        	// The two long fields go through getElementLong, the two doubles
					        	// through readDouble and the three int fields through readInt.
					        	choice.setLongValue1(getElementLong(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186649)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186681))) {
				        	try {
					        	choice.setLongValue2(getElementLong(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186698)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186730))) {
				        	try {
					        	choice.setPosition1(readInt(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186746)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186777))) {
				        	try {
					        	choice.setPosition2(readInt(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186793)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186824))) {
				        	try {
					        	choice.setTagFieldPosition(readInt(xmlr));
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186847)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186885))) {
				        	// Text is stored unparsed, so no conversion error can arise for this
				        	// field.
				        	choice.setTextValue(readText(xmlr));
			        	}
		        	}
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(186901))) {
		        			return choice;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(186917));
	}

	/**
	 * Reads one block of labels and chart data into a fresh ReportAttributes and puts it into
	 * rules under a long id resolved from a question number; that id must be set before the block
	 * closes.
	 */
	private static void readLanguage(SurveyProxy survey, LongKeyMap rules, XMLStreamReader xmlr) throws DetailedException, SurveyException {
		String localName;
		try {
			ReportAttributes elementRules = new ReportAttributes();
			// Zero means "not yet set", and the end-tag check rejects it, so a block without the
			// id child fails.
			long languageId = 0;
			while(xmlr.hasNext()) {
				int type = xmlr.next();
		        switch (type) {
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(186312))) {
		            		elementRules.setTitle(readText(xmlr));
		            	}
		            	if (localName.trim().equals(StringTable.Table.get(186157))) {
				        	try {
					        	// The integer is passed straight to getQuestionAt, and that
					        	// question's id becomes this block's map key.
					        	languageId = survey.getQuestionAt(readInt(xmlr)).getQuestionId();
					        } catch (NumberFormatException e) {
					        	throw new DetailedException(StringTable.Table.get(186318)+xmlr.getLocation().getLineNumber()+StringTable.Table.get(1234));
					        }
		            	} else if (localName.trim().equals(StringTable.Table.get(186167))) {
		            		// Same two-child layout as a target in readRuleTarget: text first,
		            		// then the integer rule, combined into a TypedList.
		            		nextElement(xmlr);
			            	String text = readText(xmlr);
							nextElement(xmlr);
							int rule = readInt(xmlr);
							TypedList target = new TypedList(rule, text);
		            		elementRules.setData(target);
		            	} else if (localName.trim().equals(StringTable.Table.get(186343))) {
			           		// The numeric argument chooses what the sub-reader stores: with
			           		// readRuleText, 2, 3 and 4 give element, bar chart and pie chart
			           		// labels; with readRuleTarget, 2 and 3 give bar chart and pie chart
			           		// data. The tag name is passed as the end marker so the sub-reader
			           		// stops at this block's close.
			           		readRuleText(survey, elementRules, languageId, 2, StringTable.Table.get(186343), xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(186355))) {
			            	readRuleTarget(survey, elementRules, languageId, 2, StringTable.Table.get(186355), xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(186370))) {
			           		readRuleText(survey, elementRules, languageId, 3, StringTable.Table.get(186370), xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(186386))) {
				        	readRuleTarget(survey, elementRules, languageId, 3, StringTable.Table.get(186386), xmlr);
		            	} else if (localName.trim().equals(StringTable.Table.get(186405))) {
			        		readRuleText(survey, elementRules, languageId, 4, StringTable.Table.get(186405), xmlr);
		            	}
		            }
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(StringTable.Table.get(186422))) {
		        			// Rejects a block whose id child never appeared, so key zero is never
		        			// put into the map from here.
		        			if (languageId==0) {
		        				throw new DetailedException(StringTable.Table.get(186442));
		        			}
		        			// The result is put under the resolved id; a later block that resolves
		        			// to the same id is put under the same key.
		        			rules.put(languageId, elementRules);
		        			return;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// Reached when the stream ends inside the block.
		throw new DetailedException(StringTable.Table.get(186481));
	}

	/**
	 * Reads id/label pairs until the end tag named end and stores each label under its id through
	 * the setter chosen by type.
	 */
	private static void readRuleText(SurveyProxy survey, ReportAttributes elementRules, long languageId, int type, String end, XMLStreamReader xmlr) throws DetailedException {
		String localName;
		try {
			// Holds the most recent id and is not reset after a label, so several labels following
			// one id all use that id.
			String id = null;
			while(xmlr.hasNext()) {
				int xmlType = xmlr.next();
		        switch (xmlType) {
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(186157))) {
			            	id = readText(xmlr);
			            } else if (localName.trim().equals(StringTable.Table.get(186312))) {
			            	// A label before any id, or after an empty id, aborts the import.
			            	if (Utilities.isNullOrEmpty(id)) {
			            		throw new DetailedException(StringTable.Table.get(186176));
			            	}
			            	String label = readText(xmlr);
			            	// The type chosen by the caller picks the setter: 2 is element, 3 is
			            	// bar chart and 4 is pie chart. Any other type reads the label and stores
			            	// nothing.
			            	switch (type) {
			            	case 2:
			            		elementRules.setElementAttribute(id, label);
			            		break;
			            	case 3:
			            		elementRules.setBarchartAttribute(id, label);
			            		break;
			            	case 4:
			            		elementRules.setPiechartAttribute(id, label);
			            		break;
			            	}
			            }
		            }
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(end)) {
		        			return;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		throw new DetailedException(StringTable.Table.get(186204)+end+StringTable.Table.get(186209));
	}

	/**
	 * Works like readRuleText, but each pair is an id followed by a target block holding text and
	 * an integer rule.
	 */
	private static void readRuleTarget(SurveyProxy survey, ReportAttributes elementRules, long languageId, int type, String end, XMLStreamReader xmlr) throws DetailedException {
		String localName;
		try {
			// Keeps the last id read, so one id can serve several following targets.
			String id = null;
			while(xmlr.hasNext()) {
				int xmlType = xmlr.next();
		        switch (xmlType) {
		        case XMLStreamConstants.START_ELEMENT:
		        	if (xmlr.hasName()) {
		            	localName = xmlr.getLocalName();
		            	if (localName.trim().equals(StringTable.Table.get(186157))) {
			            	id = readText(xmlr);
			            } else if (localName.trim().equals(StringTable.Table.get(186167))) {
		        			// A target with no preceding non-empty id aborts the import.
		        			if (Utilities.isNullOrEmpty(id)) {
		        				throw new DetailedException(StringTable.Table.get(186176));
		        			}
		        			// A target is a text value followed by an integer rule, in that order.
		        			// nextElement moves past whatever comes before each of them.
		        			nextElement(xmlr);
			            	String text = readText(xmlr);
		        			nextElement(xmlr);
		        			int rule = readInt(xmlr);
		        			TypedList target = new TypedList(rule, text);
		        			// Type 2 stores bar chart data and type 3 pie chart data. Any other
		        			// type consumes the target and stores nothing.
		        			switch (type) {
		        			case 2:
			        			elementRules.setBarchartData(id, target);
		        				break;
		        			case 3:
		        				elementRules.setPiechartData(id, target);
		        				break;
		        			}
		            	}
		            }
		            break;
		        case XMLStreamConstants.END_ELEMENT:
		        	if (xmlr.hasName()) {
		        		if (xmlr.getLocalName().trim().equals(end)) {
		        			return;
		        		}
		        	}
		            break;
		        }
			}
		}  catch (XMLStreamException e) {
			throw new DetailedException(StringTable.Table.get(181286)+e.getMessage());
		}
		// The message embeds the end tag name that was expected when the stream ran out.
		throw new DetailedException(StringTable.Table.get(186204)+end+StringTable.Table.get(186209));
	}

}
